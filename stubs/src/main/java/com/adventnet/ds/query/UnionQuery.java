// Replacement for the persistence layer's union query: only its tables are read.
package com.adventnet.ds.query;

import java.util.List;

public interface UnionQuery extends Query
{
    List<Table> getTableList();
}
