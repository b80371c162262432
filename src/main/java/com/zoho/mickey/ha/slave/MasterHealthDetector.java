package com.zoho.mickey.ha.slave;

import com.zoho.mickey.ha.HAConfig;

/**
 * A check that the other HA node (the master) is down. Implementations are named in
 * master.detectorlist and need a public no-argument constructor.
 */
public interface MasterHealthDetector {

    void initialize(HAConfig config);

    /** @return true if the node at ip is down */
    boolean isMasterDown(String ip) throws Exception;

    String getName();
}
