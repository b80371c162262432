// Replacement for the persistence layer's criteria: column-comparator-value conditions joined by
// AND. It is rendered to SQL by the SQL generator and matched against rows in memory by DataObject.
// A value may be a plain value, an array (IN), a Column (join) or a DerivedColumn (sub-select);
// numbers compare by value and an enum constant by its name.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Criteria
{
    private final Column column;
    private final Object value;
    private final int comparator;
    private final List<Criteria> andCriteria;

    public Criteria(Column column, Object value, int comparator)
    {
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.IN) {
            throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.andCriteria = Collections.singletonList(this);
    }

    private Criteria(List<Criteria> andCriteria)
    {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.andCriteria = andCriteria;
    }

    public Criteria and(Criteria criteria)
    {
        List<Criteria> all = new ArrayList<>(andCriteria);
        all.addAll(criteria.andCriteria);
        return new Criteria(all);
    }

    /** The single conditions this criteria ANDs together. */
    public List<Criteria> getConditions()
    {
        return andCriteria;
    }

    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public int getComparator()
    {
        return comparator;
    }

    /** Whether the row matches every condition of this criteria. */
    public boolean matches(Row row)
    {
        for (Criteria condition : andCriteria) {
            if (!condition.matchesOne(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesOne(Row row)
    {
        Object actual = row.get(column.getColumnName());
        if (value instanceof Column) {
            throw new IllegalArgumentException("A column or sub-select value can't be matched in memory: " + this);
        }
        if (comparator == QueryConstants.IN) {
            for (Object candidate : (Object[]) value) {
                if (valueEquals(actual, candidate)) {
                    return true;
                }
            }
            return false;
        }
        return valueEquals(actual, value);
    }

    private static boolean valueEquals(Object actual, Object expected)
    {
        Object a = normalize(actual);
        Object e = normalize(expected);
        if (a instanceof BigDecimal && e instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) e) == 0;
        }
        return Objects.equals(a, e);
    }

    /** An enum constant is taken by its name and an integral number by its value. */
    public static Object normalize(Object value)
    {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    @Override
    public String toString()
    {
        if (column == null) {
            return andCriteria.toString();
        }
        return column + (comparator == QueryConstants.IN ? " IN " : " = ") + value;
    }
}
