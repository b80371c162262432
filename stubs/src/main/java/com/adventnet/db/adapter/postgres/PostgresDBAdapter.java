// Replacement for the persistence layer's PostgreSQL adapter, on the PostgreSQL JDBC driver.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.adapter.ResultSetAdapters;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresDBAdapter implements DBAdapter
{
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    @Override
    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
    }

    @Override
    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException
    {
        return ResultSetAdapters.of(statement.executeQuery(sql), "postgres", true);
    }

    @Override
    public ResultSetAdapter executeQuery(PreparedStatement statement) throws SQLException
    {
        return ResultSetAdapters.of(statement.executeQuery(), "postgres", true);
    }

    @Override
    public Statement createStatement(Connection connection) throws SQLException
    {
        return connection.createStatement();
    }

    @Override
    public Statement createStatement(Connection connection, int fetchSize) throws SQLException
    {
        Statement statement = connection.createStatement();
        statement.setFetchSize(fetchSize);
        return statement;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection connection, String sql, Object[] args) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection connection, int fetchSize, String sql, Object[] args) throws SQLException
    {
        PreparedStatement statement = createPreparedStatement(connection, sql, args);
        statement.setFetchSize(fetchSize);
        return statement;
    }

    @Override
    public DBInitializer getDBInitializer()
    {
        return new DefaultPostgresDBInitializer();
    }

    /** Whether the server is the product's bundled PostgreSQL: the "bundled" database parameter. */
    @Override
    public boolean isBundledDB()
    {
        return Boolean.parseBoolean(getDBProps().getProperty("bundled", "false"));
    }

    /** Whether the role has the attribute, a boolean column of pg_roles such as rolcanlogin. */
    public boolean isRole(Connection connection, String roleAttribute, String roleName) throws SQLException
    {
        // An identifier can't be a parameter: the attribute is quoted as one.
        String sql = "SELECT \"" + roleAttribute.replace("\"", "\"\"") + "\" FROM pg_roles WHERE rolname = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, roleName);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    @Override
    public Properties getDBProps()
    {
        return PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
    }
}
