package com.zoho.mickey.ha.dr;

import java.util.Set;

/**
 * A check, besides the heartbeat and the HTTP poll, that the DC servers are down. Implementations
 * are named in dc.detectorlist and need a public no-argument constructor; a DR node takes over
 * only when every configured detector reports the DC down.
 */
public interface DCHealthDetector {

    void initialize(DRConfig config);

    /**
     * @param otherDcIps the IP addresses of the servers of the other data center
     * @return true if those servers are down
     */
    boolean isDCDown(Set<String> otherDcIps);

    String getName();
}
