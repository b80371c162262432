// Replacement for the persistence layer's bulk load: the values set by column name since the last
// flush are inserted into the table as one row.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class BulkLoad
{
    private final String tableName;
    private Row row;

    public BulkLoad(String tableName)
    {
        this.tableName = tableName;
    }

    public void setObject(String columnName, Object value) throws DataAccessException
    {
        if (row == null) {
            row = new Row(tableName);
        }
        row.set(columnName, value);
    }

    public void flush() throws DataAccessException
    {
        if (row != null) {
            InsertQueryImpl insert = new InsertQueryImpl(tableName, 1, null);
            insert.addRow(row);
            row = null;
            DataAccess.add(insert);
        }
    }
}
