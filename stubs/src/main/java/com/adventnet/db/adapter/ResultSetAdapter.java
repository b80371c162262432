// Replacement for the persistence layer's result set adapter: a java.sql.ResultSet of the driver
// with the database type, whether the SQL already applied the query's range, and BLOB and
// user-defined-type readers.
package com.adventnet.db.adapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetAdapter extends ResultSet
{
    /** "postgres", "mysql" or "mssql". */
    String getDBType();

    boolean isRangeHandled();

    default InputStream getBlobAsInputStream(int columnIndex) throws SQLException
    {
        byte[] bytes = getBytes(columnIndex);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** A user-defined type is read in its text form. */
    default DTResultSetAdapter getDTResultSetAdapter(String dataType)
    {
        return (rs, columnIndex, type) -> rs.getString(columnIndex);
    }

    default String getColumnName(int columnIndex) throws SQLException
    {
        return getMetaData().getColumnLabel(columnIndex);
    }

    /** Reads a user-defined type's value from the current row. */
    interface DTResultSetAdapter
    {
        Object getValue(ResultSetAdapter rs, int columnIndex, String dataType) throws SQLException;
    }

    static ResultSetAdapter of(ResultSet resultSet, String dbType, boolean rangeHandled)
    {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDBType":
                    return dbType;
                case "isRangeHandled":
                    return rangeHandled;
                default:
                    break;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(resultSet, args);
            }
            try {
                return method.invoke(resultSet, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (ResultSetAdapter) Proxy.newProxyInstance(ResultSetAdapter.class.getClassLoader(), new Class<?>[] { ResultSetAdapter.class }, handler);
    }
}
