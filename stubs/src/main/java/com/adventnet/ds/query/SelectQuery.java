// Replacement for the persistence layer's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    /** The base table first, then the joined tables. */
    List<Table> getTableList();

    void setRange(Range range);
}
