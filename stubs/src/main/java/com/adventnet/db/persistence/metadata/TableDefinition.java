// Replacement for the persistence layer's table definition: columns in table order and the
// primary key, read from the database catalog.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
    private final String tableName;
    private final List<ColumnDefinition> columns;
    private final List<String> primaryKey;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, List<String> primaryKey)
    {
        this.tableName = tableName;
        this.columns = columns;
        this.primaryKey = primaryKey;
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<ColumnDefinition> getColumnList()
    {
        return columns;
    }

    public List<String> getColumnNames()
    {
        List<String> names = new ArrayList<>(columns.size());
        for (ColumnDefinition column : columns) {
            names.add(column.getColumnName());
        }
        return names;
    }

    /** Null when the table has no such column. */
    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        for (ColumnDefinition column : columns) {
            if (column.getColumnName().equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    public List<String> getPrimaryKey()
    {
        return primaryKey;
    }
}
