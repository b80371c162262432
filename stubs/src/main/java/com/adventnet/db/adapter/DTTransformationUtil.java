// Replacement for the persistence layer's data-type transformation. No value transformation is
// configured for any data type here, so a value read is the value itself.
package com.adventnet.db.adapter;

public final class DTTransformationUtil
{
    private DTTransformationUtil()
    {
    }

    public static Object unTransform(String tableName, String columnName, Object value, String dataType, String dbType)
    {
        return value;
    }
}
