// Replacement for the persistence layer's data-type definition: a PostgreSQL domain (an extended
// type with a built-in base type) or a user-defined PostgreSQL type (no base type).
package com.adventnet.db.persistence.metadata;

public class DataTypeDefinition
{
    private final String dataType;
    private final String baseType;
    private final int sqlType;

    public DataTypeDefinition(String dataType, String baseType, int sqlType)
    {
        this.dataType = dataType;
        this.baseType = baseType;
        this.sqlType = sqlType;
    }

    public String getDataType()
    {
        return dataType;
    }

    /** The built-in data type a domain stands on; null for a user-defined type. */
    public String getBaseType()
    {
        return baseType;
    }

    /** A java.sql.Types code. */
    public int getSQLType()
    {
        return sqlType;
    }
}
