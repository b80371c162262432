package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.mickey.ha.db.DataBaseHAUtil;

/**
 * The HA nodes' rows: FOSNodeDetails (IP, COUNTER, STATUS, REPLICATION_STATE, BUILD_NUMBER) and
 * each node's SERVING_TIME in HAProperties.
 */
public class DBUtil {
    static final String SERVING_TIME = "SERVING_TIME";

    /** The FOSNodeDetails rows whose BUILD_NUMBER is the highest; none when the table is empty. */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "*"));
        SelectQuery maxQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        maxQuery.addSelectColumn(new Column("FOSNodeDetails", "BUILD_NUMBER").maximum());
        selectQuery.setCriteria(new Criteria(new Column("FOSNodeDetails", "BUILD_NUMBER"), new DerivedColumn("BUILD_NUMBER", maxQuery), QueryConstants.EQUAL));
        return DataAccess.get(selectQuery);
    }

    /** Records now as the node's serving time, so it becomes the last serving node. */
    public static void updateServingTime(String ip) throws DataAccessException {
        DataBaseHAUtil.updateStatus(SERVING_TIME, ip, String.valueOf(System.currentTimeMillis()));
    }

    public static void updateBuildNumber(String ip, long buildNumber) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("FOSNodeDetails");
        query.setCriteria(new Criteria(new Column("FOSNodeDetails", "IP"), ip, QueryConstants.EQUAL));
        query.setUpdateColumn("BUILD_NUMBER", buildNumber);
        DataAccess.update(query);
    }
}
