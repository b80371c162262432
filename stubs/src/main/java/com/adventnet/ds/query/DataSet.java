// Replacement for the persistence layer's data set: the result of a processed query, as
// RelationalAPI.executeQuery gives it.
package com.adventnet.ds.query;

import com.adventnet.db.adapter.ResultSetAdapter;

public class DataSet
{
    private final Query selectQuery;
    private final ResultSetAdapter resultSetAdapter;

    public DataSet(Query selectQuery, ResultSetAdapter resultSetAdapter)
    {
        this.selectQuery = selectQuery;
        this.resultSetAdapter = resultSetAdapter;
    }

    /** Null when the data set comes from raw SQL. */
    public Query getSelectQuery()
    {
        return selectQuery;
    }

    public ResultSetAdapter getResultSetAdapter()
    {
        return resultSetAdapter;
    }
}
