// Replacement for the persistence layer's update query: UPDATE table SET columns WHERE criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery
{
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();
}
