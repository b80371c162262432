// Replacement for the persistence layer's column reference. "*" stands for every column of the
// table; the alias defaults to the column name; the data type and the java.sql.Types code are filled
// in by RelationalAPI.setDataType from the table's definition.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.sql.Types;

public class Column
{
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private String function;
    private String dataType;
    private int type = Types.OTHER;
    private ColumnDefinition definition;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    /** MAX of this column, under the same alias. */
    public Column maximum()
    {
        Column column = new Column(tableAlias, columnName);
        column.function = "MAX";
        return column;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getColumnAlias()
    {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias)
    {
        this.columnAlias = columnAlias;
    }

    /** The aggregate applied to the column (MAX), or null. */
    public String getFunction()
    {
        return function;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public ColumnDefinition getDefinition()
    {
        return definition;
    }

    public void setDefinition(ColumnDefinition definition)
    {
        this.definition = definition;
    }

    @Override
    public String toString()
    {
        return tableAlias + "." + columnName;
    }
}
