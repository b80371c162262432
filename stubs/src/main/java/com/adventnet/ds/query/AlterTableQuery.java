// Replacement for the persistence layer's alter-table query.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.Map;

public interface AlterTableQuery
{
    String getTableName();

    /** The column takes the new definition's default value. */
    void modifyColumn(String columnName, ColumnDefinition newDefinition);

    Map<String, ColumnDefinition> getModifiedColumns();
}
