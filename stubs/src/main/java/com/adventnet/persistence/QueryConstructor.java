// Replacement for the persistence layer's query constructor.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public final class QueryConstructor
{
    private QueryConstructor()
    {
    }

    /** A select of the given columns of the table's rows that match the criteria. */
    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String columnName : columnNames) {
            query.addSelectColumn(new Column(tableName, columnName));
        }
        query.setCriteria(criteria);
        return query;
    }
}
