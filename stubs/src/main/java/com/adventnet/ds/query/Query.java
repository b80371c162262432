// Replacement for the persistence layer's query objects: a query whose select columns define the
// columns of its result.
package com.adventnet.ds.query;

import java.util.List;

public interface Query
{
    List<Column> getSelectColumns();

    Range getRange();
}
