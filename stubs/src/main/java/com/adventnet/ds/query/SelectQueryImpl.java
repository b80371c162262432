// Replacement for the persistence layer's select query: columns in the order added, a criteria,
// inner joins and a range.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable)
    {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    @Override
    public List<Column> getSelectColumns()
    {
        return selectColumns;
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria()
    {
        return criteria;
    }

    @Override
    public void addJoin(Join join)
    {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins()
    {
        return joins;
    }

    @Override
    public List<Table> getTableList()
    {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(new Table(join.getReferencedTableName()));
        }
        return tables;
    }

    @Override
    public void setRange(Range range)
    {
        this.range = range;
    }

    @Override
    public Range getRange()
    {
        return range;
    }

    /** A copy with the same base table, joins, criteria and range and the given columns. */
    public SelectQueryImpl withSelectColumns(List<Column> columns)
    {
        SelectQueryImpl copy = new SelectQueryImpl(baseTable);
        copy.selectColumns.addAll(columns);
        copy.joins.addAll(joins);
        copy.criteria = criteria;
        copy.range = range;
        return copy;
    }
}
