// Replacement for the persistence layer's derived column: a sub-select used as a criteria value.
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery)
    {
        super(null, columnAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery()
    {
        return subQuery;
    }
}
