// Replacement for the persistence layer's PostgreSQL initializer: the version the server reports.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DefaultPostgresDBInitializer implements DBInitializer
{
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
