// Replacement for the persistence layer's data access: reads rows into data objects and writes
// inserts, updates and deletes, binding every value as a parameter. Each write runs in one
// transaction of its own, or in the thread's transaction when one was begun.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import static com.adventnet.db.adapter.SQLGenerator.quote;

public final class DataAccess
{
    private DataAccess()
    {
    }

    private interface Work<T>
    {
        T run(Connection connection) throws SQLException, QueryConstructionException;
    }

    private static <T> T write(Work<T> work) throws DataAccessException
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (!connection.getAutoCommit()) {
                return work.run(connection);
            }
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (SQLException | QueryConstructionException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The selected columns' values, as rows of their tables; a row that repeats through a join is held once. */
    public static DataObject get(SelectQuery selectQuery) throws DataAccessException
    {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection connection = api.getConnection()) {
            Query query = api.getModifiedQuery(selectQuery);
            api.setDataType(query);
            List<Object> params = new ArrayList<>();
            String sql = api.getDBAdapter().getSQLGenerator().getSQLForSelect(query, params);
            WritableDataObject dataObject = new WritableDataObject();
            Map<String, Set<List<Object>>> seen = new HashMap<>();
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    int index = 1;
                    for (Column column : query.getSelectColumns()) {
                        Row row = rows.computeIfAbsent(column.getTableAlias(), Row::new);
                        boolean builtIn = DataTypeManager.isDataTypeSupported(column.getDataType());
                        row.set(column.getColumnName(), builtIn ? rs.getObject(index) : rs.getString(index));
                        index++;
                    }
                    for (Row row : rows.values()) {
                        row.markRead();
                        if (seen.computeIfAbsent(row.getTableName(), t -> new HashSet<>()).add(row.getValues())) {
                            dataObject.holdRow(row);
                        }
                    }
                }
            }
            return dataObject;
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void add(InsertQueryImpl insertQuery) throws DataAccessException
    {
        write(connection -> {
            for (Row row : insertQuery.getRows()) {
                insert(connection, row, insertQuery.getCondition());
            }
            return null;
        });
    }

    /** Inserts the rows added to the data object; rows updated in it are not written. */
    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        return save(dataObject, false);
    }

    /** Inserts the rows added to the data object and updates the rows updated in it. */
    public static DataObject update(DataObject dataObject) throws DataAccessException
    {
        return save(dataObject, true);
    }

    private static DataObject save(DataObject dataObject, boolean withUpdates) throws DataAccessException
    {
        write(connection -> {
            for (Row row : dataObject.getAddedRows()) {
                insert(connection, row, null);
            }
            if (withUpdates) {
                for (Row row : dataObject.getUpdatedRows()) {
                    updateByKey(connection, row);
                }
            }
            return null;
        });
        dataObject.clearOperations();
        return dataObject;
    }

    public static int update(UpdateQuery updateQuery) throws DataAccessException
    {
        return write(connection -> {
            List<Object> params = new ArrayList<>();
            StringJoiner set = new StringJoiner(", ");
            for (Map.Entry<String, Object> entry : updateQuery.getUpdateColumns().entrySet()) {
                set.add(quote(entry.getKey()) + " = ?");
                params.add(entry.getValue());
            }
            String sql = "UPDATE " + quote(updateQuery.getTableName()) + " SET " + set + where(updateQuery.getCriteria(), params);
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int delete(DeleteQuery deleteQuery) throws DataAccessException
    {
        return write(connection -> {
            List<Object> params = new ArrayList<>();
            String sql = "DELETE FROM " + quote(deleteQuery.getTableName()) + where(deleteQuery.getCriteria(), params);
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException
    {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(criteria);
        return delete(deleteQuery);
    }

    /** Each modified column takes its new definition's default value. */
    public static void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException
    {
        write(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (Map.Entry<String, ColumnDefinition> entry : alterTableQuery.getModifiedColumns().entrySet()) {
                    Object defaultValue = entry.getValue().getDefaultValue();
                    // DDL takes no parameters, so the default is written as a quoted literal.
                    statement.execute("ALTER TABLE " + quote(alterTableQuery.getTableName()) + " ALTER COLUMN " + quote(entry.getKey())
                            + (defaultValue == null ? " DROP DEFAULT" : " SET DEFAULT " + SQLGenerator.literal(defaultValue)));
                }
            }
            return null;
        });
        MetaDataUtil.clearTableDefinitions();
    }

    /** Begins a transaction on this thread: the reads and writes that follow run in it. */
    public static void begin() throws DataAccessException
    {
        try {
            RelationalAPI.getInstance().beginTransaction();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void commit() throws DataAccessException
    {
        try {
            RelationalAPI.getInstance().commitTransaction();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void rollback() throws DataAccessException
    {
        try {
            RelationalAPI.getInstance().rollbackTransaction();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static String where(Criteria criteria, List<Object> params) throws QueryConstructionException
    {
        return criteria == null ? "" : " WHERE " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCriteria(criteria, params);
    }

    private static void insert(Connection connection, Row row, InsertQueryImpl.Condition condition) throws SQLException
    {
        List<String> columns = row.getSetColumns();
        StringJoiner names = new StringJoiner(", ", " (", ")");
        StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
        List<Object> params = new ArrayList<>();
        for (String column : columns) {
            names.add(quote(column));
            marks.add("?");
            params.add(row.get(column));
        }
        String sql = "INSERT INTO " + quote(row.getTableName()) + names + marks;
        if (condition == InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE) {
            sql += " ON CONFLICT DO NOTHING";
        } else if (condition == InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE) {
            List<String> key = row.getTableDefinition().getPrimaryKey();
            StringJoiner keyNames = new StringJoiner(", ", " ON CONFLICT (", ")");
            key.forEach(k -> keyNames.add(quote(k)));
            StringJoiner set = new StringJoiner(", ");
            for (String column : columns) {
                if (!key.contains(column)) {
                    set.add(quote(column) + " = EXCLUDED." + quote(column));
                }
            }
            sql += keyNames + (set.length() == 0 ? " DO NOTHING" : " DO UPDATE SET " + set);
        }
        try (PreparedStatement ps = prepare(connection, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static void updateByKey(Connection connection, Row row) throws SQLException
    {
        List<String> key = row.getTableDefinition().getPrimaryKey();
        if (key.isEmpty()) {
            throw new SQLException("Table " + row.getTableName() + " has no primary key to update a row by");
        }
        List<Object> params = new ArrayList<>();
        StringJoiner set = new StringJoiner(", ");
        for (String column : row.getChangedColumns()) {
            if (!key.contains(column)) {
                set.add(quote(column) + " = ?");
                params.add(row.get(column));
            }
        }
        StringJoiner where = new StringJoiner(" AND ");
        for (String column : key) {
            where.add(quote(column) + " = ?");
            params.add(row.get(column));
        }
        if (set.length() == 0) {
            return;
        }
        try (PreparedStatement ps = prepare(connection, "UPDATE " + quote(row.getTableName()) + " SET " + set + " WHERE " + where, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Enum) {
                ps.setString(i + 1, ((Enum<?>) value).name());
            } else if (value instanceof InputStream) {
                ps.setBinaryStream(i + 1, (InputStream) value);
            } else {
                ps.setObject(i + 1, value);
            }
        }
        return ps;
    }
}
