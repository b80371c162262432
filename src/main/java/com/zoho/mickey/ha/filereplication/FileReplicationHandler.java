package com.zoho.mickey.ha.filereplication;

import com.zoho.mickey.ha.HAConfig;

import java.util.Properties;

/**
 * Replicates files between the HA nodes. The HA conf names the class (repl.handler); it needs a
 * public no-argument constructor.
 */
public interface FileReplicationHandler {

    void initialize(HAConfig config, Properties replConf);

    /** Brings over what the other node changed and this node has not received yet. */
    void completePendingReplication() throws Exception;
}
