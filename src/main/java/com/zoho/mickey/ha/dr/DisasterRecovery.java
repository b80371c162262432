/*
 * Runs disaster recovery as a module lifecycle processor, working out at startup whether this node
 * serves as a DC or a DR server. initialize loads the shared config, which every later method
 * reads, so it must run first. preStartProcess rejects startup unless HA or FOS is enabled and the
 * OS is Windows. On a DR server, postStartProcess starts a heartbeat timer and replication, then
 * blocks until the other DC servers are confirmed down and runs the takeover. stopProcess marks
 * the node down and stops the heartbeat timer if one was started.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.migration.DRServerMigration;
import com.zoho.mickey.ha.dr.monitoring.HttpStartupNotificationListener;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.toolkit.commons.OSUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class DisasterRecovery implements ModuleStartStopProcessor {
    public static final String DISASTER_RECOVERY_TOPIC = "DisasterRecoveryTopic";
    /**
     * Null until initialize runs; every other lifecycle method dereferences it.
     */
    protected DRConfig config;
    DRReplication drReplication = new DRReplication();
    /**
     * Both fields are set only on the DR path of postStartProcess and stay null on a DC server.
     */
    private ScheduledFuture<?> future;
    private ScheduledExecutorService counter;
    private static final Logger LOG = Logger.getLogger(DisasterRecovery.class.getName());

    @Override
    public void initialize() throws Exception {
        config = DRUtil.getConfig();
    }

    @Override
    public void preStartProcess() throws Exception {
        if (!checkIfHAorFOSEnabled()) {
            throw new IllegalStateException("HA or FOS not enabled.");
        }
        if (!OSUtil.isWindows()) {
            throw new UnsupportedOperationException("Linux is not supported yet.");
        }
    }

    @Override
    public void postStartProcess() throws Exception {
        // Loads node details first, because the DC check below and the entry it adds both use this
        // node's IP.
        config.initializeNodeDetails();
        if (!DRUtil.isCurrentNodeConfiguredInDC(config.getIpaddr())) {
            boolean isDC1 = false;
            // A node not yet in the DC table needs at least two FOSNodeDetails rows; with two
            // rows, it is added as DC1 only if its IP is one of the FOS nodes.
            if (getFOSEntries() < 2) {
                throw new IllegalStateException("There are no two entries in FOSNodeDetails. HA/FOS must be enabled.");
            } else {
                if (DRUtil.isCurrentNodeConfiguredInFOS(config.getIpaddr())) {
                    isDC1 = true;
                }
            }
            DRUtil.addDCNodeEntry(config.getIpaddr(), isDC1);
            config.initializeNodeDetails(); // reads back this node's new NODE_ID, which the heartbeat updates
        }
        if (config.isPublicIPEnabled()) {
            DRUtil.addPublicIP(config.isDC1());
        }
        insertHttpProps();
        // DC servers only check for migration and return, while a DR server continues through the
        // whole blocking takeover sequence below.
        if (!DRUtil.isDRServer()) {
            LOG.log(Level.INFO, "Current node is now acting as a DC server.");
            DRServerMigration.checkAndMigrateToDR(config);
        } else {
            LOG.log(Level.INFO, "Current node is now acting as a DR server.");
            // Removes any DR_TAKEOVER row left from an earlier takeover, so the insert race in
            // drTakeOver starts with no winner.
            cleanUpTakeoverEntries();
            // Throws on a build number mismatch, before this node is recorded as alive.
            assertBuildNumber();
            DRUtil.addDREntry(config.getIpaddr(), NodeStatus.NODE_ALIVE);
            TimerTask task = new HeartBeatUpdate();
            counter = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
                return new Thread(r, "dr_self_counter");
            });
            // The first heartbeat runs at once and then repeats every getUpdateCounterInterval
            // seconds.
            future = counter.scheduleAtFixedRate(task, 0, config.getUpdateCounterInterval(), TimeUnit.SECONDS);
            drReplication.initialize();
            // The order matters: replication stops only after the DC servers are confirmed down,
            // and the takeover runs only after that.
            waitTillBothServersDown();
            drReplication.stopReplication();
            drTakeOver();
            DRStatus drStatus = new DRStatus(DRStatusCode.DR_TAKEOVER_SUCCESS, config.getIpaddr(),
                    "DR server [" + config.getIpaddr() + "] is taking over as DC server.");
            Messenger.publish(DISASTER_RECOVERY_TOPIC, drStatus);
        }
    }

    @Override
    public void stopProcess() throws Exception {
        LOG.log(Level.INFO, "Stopping HADR...");
        // Runs on both DC and DR servers.
        DRUtil.updateDREntry(config.getIpaddr(), NodeStatus.NODE_DOWN);
        // The heart beat counter is only scheduled on a DR server.
        if (future != null) {
            // cancel(false) and shutdown let a heartbeat update that is already running finish; the
            // counter thread then ends.
            future.cancel(false);
            counter.shutdown();
        }
    }

    /**
     * Each round first waits for heartbeat failure on every other DC IP and then asks each
     * detector in turn; one detector reporting the DC up starts a new round. With no detectors
     * configured, the heartbeat failure alone ends the wait.
     */
    private void waitTillBothServersDown() throws Exception {
        Set<String> otherDcIps = config.getOtherDC();
        List<DCHealthDetector> dcHealthDetectorList = loadHealthDetectors(config.dcHealthDetectors());
        for (;;) {
            waitForServersHeartBeatFailure(otherDcIps);
            // Confirm the failure with every configured health detector.
            boolean isDCServersDown = true;
            for (DCHealthDetector detector : dcHealthDetectorList) {
                boolean isDown = detector.isDCDown(otherDcIps);
                LOG.log(Level.INFO, "DC Health Detector: [ {0} ] isDCDown: [ {1} ]",
                        new Object[] { detector.getName(), isDown });
                if (!isDown) {
                    // If one of the monitor's detection state is false, then we don't check others
                    isDCServersDown = false;
                    break;
                }
            }
            if (isDCServersDown) {
                break;
            }
        }
    }

    /**
     * The inner loop for each IP repeats until isHttpPollFailed returns true for it. After all IPs
     * have passed, it sleeps and checks the heartbeat again with the last flag set, and any IP
     * whose heartbeat has not failed restarts the whole pass.
     */
    private void waitForServersHeartBeatFailure(final Set<String> ips) throws InterruptedException {
        for (;;) {
            for (String ip : ips) {
                LOG.log(Level.INFO, "Checking health status for IP: {0}", ip);
                for (;;) {
                    DRUtil.isHeartBeatFailed(true, ip, false);
                    LOG.log(Level.INFO, "HeartBeat health check failed for IP [{0}].", ip);
                    if (DRUtil.isHttpPollFailed(ip)) {
                        LOG.log(Level.INFO, "Http health check failed for IP [{0}].", ip);
                        break;
                    }
                }
                LOG.log(Level.INFO, "Health status for IP [{0}]: isServerDown :: [true]", ip);
            }
            // The long factor keeps the product in long arithmetic, so a poll time of 30 seconds
            // becomes a 30000 ms sleep.
            Thread.sleep(config.getTotalPollTime() * 1000L);
            boolean isServerDown = true;
            for (String ip : ips) {
                if (!DRUtil.isHeartBeatFailed(true, ip, true)) {
                    isServerDown = false;
                    break;
                }
            }
            if (isServerDown) {
                break;
            }
        }
    }

    /**
     * Each name must be a class with a public no-arg constructor that implements DCHealthDetector,
     * or the reflection or cast fails. Detectors are initialized with config and kept in list
     * order.
     */
    private List<DCHealthDetector> loadHealthDetectors(List<String> detectorClassNames)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        List<DCHealthDetector> dcHealthDetectors = new ArrayList<DCHealthDetector>();
        for (String detectorClass : detectorClassNames) {
            DCHealthDetector detector = (DCHealthDetector) Class.forName(detectorClass).newInstance();
            detector.initialize(config);
            dcHealthDetectors.add(detector);
        }
        return dcHealthDetectors;
    }

    // Actual take over happens here.
    private void drTakeOver() {
        try {
            boolean takeover = false;
            Criteria criteria = null;
            // With a preferred master, only the configured mode decides. Otherwise each DR node
            // inserts its IP under DR_TAKEOVER with duplicates ignored, so only the first insert
            // is stored. If nodes A and B both insert and A is first, both read back A, and only A
            // takes over.
            if (config.isPreferredMasterEnabled()) {
                takeover = config.getMode().equals("MASTER");
            } else {
                InsertQueryImpl insertQuery = new InsertQueryImpl("HADRProperties", 1,
                        InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
                Row row = new Row("HADRProperties");
                row.set("KEY", "DR_TAKEOVER");
                row.set("VALUE", config.getIpaddr());
                insertQuery.addRow(row);
                DataAccess.add(insertQuery);

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRProperties"));
                selectQuery.addSelectColumn(new Column("HADRProperties", "VALUE"));
                criteria = new Criteria(new Column("HADRProperties", "KEY"),
                        "DR_TAKEOVER", QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                    Record record = Records.query(selectQuery).connection(connection).stream().findFirst()
                            .orElse(null);
                    if (record != null) {
                        takeover = record.getString("VALUE").equals(config.getIpaddr());
                    }
                }
            }
            // The node that lost waits for its partner. A takeover interval of 5 gives n = 300
            // one-second checks. If the partner's heartbeat fails during that time and this node
            // still has a DCDR entry, it finishes replication and swaps the tables itself.
            if (!takeover) {
                future.cancel(false);
                LOG.log(Level.INFO,
                        "Heart beat check failed for the other set of servers. Current node is starting as Slave.");
                String peerIP = DRUtil.getPartnerIP(config.getIpaddr());
                int n = config.getTakeOverInterval() * 60;
                int i = 1;
                while (i <= n) {
                    boolean isHeartBeatFailed = DRUtil.isHeartBeatFailed(false, peerIP, true);
                    if (!isHeartBeatFailed) {
                        Thread.sleep(1000);
                        i++;
                    } else {
                        if (DRUtil.checkEntryInDCDR(config.getIpaddr())) {
                            LOG.log(Level.INFO,
                                    "Partner IP did not take over as DC, hence current node is starting as master.");
                            drReplication.completePendingReplication();
                            DRUtil.swapTableEntries();
                        } else {
                            LOG.log(Level.INFO, "Take over is completed.");
                        }
                        break;
                    }
                }
                // criteria is null on the preferred-master path, where no DR_TAKEOVER row was
                // written.
                if (criteria != null) {
                    DataAccess.delete("HADRProperties", criteria);
                }
            } else {
                LOG.log(Level.INFO,
                        "Heart beat check failed for the other set of servers. Current node is starting as Master.");
                // Pending replication must finish before the tables are swapped, so the new master
                // starts from complete data.
                drReplication.completePendingReplication();
                DRUtil.swapTableEntries();
                future.cancel(false);
            }
        } catch (Exception exception) {
            // Wrapping the exception stops postStartProcess, so the takeover success status is not
            // published.
            throw new RuntimeException("Exception occurred during take over.", exception);
        }
    }

    /**
     * Compares the highest stored build number with the one from the version handler. A result of
     * -1 skips the check, equal values are recorded, and either mismatch throws. A lower local
     * build first calls checkMigrationStatus.
     */
    private void assertBuildNumber() throws DataAccessException, SQLException, DRException {
        long latestBuildNumberInFOS = DRUtil.getMaxBuildNumber();
        LOG.log(Level.FINER, " Build number check : {0}.", latestBuildNumberInFOS);
        if (latestBuildNumberInFOS == -1) {
            return;
        }

        long currentBuildNumber = config.getVersionHandler().getCurrentBuildNumber();
        if (latestBuildNumberInFOS == currentBuildNumber) {
            LOG.log(Level.INFO, "Pulling has been done. Hence updating the build number.");
            DRUtil.updateBuildNumber(latestBuildNumberInFOS);
        } else if (currentBuildNumber < latestBuildNumberInFOS) {
            DRUtil.checkMigrationStatus();
            throw new IllegalStateException("Other node in the system has higher build number [" + latestBuildNumberInFOS
                    + "]. Pull the changes from the other node using Replication script and restart the product.");
        } else {
            throw new IllegalStateException(
                    "Build number returned by version handler is greater than DB's value. This may be due to PPM revert failure.");
        }
    }

    /**
     * Subscribes a listener to the startup notification which handles the
     * HTTP/HTTPS entries.
     */
    private void insertHttpProps() {
        // A subscribe failure is only logged, so startup continues without the HTTP listener.
        try {
            LOG.log(Level.INFO, "Going to subscribe to startup notification for HTTP/HTTPS entries.");
            Messenger.subscribe("startupNotification",
                    new HttpStartupNotificationListener(), true, null);
        } catch (Exception exception) {
            LOG.log(Level.WARNING, "Exception occurred while subscribing to start up notification for http props.");
        }
    }

    private boolean checkIfHAorFOSEnabled() throws IOException, SAXException {
        // Either a HA or a FOS entry in the module processor configuration is enough.
        return DRConfig.hasEntryInModuleStartStopProcessor("HA") || DRConfig.hasEntryInModuleStartStopProcessor("FOS");
    }

    private int getFOSEntries() throws SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "IP"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // Counts the rows that are returned; the long count is narrowed to int.
            return (int) Records.query(selectQuery).connection(connection).stream().count();
        }
    }

    private void cleanUpTakeoverEntries() {
        // A failure is logged and not thrown, so a DR startup goes on even when the old takeover
        // row remains.
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("HADRProperties");
            deleteQuery.setCriteria(new Criteria(new Column("HADRProperties", "KEY"),
                    "DR_TAKEOVER", QueryConstants.EQUAL));
            DataAccess.delete(deleteQuery);
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while cleaning Takeover properties in DCDRProperties table.");
        }
    }

    public DRConfig getConfig() {
        return config;
    }

    /**
     * Runs on the dr_self_counter thread. With scheduleAtFixedRate, an exception thrown from run
     * cancels all later heartbeat updates.
     */
    private class HeartBeatUpdate extends TimerTask {

        @Override
        public void run() {
            DRUtil.updateHeartBeat();
        }
    }

    /**
     * Each constant carries the string that getStatus returns; ALIVE and DOWN are passed for this
     * node's DR entry at startup and stop.
     */
    public static enum NodeStatus {
        NODE_ALIVE("alive"),
        NODE_DOWN("down"),
        NODE_SERVING("serving");

        private final String status;

        private NodeStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Each constant carries the string that getStatus returns.
     */
    public static enum ReplStatus {
        REPL_NO_OP("none"),
        REPL_READY("ready"),
        REPL_IN_PROGRESS("progress");

        private final String status;

        private ReplStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
