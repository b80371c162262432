package com.zoho.mickey.ha.dr.replication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery.ReplStatus;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.mickey.ha.filereplication.DefaultFileReplicationHandler;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replication from the DC to this DR node, run every dr.repl.schedule.delay minutes while
 * dr.repl.enabled. The database replicates itself (here both data centers share one database).
 * A pass sets this node's REPLICATION_STATE in HADRNodeDetails to progress, pulls the folders of
 * the replication settings' repl.dirs from repl.remoteinstallationDir on a DC server (the first
 * from which the pull succeeds) as the HA side does (DefaultFileReplicationHandler.pull), then
 * sets it to ready. Without repl.dirs nothing is pulled; a failed pull leaves it at progress.
 */
public class DRReplication {
    private static final Logger LOG = Logger.getLogger(DRReplication.class.getName());
    private DRConfig config;
    private ScheduledExecutorService scheduler;

    public void initialize() {
        config = DRUtil.getConfig();
        if (!config.isReplicationEnabled()) {
            LOG.log(Level.INFO, "DR replication is disabled.");
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "dr_replication"));
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                replicate();
            } catch (Exception exception) {
                LOG.log(Level.SEVERE, "DR replication failed.", exception);
            }
        }, 0, config.getScheduleDelay(), TimeUnit.MINUTES);
    }

    public void stopReplication() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /**
     * Waits for a running pass and runs a last one. Its failure is only logged with
     * dr.repl.ignore.failure.on.takeover.
     */
    public void completePendingReplication() throws Exception {
        if (scheduler == null) {
            return;
        }
        scheduler.shutdown();
        scheduler.awaitTermination(config.getTotalPollTime(), TimeUnit.SECONDS);
        try {
            replicate();
        } catch (Exception exception) {
            if (!config.isIgnoreFailureOnTakeover()) {
                throw exception;
            }
            LOG.log(Level.WARNING, "Pending replication failed; ignored on takeover.", exception);
        }
    }

    private synchronized void replicate() throws Exception {
        setReplicationState(ReplStatus.REPL_IN_PROGRESS);
        Exception failure = null;
        for (String serverIP : config.getOtherDC()) {
            try {
                DefaultFileReplicationHandler.pull(serverIP, config.getReplProps());
                failure = null;
                break;
            } catch (Exception exception) {
                LOG.log(Level.WARNING, "Replication from {0} failed: {1}", new Object[] { serverIP, exception.getMessage() });
                failure = exception;
            }
        }
        if (failure != null) {
            throw failure;
        }
        setReplicationState(ReplStatus.REPL_READY);
    }

    private void setReplicationState(ReplStatus state) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
        query.setCriteria(new Criteria(new Column("HADRNodeDetails", "NODE_ID"), config.getNodeID(), QueryConstants.EQUAL));
        query.setUpdateColumn("REPLICATION_STATE", state.getStatus());
        DataAccess.update(query);
    }

    /**
     * How to reach the node at serverIP: robocopy through its share on Windows (with its
     * credentials when it uses them), rsync with the server's key elsewhere.
     */
    public static FileSyncConfig getFileSyncConfig(String serverIP, NodeDetails nodeDetails) {
        FileSyncConfig.Builder builder = FileSyncConfig.builder().machineName(serverIP);
        if (OSUtil.isWindows()) {
            RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder()
                    .powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")))
                    .requiresRobocopyLogging(RobocopyLog.BOTH)
                    .useCredentials(nodeDetails.useCredentials())
                    .shareName(nodeDetails.shareName() != null ? nodeDetails.shareName() : DRUtil.getShareName(nodeDetails.installationDir()));
            if (nodeDetails.useCredentials()) {
                robocopyBuilder.username(nodeDetails.username()).password(nodeDetails.password().toCharArray());
            }
            builder.config(robocopyBuilder.build());
        } else {
            builder.config(RsyncConfig.builder().username(nodeDetails.username()).useCredentials(nodeDetails.useCredentials())
                    .pemFilePath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "conf", "ha", "auth.pem"))).build());
        }
        return builder.requiresLogging(true).build();
    }
}
