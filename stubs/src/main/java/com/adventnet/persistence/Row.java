// Replacement for the persistence layer's row: the values of one row of a table, by column name
// or by 1-based column index in the table's column order. A number set into a numeric column is
// widened or narrowed to that column's type.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row
{
    private final TableDefinition definition;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public Row(String tableName)
    {
        try {
            definition = MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (definition == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
    }

    public String getTableName()
    {
        return definition.getTableName();
    }

    public TableDefinition getTableDefinition()
    {
        return definition;
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName, convert(columnDefinition(columnName), value));
        changed.add(columnName);
    }

    public void set(int columnIndex, Object value)
    {
        set(getColumns().get(columnIndex - 1), value);
    }

    public Object get(String columnName)
    {
        columnDefinition(columnName);
        return values.get(columnName);
    }

    public Object get(int columnIndex)
    {
        return get(getColumns().get(columnIndex - 1));
    }

    public Long getLong(String columnName)
    {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    /** Whether the column has been set or read into this row. */
    public boolean isSet(String columnName)
    {
        return values.containsKey(columnName);
    }

    /** The columns set or read into this row, in the order they were set. */
    public List<String> getSetColumns()
    {
        return new ArrayList<>(values.keySet());
    }

    /** The columns set since the row was read (every set column of a row that was not read). */
    public List<String> getChangedColumns()
    {
        return new ArrayList<>(changed);
    }

    /** Marks the row as read: as it stands in the database. */
    void markRead()
    {
        changed.clear();
    }

    /** All the table's columns, in table order. */
    public List<String> getColumns()
    {
        return definition.getColumnNames();
    }

    public String getColumnType(int columnIndex)
    {
        return definition.getColumnList().get(columnIndex - 1).getDataType();
    }

    public int getSQLType(int columnIndex)
    {
        return definition.getColumnList().get(columnIndex - 1).getSQLType();
    }

    /** The values of all the table's columns, in table order; null where unset. */
    public List<Object> getValues()
    {
        List<Object> list = new ArrayList<>();
        for (String column : getColumns()) {
            list.add(values.get(column));
        }
        return list;
    }

    /** The primary key's values, in key order. */
    public List<Object> getPKValues()
    {
        List<Object> list = new ArrayList<>();
        for (String column : definition.getPrimaryKey()) {
            list.add(values.get(column));
        }
        return list;
    }

    /** Each value set must be of a kind its column's data type holds. */
    public void validate() throws DataAccessException
    {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String dataType = columnDefinition(entry.getKey()).getDataType();
            if (value != null && !fits(dataType, value)) {
                throw new DataAccessException("Value [" + value + "] of " + value.getClass().getName() + " does not fit column "
                        + getTableName() + "." + entry.getKey() + " of type " + dataType);
            }
        }
    }

    private static boolean fits(String dataType, Object value)
    {
        switch (dataType) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
                return value instanceof CharSequence || value instanceof Character;
            case "BOOLEAN":
                return value instanceof Boolean;
            case "INTEGER":
            case "TINYINT":
            case "BIGINT":
            case "FLOAT":
            case "DOUBLE":
            case "DECIMAL":
                return value instanceof Number;
            case "DATE":
            case "TIME":
            case "DATETIME":
            case "TIMESTAMP":
                return value instanceof java.util.Date || value instanceof java.time.temporal.Temporal;
            case "BLOB":
            case "SBLOB":
                return value instanceof byte[] || value instanceof InputStream;
            default:
                return true;
        }
    }

    private ColumnDefinition columnDefinition(String columnName)
    {
        ColumnDefinition column = definition.getColumnDefinitionByName(columnName);
        if (column == null) {
            throw new IllegalArgumentException("Unknown column " + getTableName() + "." + columnName);
        }
        return column;
    }

    private static Object convert(ColumnDefinition column, Object value)
    {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        switch (column.getDataType()) {
            case "INTEGER":
            case "TINYINT":
                return number.intValue();
            case "BIGINT":
                return number.longValue();
            case "FLOAT":
                return number.floatValue();
            case "DOUBLE":
                return number.doubleValue();
            case "DECIMAL":
                return number instanceof BigDecimal ? number : new BigDecimal(number.toString());
            default:
                return value;
        }
    }

    @Override
    public String toString()
    {
        return getTableName() + values;
    }
}
