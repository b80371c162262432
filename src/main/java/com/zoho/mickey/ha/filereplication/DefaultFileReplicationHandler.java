/*
 * Pulls configured folders from a peer into this installation. initialize stores the HA settings
 * and replication properties, and completePendingReplication hands the peer IP and those
 * properties to the static pull, which DR replication also calls directly. pull collects the
 * folder list, builds a robocopy or rsync connection depending on the OS, runs one pull
 * synchronization, and turns any folder-level failure in the result into an exception.
 */
package com.zoho.mickey.ha.filereplication;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The replication the HA conf names by default: the folders of repl.dirs (comma-separated,
 * relative to the server home) are mirrored from the peer's installation
 * (repl.remoteinstallationDir on peer.ip) into this server home, through the file sync toolkit.
 */
public class DefaultFileReplicationHandler implements FileReplicationHandler {
    private static final Logger LOG = Logger.getLogger(DefaultFileReplicationHandler.class.getName());
    private HAConfig config;
    private Properties replConf;

    @Override
    public void initialize(HAConfig config, Properties replConf) {
        // completePendingReplication reads both fields, so initialize has to be called before it.
        this.config = config;
        this.replConf = replConf;
    }

    @Override
    public void completePendingReplication() throws Exception {
        pull(config.getPeerIP(), replConf);
    }

    /**
     * Mirrors the folders of replConf's repl.dirs from its repl.remoteinstallationDir on peerIP
     * into this server home (also DR replication's pull from a DC server). Nothing is pulled
     * without a folder or a peer; a folder that fails throws.
     */
    public static void pull(String peerIP, Properties replConf) throws Exception {
        SyncEntities entities = new SyncEntities();
        // For example, repl.dirs of "conf, lib,," yields the folders conf and lib; blank pieces
        // and surrounding spaces are dropped.
        for (String dir : replConf.getProperty("repl.dirs", "").split(",")) {
            if (!dir.trim().isEmpty()) {
                entities.mirrorDir(dir.trim());
            }
        }
        // Returning here means no sync runs at all, for instance when repl.dirs is unset or the HA
        // conf has no peer.ip.
        if (entities.getMirrorDir().isEmpty() || peerIP == null) {
            LOG.log(Level.INFO, "No folder or no peer to replicate from.");
            return;
        }
        // Credentials are off unless repl.usecredentials is true, with case ignored.
        boolean useCredentials = Boolean.parseBoolean(replConf.getProperty("repl.usecredentials", "false"));
        FileSyncConfig.Builder fileSyncBuilder = FileSyncConfig.builder().machineName(peerIP).requiresLogging(true);
        // On Windows, robocopy works through the peer's repl.sharename with scripts under bin;
        // elsewhere, rsync authenticates with the key at conf/ha/auth.pem.
        if (OSUtil.isWindows()) {
            fileSyncBuilder.config(RobocopyConfig.builder().username(replConf.getProperty("repl.username")).shareName(replConf.getProperty("repl.sharename"))
                    .useCredentials(useCredentials).powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")))
                    .requiresRobocopyLogging(RobocopyLog.BOTH).build());
        } else {
            fileSyncBuilder.config(RsyncConfig.builder().username(replConf.getProperty("repl.username")).useCredentials(useCredentials)
                    .pemFilePath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "conf", "ha", "auth.pem"))).build());
        }
        // This server home's canonical path is passed as sourcePath and the peer's
        // repl.remoteinstallationDir as destinationPath, with PULL as the action.
        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                .fileSyncConfig(fileSyncBuilder.build())
                .sourcePath(Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath())
                .destinationPath(replConf.getProperty("repl.remoteinstallationDir"))
                .addEntities(entities)
                .syncAction(SyncAction.PULL)
                .build();
        Result result = new DefaultFileSynchronizer().sync(synchronizationBuilder);
        // Every entry in the directory result map counts as a failed folder; two entries, for
        // example, give "failed for 2 folder(s)".
        if (!result.getDirResultMap().isEmpty()) {
            throw new Exception("Pending replication from " + peerIP + " failed for " + result.getDirResultMap().size() + " folder(s).");
        }
        LOG.log(Level.INFO, "Pending replication from {0} completed.", peerIP);
    }
}
