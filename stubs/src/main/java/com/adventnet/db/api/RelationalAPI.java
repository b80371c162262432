// Replacement for the persistence layer's relational API: connections to the database named in
// <server home>/conf/database_params.conf (url, username, password), the database adapter, and the
// processing of query objects (data types from the table definitions, "*" expanded). The adapter
// is the MS SQL stand-in when the persistence configuration value DBName is "mssql". A
// transaction begun on a thread (DataAccess.begin) gives that thread's callers its one connection
// until it is committed or rolled back.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.archive.ArchiveAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final DBAdapter dbAdapter = new PostgresDBAdapter();
    private final DBAdapter mssqlAdapter = new MssqlDBAdapter();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public static RelationalAPI getInstance()
    {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter()
    {
        return "mssql".equals(PersistenceInitializer.getConfigurationValue("DBName")) ? mssqlAdapter : dbAdapter;
    }

    /** A new connection, or the thread's transaction connection, whose close then leaves it open. */
    public Connection getConnection() throws SQLException
    {
        Connection connection = transaction.get();
        if (connection == null) {
            return newConnection();
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                return null;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private Connection newConnection() throws SQLException
    {
        Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
    }

    public void beginTransaction() throws SQLException
    {
        if (transaction.get() != null) {
            throw new SQLException("A transaction is already running on this thread");
        }
        Connection connection = newConnection();
        connection.setAutoCommit(false);
        transaction.set(connection);
    }

    public void commitTransaction() throws SQLException
    {
        endTransaction(true);
    }

    public void rollbackTransaction() throws SQLException
    {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) throws SQLException
    {
        Connection connection = transaction.get();
        if (connection == null) {
            throw new SQLException("No transaction is running on this thread");
        }
        transaction.remove();
        try (connection) {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        }
    }

    /** Fills each select column's data type, SQL type and definition from its table's definition. */
    public void setDataType(Query query) throws QueryConstructionException
    {
        for (Column column : query.getSelectColumns()) {
            if (column.getTableAlias() == null || "*".equals(column.getColumnName())) {
                continue;
            }
            ColumnDefinition definition = columnDefinition(column);
            column.setDefinition(definition);
            column.setDataType(definition.getDataType());
            column.setType(definition.getSQLType());
        }
    }

    /** The query ready to run: each "*" column replaced by the table's columns in table order. */
    public Query getModifiedQuery(Query query) throws QueryConstructionException
    {
        if (!(query instanceof SelectQueryImpl)) {
            return query;
        }
        List<Column> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            if ("*".equals(column.getColumnName())) {
                for (String name : tableDefinition(column.getTableAlias()).getColumnNames()) {
                    columns.add(new Column(column.getTableAlias(), name));
                }
            } else {
                columns.add(column);
            }
        }
        return ((SelectQueryImpl) query).withSelectColumns(columns);
    }

    /** Runs the query, processed, on the connection. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException
    {
        Query processed = getModifiedQuery(query);
        setDataType(processed);
        Statement statement = dbAdapter.createStatement(connection);
        return new DataSet(processed, dbAdapter.executeQuery(statement, dbAdapter.getSQLGenerator().getSQLForSelect(processed)));
    }

    public ArchiveAdapter getArchiveAdapter()
    {
        return (tables, connection, cause) -> {
            throw new SQLException("Table archiving is not enabled", cause);
        };
    }

    private static TableDefinition tableDefinition(String tableName) throws QueryConstructionException
    {
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null) {
                throw new QueryConstructionException("Unknown table " + tableName);
            }
            return definition;
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
    }

    private static ColumnDefinition columnDefinition(Column column) throws QueryConstructionException
    {
        ColumnDefinition definition = tableDefinition(column.getTableAlias()).getColumnDefinitionByName(column.getColumnName());
        if (definition == null) {
            throw new QueryConstructionException("Unknown column " + column);
        }
        return definition;
    }
}
