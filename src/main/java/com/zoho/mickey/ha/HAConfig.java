package com.zoho.mickey.ha;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of an HA node, read from the HA conf file (properties): this node's ipaddr, the peer's
 * peer.ip, file replication (repl.enabled, repl.handler, and the repl.conf file, relative to the
 * server home, or the HA conf itself) and the heartbeat check (updatecounter.interval,
 * ratioOfPollIntervaltoUpdateCounter, updatecounter.failureRetryCount, master.detectorlist).
 */
public class HAConfig {
    private final String ipaddr;
    private final String peerIP;
    private final boolean replicationEnabled;
    private final String replicationHandler;
    private final Properties replConf;
    private final int totalPollTime;
    private final int pollFailureRetryCount;
    private final List<String> masterHealthDetectors = new ArrayList<>();

    HAConfig(Properties haProps) throws IOException {
        ipaddr = haProps.getProperty("ipaddr");
        if (ipaddr == null) {
            throw new IllegalStateException("ipaddr is not set in the HA conf.");
        }
        peerIP = haProps.getProperty("peer.ip");
        replicationEnabled = Boolean.parseBoolean(haProps.getProperty("repl.enabled", "true"));
        replicationHandler = haProps.getProperty("repl.handler", "com.zoho.mickey.ha.filereplication.DefaultFileReplicationHandler");
        replConf = haProps.getProperty("repl.conf") == null ? haProps
                : FileUtils.readPropertyFile(Paths.get(AppResources.SERVER_HOME, haProps.getProperty("repl.conf")).toFile());
        // With the defaults a poll every 10 seconds, and the master down after 3 polls without a rise.
        totalPollTime = Integer.parseInt(haProps.getProperty("updatecounter.interval", "5"))
                * Integer.parseInt(haProps.getProperty("ratioOfPollIntervaltoUpdateCounter", "2"));
        pollFailureRetryCount = Integer.parseInt(haProps.getProperty("updatecounter.failureRetryCount", "3"));
        for (String detector : haProps.getProperty("master.detectorlist", "").split(",")) {
            if (!detector.trim().isEmpty()) {
                masterHealthDetectors.add(detector.trim());
            }
        }
    }

    public String ipaddr() {
        return ipaddr;
    }

    public String getPeerIP() {
        return peerIP;
    }

    public boolean replicationEnabled() {
        return replicationEnabled;
    }

    /** The FileReplicationHandler class. */
    public String ReplicationHandler() {
        return replicationHandler;
    }

    public Properties replConf() {
        return replConf;
    }

    /** Seconds between two heartbeat polls. */
    public int totalPollTime() {
        return totalPollTime;
    }

    public int pollFailureRetryCount() {
        return pollFailureRetryCount;
    }

    /** Class names of the MasterHealthDetectors after the core one. */
    public List<String> masterHealthDetectors() {
        return masterHealthDetectors;
    }
}
