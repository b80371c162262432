// Replacement for the persistence layer's join: the base table joined to a second one on a
// criteria; the SQL generator renders every join as an inner join.
package com.adventnet.ds.query;

public class Join
{
    public static final int INNER_JOIN = QueryConstants.INNER_JOIN;

    private final String baseTableName;
    private final String referencedTableName;
    private final Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
    {
        this(baseTable.getTableName(), referencedTable.getTableName(), criteria, joinType);
    }

    public Join(String baseTableName, String referencedTableName, Criteria criteria, int joinType)
    {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName()
    {
        return baseTableName;
    }

    public String getReferencedTableName()
    {
        return referencedTableName;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public int getJoinType()
    {
        return joinType;
    }
}
