// Replacement for the persistence layer's database adapter: statements, queries and the SQL
// generator of one database.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public interface DBAdapter
{
    SQLGenerator getSQLGenerator();

    ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException;

    ResultSetAdapter executeQuery(PreparedStatement statement) throws SQLException;

    Statement createStatement(Connection connection) throws SQLException;

    Statement createStatement(Connection connection, int fetchSize) throws SQLException;

    PreparedStatement createPreparedStatement(Connection connection, String sql, Object[] args) throws SQLException;

    PreparedStatement createPreparedStatement(Connection connection, int fetchSize, String sql, Object[] args) throws SQLException;

    DBInitializer getDBInitializer();

    boolean isBundledDB();

    /** The database parameters (conf/database_params.conf). */
    Properties getDBProps();
}
