// Replacement for the persistence layer's column definition, read from the database catalog.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable
{
    private final String tableName;
    private final String columnName;
    private final String dataType;
    private final int sqlType;
    private Object defaultValue;

    public ColumnDefinition(String tableName, String columnName, String dataType, int sqlType, Object defaultValue)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.sqlType = sqlType;
        this.defaultValue = defaultValue;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /** The upper-case data-type name: a built-in one (CHAR, BIGINT, ...), or a domain's or user-defined type's. */
    public String getDataType()
    {
        return dataType;
    }

    /** A java.sql.Types code. */
    public int getSQLType()
    {
        return sqlType;
    }

    /** The default as the catalog gives it: an SQL expression such as 'text'::character varying. */
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
