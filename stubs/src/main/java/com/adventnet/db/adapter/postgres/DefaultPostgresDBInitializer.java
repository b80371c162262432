// Replacement for the persistence layer's PostgreSQL initializer: the version the server reports,
// and whether a PostgreSQL server answers at a host and port.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DefaultPostgresDBInitializer implements DBInitializer
{
    private Properties dbProps = new Properties();

    /** Takes the database's configuration; its password is offered when a server is asked. */
    public void initialize(Properties props)
    {
        dbProps = props;
    }

    /**
     * Whether a PostgreSQL server answers at host:port: a connection as the user is tried, and a
     * refusal for the user's credentials or database is an answer too; only a failure to connect is not.
     */
    public boolean checkServerStatus(String host, int port, String user)
    {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", dbProps.getProperty("password", ""));
        props.setProperty("connectTimeout", "5");
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres", props)) {
            return true;
        } catch (SQLException e) {
            return e.getSQLState() != null && !e.getSQLState().startsWith("08");
        }
    }

    @Override
    public String getVersion() throws SQLException
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SHOW server_version")) {
            rs.next();
            return rs.getString(1);
        }
    }
}
