// Replacement for the persistence layer's result set adapter: a java.sql.ResultSet of the driver
// with the database type, whether the SQL already applied the query's range, and BLOB and
// user-defined-type readers.
package com.adventnet.db.adapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
}
