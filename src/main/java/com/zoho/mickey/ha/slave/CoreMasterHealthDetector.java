package com.zoho.mickey.ha.slave;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.HAConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The heartbeat check: a live node keeps raising its COUNTER in FOSNodeDetails.
 */
public class CoreMasterHealthDetector implements MasterHealthDetector {
    private static final Logger LOG = Logger.getLogger(CoreMasterHealthDetector.class.getName());
    private HAConfig config;

    @Override
    public void initialize(HAConfig config) {
        this.config = config;
    }

    /**
     * Polls the node's counter every poll time. A missing row or a "down" status is down at once;
     * a counter that has not risen for updatecounter.failureRetryCount polls after the first is
     * down; a rise returns false at once with returnOnAlive, else polling goes on.
     *
     * @return true if the node is down
     */
    public boolean checkMasterStatus(String ip, boolean returnOnAlive) throws DataAccessException, InterruptedException {
        long previousCounter = Long.MAX_VALUE;
        int failureCount = -1;
        for (;;) {
            Row row = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ip, QueryConstants.EQUAL)).getFirstRow("FOSNodeDetails");
            if (row == null || "down".equals(row.get("STATUS"))) {
                LOG.log(Level.INFO, "{0} is down or has no entry.", ip);
                return true;
            }
            long counter = row.getLong("COUNTER");
            if (counter > previousCounter) {
                if (returnOnAlive) {
                    return false;
                }
            } else if (++failureCount >= config.pollFailureRetryCount()) {
                LOG.log(Level.INFO, "{0} counter has not risen for {1} polls; it is down.", new Object[] { ip, failureCount });
                return true;
            }
            previousCounter = counter;
            Thread.sleep(config.totalPollTime() * 1000L);
        }
    }

    @Override
    public boolean isMasterDown(String ip) throws Exception {
        return checkMasterStatus(ip, true);
    }

    @Override
    public String getName() {
        return "heartbeat";
    }
}
