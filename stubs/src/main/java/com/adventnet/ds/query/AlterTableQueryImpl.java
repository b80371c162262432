// Replacement for the persistence layer's alter-table query.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlterTableQueryImpl implements AlterTableQuery
{
    private final String tableName;
    private final Map<String, ColumnDefinition> modifiedColumns = new LinkedHashMap<>();

    public AlterTableQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public String getTableName()
    {
        return tableName;
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition newDefinition)
    {
        modifiedColumns.put(columnName, newDefinition);
    }

    @Override
    public Map<String, ColumnDefinition> getModifiedColumns()
    {
        return modifiedColumns;
    }
}
