package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An HA node: its settings (HA conf) and the other node, from the FOSNodeDetails rows of both.
 */
public class HAImpl {
    private HAConfig config;
    private List<MasterHealthDetector> masterHealthDetectors = new ArrayList<>();

    public void initialize() throws IOException {
        config = HAUtil.getHAConfig();
    }

    public HAConfig getHAConfig() {
        return config;
    }

    /** The other node's IP, or null when FOSNodeDetails has no other node. */
    public String getOtherNode() throws DataAccessException {
        return getOtherNode(config, false);
    }

    /** The other node's IP when its row is not marked down, else null. */
    public String getOtherAliveNode() throws DataAccessException {
        return getOtherNode(config, true);
    }

    private static String getOtherNode(HAConfig config, boolean alive) throws DataAccessException {
        Iterator rows = DataAccess.get("FOSNodeDetails", (Criteria) null).getRows("FOSNodeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!config.ipaddr().equals(row.get("IP")) && !(alive && "down".equals(row.get("STATUS")))) {
                return (String) row.get("IP");
            }
        }
        return null;
    }

    /**
     * Whether this node served last: no node has a later SERVING_TIME in HAProperties (so also
     * when none has one).
     */
    public boolean isLastServingNode() throws DataAccessException {
        long own = -1;
        long latest = -1;
        Iterator rows = DataAccess.get("HAProperties", new Criteria(new Column("HAProperties", "KEY"), DBUtil.SERVING_TIME, QueryConstants.EQUAL))
                .getRows("HAProperties");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            long servingTime = Long.parseLong((String) row.get("VALUE"));
            if (config.ipaddr().equals(row.get("IP"))) {
                own = servingTime;
            }
            latest = Math.max(latest, servingTime);
        }
        return own == latest;
    }

    /** The core heartbeat detector first, then those named in master.detectorlist. */
    public void initializeMasterHealthDetectors() throws ReflectiveOperationException {
        masterHealthDetectors = new ArrayList<>();
        MasterHealthDetector core = new CoreMasterHealthDetector();
        core.initialize(config);
        masterHealthDetectors.add(core);
        for (String detectorClass : config.masterHealthDetectors()) {
            MasterHealthDetector detector = (MasterHealthDetector) Class.forName(detectorClass).getDeclaredConstructor().newInstance();
            detector.initialize(config);
            masterHealthDetectors.add(detector);
        }
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return masterHealthDetectors;
    }

    /** Whether the other node is alive by its heartbeat, without an initialized HAImpl; false when there is none. */
    public static boolean standAloneMasterHealthCheck() throws Exception {
        HAConfig config = HAUtil.getHAConfig();
        String peerIP = getOtherNode(config, false);
        if (peerIP == null) {
            return false;
        }
        CoreMasterHealthDetector detector = new CoreMasterHealthDetector();
        detector.initialize(config);
        return !detector.checkMasterStatus(peerIP, true);
    }
}
