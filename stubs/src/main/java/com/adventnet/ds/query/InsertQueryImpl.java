// Replacement for the persistence layer's insert query: rows for one table, and what to do when a
// row clashes with an existing key.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl
{
    public enum Condition
    {
        /** The existing row is kept. */
        ON_DUPLICATE_PK_IGNORE,
        /** The existing row's other columns are overwritten. */
        ON_DUPLICATE_PK_UPDATE
    }

    private final String tableName;
    private final Condition condition;
    private final List<Row> rows;

    /** The number of rows is a size hint only. */
    public InsertQueryImpl(String tableName, int numberOfRows, Condition condition)
    {
        this.tableName = tableName;
        this.condition = condition;
        this.rows = new ArrayList<>(numberOfRows);
    }

    public void addRow(Row row)
    {
        rows.add(row);
    }

    public String getTableName()
    {
        return tableName;
    }

    public Condition getCondition()
    {
        return condition;
    }

    public List<Row> getRows()
    {
        return rows;
    }
}
