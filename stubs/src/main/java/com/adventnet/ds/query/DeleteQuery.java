// Replacement for the persistence layer's delete query: every row of the table when no criteria is set.
package com.adventnet.ds.query;

public interface DeleteQuery
{
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
