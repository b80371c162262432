/*
 * Static helpers that read and write the node tables used for failover between two data centers:
 * FOSNodeDetails (keyed by IP), HADRNodeDetails (keyed by node ID), HADRNodes (maps each IP to a
 * node ID and a data center) and HADRNodeProperties. A static initializer builds one shared
 * DRConfig and HttpHealthMonitor when the class loads, and nearly every method reads that config
 * for this node's IP, node ID, data center server sets and retry settings. Most lookups convert
 * between IP and node ID through HADRNodes (getNodeID, getNodeIP), so a node must be registered
 * there, for example by addDCNodeEntry, before its HADRNodeDetails row can be added or updated.
 * The heartbeat methods work as a pair: updateHeartBeat increments this node's COUNTER, and
 * isHeartBeatFailed polls a peer's COUNTER and reports it down after enough polls without an
 * increase.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.migration.MigrationAttributes;
import com.zoho.mickey.ha.dr.monitoring.HttpHealthMonitor;
import com.zoho.toolkit.commons.OSUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains utility methods that are used by DR feature.
 * 
 */
public class DRUtil {

    private static final Logger                       LOG                      = Logger.getLogger(DRUtil.class.getName());

    /**
     * Set once in the static block and never reassigned; getConfig returns this same instance, so
     * DC server entries added through addDCNodeEntry are visible to every caller.
     */
    private static DRConfig                           config;

    /**
     * Built after config because its initialize call takes the config; only
     * getHttpHealthMonitorInstance reads it.
     */
    private static HttpHealthMonitor                  httpHealthMonitor;

    /**
     * Plain HashMap keyed by IP with no synchronization in this class; a second addNodeDetails for
     * the same IP replaces the earlier entry.
     */
    private static Map<String, NodeDetails>           nodeDetailsMap           = new HashMap<>();
    static {
        // A RuntimeException thrown from a static initializer makes class initialization fail, so
        // a config error leaves DRUtil unusable for the rest of the JVM's life rather than failing
        // one call.
        try {
            config = new DRConfig();
            config.initialize();
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while initializing DCDR Config.", exception);
        }
        // Only IOException is wrapped here; any other exception from the monitor's setup
        // propagates unchanged and also fails class initialization.
        try {
            httpHealthMonitor = new HttpHealthMonitor();
            httpHealthMonitor.initialize(config);
        } catch (IOException e) {
            throw new RuntimeException("Exception occurred while initializing Http Config.", e);
        }
    }

    private static HttpHealthMonitor getHttpHealthMonitorInstance() {
        return httpHealthMonitor;
    }

    /**
     * Returns null when no details were registered for the IP.
     */
    public static NodeDetails getNodeDetails(String ipaddr) {
        return nodeDetailsMap.get(ipaddr);
    }

    protected static void addNodeDetails(String ipaddr, NodeDetails nodeDetails) {
        nodeDetailsMap.put(ipaddr, nodeDetails);
    }

    /**
     * This method is to determine if the current server is a DR server or DC server
     * <p>
     * This method checks FOSNodeDetails table for the current node and its partner. If an entry is found, the current server is a DC server. If not, DCDR table
     * `HADRNodeDetails` is checked for the current node and its partner. If an entry is present, the current server is a DR server. Otherwise, FOS table is checked for the
     * servers of the other data center. If an entry is found, the current server is a DR server.
     * 
     * @return <code>true</code> if the current server is a DR server, <code>false</code> otherwise.
     * @throws DataAccessException
     */
    public static boolean isDRServer() throws DataAccessException {
        // Both tables are loaded whole; the criteria below filter these in-memory rows through
        // getRows and issue no further queries.
        DataObject haDataObject = getHADetails();
        DataObject dcdrDataObject = getDCDRDetails();
        // Matches the current node or its partner from the same data center set, so either server
        // of the pair being present in FOSNodeDetails marks this side as DC.
        Criteria haCriteria = new Criteria(new Column("FOSNodeDetails", "IP"), new Object[] { config.getIpaddr(), getPartnerIP(config.getIpaddr()) }, QueryConstants.IN);
        // getPartnerNodeID yields -1 when the current node has no partner in its set, leaving only
        // the current node ID as a useful match.
        Criteria dcdrCriteria = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), new Object[] { config.getNodeID(), getPartnerNodeID(config.getNodeID()) }, QueryConstants.IN);
        // The FOSNodeDetails check comes first, so a node listed in both tables is treated as a DC
        // server.
        if (haDataObject.getRows("FOSNodeDetails", haCriteria).hasNext()) {
            return false;
        } else if (dcdrDataObject.getRows("HADRNodeDetails", dcdrCriteria).hasNext()) {
            return true;
        } else {
            // Fallback when this pair appears in neither table: if any server of the other data
            // center is in FOSNodeDetails, this side is the DR side.
            Set<String> ips = config.getOtherDC();
            Criteria haCriteria1 = new Criteria(new Column("FOSNodeDetails", "IP"), ips.toArray(), QueryConstants.IN);
            if (haDataObject.getRows("FOSNodeDetails", haCriteria1).hasNext()) {
                return true;
            }
        }
        return false;
    }

    private static DataObject getHADetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "*"));
        return DataAccess.get(selectQuery);
    }

    private static DataObject getDCDRDetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails"));
        selectQuery.addSelectColumn(new Column("HADRNodeDetails", "*"));
        return DataAccess.get(selectQuery);
    }

    /**
     * getNodeID throws for an IP missing from HADRNodes, and that is caught here along with any
     * database error, so false means either no matching row or a failed lookup.
     */
    public static boolean checkEntryInDCDR(String ipaddr) {
        try(Connection connection = RelationalAPI.getInstance().getConnection()) {
            SelectQuery selectQuery = QueryConstructor.get("HADRNodeDetails",
                    new Criteria(new Column("HADRNodeDetails", "NODE_ID"), getNodeID(ipaddr), QueryConstants.EQUAL), new String[] { "NODE_ID" });
            return Records.query(selectQuery).connection(connection).stream().findAny().isPresent();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Exchanges the two tables: each FOSNodeDetails row becomes an HADRNodeDetails row keyed by
     * the node ID of its IP, and each HADRNodeDetails row becomes a FOSNodeDetails row keyed by
     * the IP of its node ID. Counters restart at 0 on both sides; replication state is carried
     * into HADRNodeDetails but reset to REPL_NO_OP in FOSNodeDetails.
     */
    protected static void swapTableEntries() throws DataAccessException {

        // The reads, both deletes and the insert run in one new transaction with a timeout, so the
        // tables are swapped together or not at all.
        CodeBlock codeBlock = CodeBlock.newBlock().timeout(200).withNewTransaction();
        codeBlock.execute(() -> {
            // Both snapshots are read before the deletes below, so the new rows are built from the
            // old contents.
            DataObject fosDataObject = DataAccess.get("FOSNodeDetails", (Criteria) null);
            DataObject dcdrDataObject = DataAccess.get("HADRNodeDetails", (Criteria) null);
            WritableDataObject object = new WritableDataObject();
            Iterator fosRows = fosDataObject.getRows("FOSNodeDetails");
            while (fosRows.hasNext()) {
                Row fosRow = (Row) fosRows.next();
                Row dcdrRow = new Row("HADRNodeDetails");
                // getNodeID throws a RuntimeException for an IP not in HADRNodes, which aborts the
                // whole block.
                dcdrRow.set("NODE_ID", getNodeID((String) fosRow.get("IP")));
                dcdrRow.set("COUNTER", 0);
                dcdrRow.set("STATUS", fosRow.get("STATUS"));
                dcdrRow.set("REPLICATION_STATE", fosRow.get("REPLICATION_STATE"));
                dcdrRow.set("BUILD_NUMBER", fosRow.get("BUILD_NUMBER"));
                object.addRow(dcdrRow);
            }
            Iterator dcdrRows = dcdrDataObject.getRows("HADRNodeDetails");
            while (dcdrRows.hasNext()) {
                Row dcdrRow = (Row) dcdrRows.next();
                Row fosRow = new Row("FOSNodeDetails");
                fosRow.set("IP", getNodeIP(dcdrRow.getLong("NODE_ID")));
                fosRow.set("COUNTER", 0);
                fosRow.set("STATUS", dcdrRow.get("STATUS"));
                fosRow.set("REPLICATION_STATE", DisasterRecovery.ReplStatus.REPL_NO_OP.getStatus());
                fosRow.set("BUILD_NUMBER", dcdrRow.get("BUILD_NUMBER"));
                object.addRow(fosRow);
            }
            // Both tables are emptied before the combined object is added, so no old row survives
            // next to its swapped copy.
            DataAccess.delete(new DeleteQueryImpl("FOSNodeDetails"));
            DataAccess.delete(new DeleteQueryImpl("HADRNodeDetails"));
            DataAccess.add(object);
        });
    }

    /**
     * This method monitors the counter value of the remote server. Each time it is not incremented, a failure count is incremented and checked; each time it is
     * incremented, that count starts again. If that count reaches the configured poll failure retry count, the remote server is assumed to be down.
     * 
     * @param inDCTable <code>boolean</code> denoting whether the IP should be checked in DC table. ( passing <code>true</code> will check in DC table)
     * @param ip IP of the remote server
     * @param returnOnAlive flag to determine to return once the server is found alive.
     * 
     * @return <code>boolean</code> value denoting whether the server is down or alive. <code>true</code> will be returned if the server is down.
     * @throws InterruptedException
     */
    public static boolean isHeartBeatFailed(boolean inDCTable, String ip, boolean returnOnAlive) throws InterruptedException {
        // Starting at Long.MAX_VALUE means the first poll can never count as an increase, and
        // starting the count at -1 means that first poll only brings it to 0. With a retry count
        // of 3 and a peer whose counter never moves, the count goes -1, 0, 1, 2, 3, so the peer is
        // declared down after 4 polls and 4 sleeps of getTotalPollTime seconds each.
        long prevCounterValue = Long.MAX_VALUE;
        int consecutiveFailureCount = -1;
        while (consecutiveFailureCount < config.getPollFailureRetryCount()) {
            List<String> healthStatus;
            if (inDCTable) {
                healthStatus = getHealthStatus(ip);
            } else {
                healthStatus = getHealthStatusFromHADR(ip);
            }
            // A failed read counts as a poll without an increase.
            String lastSeenStatus = healthStatus == null ? "" : healthStatus.get(0);
            // Keeping the previous value on a failed read guarantees the comparison below cannot
            // see an increase.
            long curCounterValue = healthStatus == null ? prevCounterValue : Long.parseLong(healthStatus.get(1));
            // A missing row yields a null status from both health readers, and a "down" status, so
            // either ends the wait at once whatever the counter shows.
            if (lastSeenStatus == null || lastSeenStatus.equals("down")) {
                LOG.log(Level.INFO, "{0} server status became down or peer entry is missing.", ip);
                return true;
            }
            // Any increase resets the count to 0; with returnOnAlive false the loop keeps polling,
            // so the method returns only once the peer stops counting or reports down.
            if (curCounterValue > prevCounterValue) {
                LOG.log(Level.FINER, "{0} server count incremented. previous value : [ {1} ] current value : [ {2} ]",
                        new Object[] { ip, prevCounterValue, curCounterValue });
                consecutiveFailureCount = 0;
                if (returnOnAlive) {
                    return false;
                }
            } else {
                consecutiveFailureCount++;
                LOG.log(Level.SEVERE, "{0} server counter not incremented.. Retrying after {1} seconds.", new Object[] { ip, config.getTotalPollTime() });
            }
            // The current value becomes the baseline for the next poll, so each increase is
            // measured against the previous poll only.
            prevCounterValue = curCounterValue;
            Thread.sleep(config.getTotalPollTime() * 1000L);
        }
        if (consecutiveFailureCount >= config.getPollFailureRetryCount()) {
            // The logged duration is poll time times retry count, for example 10 seconds times 3
            // gives 30.
            LOG.log(Level.SEVERE, "{0} Counter has not been updated for more than {1} seconds, Hence peer is assumed to be down.",
                    new Object[] { ip, (config.getTotalPollTime() * config.getPollFailureRetryCount()) });
            return true;
        }
        return false;
    }

    /**
     * When HTTP polling is disabled this returns true, the same result as a failed health check.
     */
    protected static boolean isHttpPollFailed(String ipaddr) throws InterruptedException {
        return (config.isHttpPollEnabled())
                ? !getHttpHealthMonitorInstance().checkHealth(ipaddr)
                : true;
    }

    /**
     * If the IP is a DC1 value, returns the first other DC1 IP; otherwise it searches DC2 without
     * checking that the IP is there. For DC1 holding IPs A and B, passing A returns B. An empty
     * string is returned when the set holds no other IP.
     */
    protected static String getPartnerIP(String ipaddr) {
        if (config.getDc1Servers().containsValue(ipaddr)) {
            return config.getDc1Servers().values().stream().filter(ip -> !(ip.equals(ipaddr))).findFirst().orElse("");
        }
        return config.getDc2Servers().values().stream().filter(ip -> !(ip.equals(ipaddr))).findFirst().orElse("");
    }

    /**
     * Same search as getPartnerIP over node ID keys, returning -1 when no other ID exists in the
     * chosen set.
     */
    protected static Long getPartnerNodeID(long nodeID) {
        if (config.getDc1Servers().containsKey(nodeID)) {
            return config.getDc1Servers().keySet().stream().filter(id -> id != nodeID).findFirst().orElse(-1L);
        }
        return config.getDc2Servers().keySet().stream().filter(id -> id != nodeID).findFirst().orElse(-1L);
    }

    /**
     * Asserts that at most one node other than the current node is present in the DR System
     * 
     * @param dobj : DataObject containing the HADRNodeDetails entries
     * @throws DataAccessException
     */

    private static void assertEntryInDCDR(DataObject dobj) throws DataAccessException {
        int totalCount = 0;
        Iterator it = dobj.getRows("HADRNodeDetails");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // The current node's own row is excluded, so re-adding or updating this node does not
            // count toward the limit.
            if (row.getLong("NODE_ID").longValue() != config.getNodeID()) {
                ++totalCount;
            }
        }
        LOG.log(Level.FINER, "Number of nodes present in DR system :{0}", new Object[] { totalCount });
        if (totalCount > 1) {
            throw new IllegalStateException("Two nodes are already present in the DR system.");
        }
    }

    /**
     * Returns a two-element list of STATUS then COUNTER as strings, found by joining HADRNodes so
     * the peer can be looked up by IP. A missing row gives null and "-1"; any exception gives
     * null, which isHeartBeatFailed treats as a poll without an increase.
     */
    private static List<String> getHealthStatusFromHADR(String ipaddr) {
        try {
            List<String> status = new ArrayList<>();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails"));
            selectQuery.addSelectColumn(new Column("HADRNodeDetails", "*"));
            Column nodeIDColumn1 = new Column("HADRNodeDetails", "NODE_ID");
            Column nodeIDColumn2 = new Column("HADRNodes", "NODE_ID");
            Criteria joinCriteria = new Criteria(nodeIDColumn1, nodeIDColumn2, QueryConstants.EQUAL);
            Join join = new Join("HADRNodeDetails", "HADRNodes", joinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(join);

            Criteria c = new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL);
            selectQuery.setCriteria(c);

            DataObject d = DataAccess.get(selectQuery);

            // The null status makes isHeartBeatFailed report the peer down immediately.
            if (d.isEmpty()) {
                status.add(null);
                status.add("-1");
            } else {
                // A null STATUS or COUNTER value makes toString throw, which the catch below turns
                // into a null result.
                status.add(d.getRow("HADRNodeDetails").get("STATUS").toString());
                status.add(d.getRow("HADRNodeDetails").get("COUNTER").toString());
            }
            return status;
        } catch (Exception exp) {
            LOG.log(Level.SEVERE, "Exception occurred while getting health status from HADRNODEDETAILS.", exp);
            return null;
        }
    }

    /**
     * Same two-element contract as getHealthStatusFromHADR, but FOSNodeDetails is keyed by IP, so
     * no join is needed.
     */
    protected static List<String> getHealthStatus(String ipaddr) {
        try {
            List<String> status = new ArrayList<>();
            Criteria c = new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL);
            DataObject d = DataAccess.get("FOSNodeDetails", c);

            if (d.isEmpty()) {
                status.add(null);
                status.add("-1");
            } else {
                status.add(d.getRow("FOSNodeDetails").get("STATUS").toString());
                status.add(d.getRow("FOSNodeDetails").get("COUNTER").toString());
            }
            return status;
        } catch (Exception exp) {
            LOG.log(Level.SEVERE, "Exception occurred while getting health status from FOSNODEDETAILS.", exp);
            return null;
        }
    }

    /**
     * 
     * Creates an entry for the node with {@code drStatus}, with counter 0. If the node already has an entry, only its status is updated. Throws an exception if two other
     * nodes are already present in the DR system.
     * 
     * @param ipaddr : ipaddr of the node that needs to be added
     * @param drStatus : status of {@code ipaddr} node
     * @throws DataAccessException
     */
    protected static void addDREntry(String ipaddr, DisasterRecovery.NodeStatus drStatus) throws DataAccessException {
        // The whole table is loaded so the assertion can count peers and the same DataObject can
        // receive either the new row or the changed one.
        DataObject dobj = DataAccess.get("HADRNodeDetails", (Criteria) null);
        assertEntryInDCDR(dobj);
        // Throws a RuntimeException if the IP is not registered in HADRNodes.
        long nodeID = getNodeID(ipaddr);
        Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), nodeID, QueryConstants.EQUAL);
        Row entry = dobj.getRow("HADRNodeDetails", c);
        if (entry == null) {
            LOG.log(Level.FINER, "Adding entry for IP [ {0} ]", new Object[] { ipaddr });
            Row r = new Row("HADRNodeDetails");
            r.set("NODE_ID", nodeID);
            r.set("COUNTER", 0);
            r.set("STATUS", drStatus.getStatus());
            // A new row starts with counter 0, no replication operation and this server's current
            // build number, whichever node it is added for.
            r.set("REPLICATION_STATE", DisasterRecovery.ReplStatus.REPL_NO_OP.getStatus());
            r.set("BUILD_NUMBER", config.getVersionHandler().getCurrentBuildNumber());
            dobj.addRow(r);
        } else {
            LOG.log(Level.FINER, "Updating entry for IP [ {0} ]", new Object[] { ipaddr });
            entry.set(3, drStatus.getStatus());
            dobj.updateRow(entry);
        }
        // One update call writes the DataObject whether a row was added or changed.
        DataAccess.update(dobj);
    }

    /**
     * updates entry corresponding to ipaddr with drStatus.
     * 
     * @param ipaddr
     * @param drStatus
     * @throws DataAccessException
     */
    protected static void updateDREntry(String ipaddr, DisasterRecovery.NodeStatus drStatus) throws DataAccessException {
        // No existence check: getNodeID throws for an unregistered IP, and a node ID with no
        // HADRNodeDetails row leaves the update matching nothing.
        UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
        Criteria c1 = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), getNodeID(ipaddr), QueryConstants.EQUAL);
        query.setCriteria(c1);
        query.setUpdateColumn("STATUS", drStatus.getStatus());
        LOG.log(Level.FINER, "updating status for ip :[ {0} ] status:[ {1} ]", new Object[] { ipaddr, drStatus.getStatus() });
        DataAccess.update(query);
    }

    /**
     * Updates heart beat for the entry of the current node by incrementing its counter, retrying on database failures.
     * 
     */
    protected static void updateHeartBeat() {
        // Each DataAccessException counts as one attempt; with a retry count of 3, attempts one
        // and two fail and sleep getDbRetryInterval seconds, and the third failure returns without
        // sleeping, so the counter may go unchanged for that beat.
        int retryCount = 0;
        while (true) {
            try {
                DataObject dobj = DataAccess.get("HADRNodeDetails", (Criteria) null);
                Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), config.getNodeID(), QueryConstants.EQUAL);
                Row row = dobj.getRow("HADRNodeDetails", c);
                // A missing row returns at once without retrying, since rereading would find the
                // same table.
                if (row == null) {
                    LOG.log(Level.SEVERE, "Unable to update for ip {0}", config.getIpaddr());
                    return;
                }
                // This increment is the value a peer's isHeartBeatFailed compares between polls.
                long val = (Long) row.get("COUNTER");
                LOG.log(Level.FINEST, "Updating heart beat. Value : [ {0} ]", new Object[] { val });
                row.set("COUNTER", val + 1L);
                dobj.updateRow(row);
                DataAccess.update(dobj);
                return;
            } catch (DataAccessException ex) {
                retryCount++;
                if (retryCount >= config.getDbFailureRetryCount()) {
                    LOG.log(Level.WARNING, "Updating counter in table HADRNodeDetails failed after retryng " + config.getDbFailureRetryCount() + " times.", ex);
                    return;
                }
                LOG.log(Level.SEVERE, "Updating counter in FOS table failed, retrying after {0} seconds.", new Object[] { config.getDbRetryInterval() });
                try {
                    Thread.sleep(config.getDbRetryInterval() * 1000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Selects FOSNodeDetails rows whose BUILD_NUMBER equals the table's maximum from a subquery
     * and returns the first one's number, or -1 when the table has no rows.
     */
    protected static long getMaxBuildNumber() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        sq.addSelectColumn(new Column("FOSNodeDetails", "*"));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        Column col = new Column("FOSNodeDetails", "BUILD_NUMBER").maximum();
        subQuery.addSelectColumn(col);
        DerivedColumn column = new DerivedColumn("BUILD_NUMBER", subQuery);
        Criteria c = new Criteria(new Column("FOSNodeDetails", "BUILD_NUMBER"), column, QueryConstants.EQUAL);
        sq.setCriteria(c);
        Row row = DataAccess.get(sq).getFirstRow("FOSNodeDetails");
        if (row == null) {
            return -1;
        } else {
            return row.getLong("BUILD_NUMBER");
        }
    }

    /**
     * Changes only the current node's HADRNodeDetails row, matched by its node ID from config.
     */
    protected static void updateBuildNumber(long number) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("HADRNodeDetails");
        Criteria c = new Criteria(new Column("HADRNodeDetails", "NODE_ID"), config.getNodeID(), QueryConstants.EQUAL);
        query.setCriteria(c);
        query.setUpdateColumn("BUILD_NUMBER", number);
        LOG.log(Level.FINER, "Update status for ip:[ {0} ] build_number: [ {1} ]", new Object[] { config.getIpaddr(), number });
        DataAccess.update(query);
    }

    /**
     * Checks whether the HADRNodeProperties table has node attribute entries for the given IP.
     * 
     * @return <code>true</code> if entries are present. false otherwise.
     */
    public static boolean isNodePropertiesExists(String ipaddr) {
        // Joins HADRNodes to filter by IP and returns true if any one of the five listed keys
        // exists for that IP, not only when all are present.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Column column = new Column("HADRNodes", "IP");
        selectQuery.addSelectColumn(column);

        Criteria joinCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), new Column("HADRNodes", "NODE_ID"), QueryConstants.EQUAL);
        Join join = new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), joinCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(join);

        Criteria criteria1 = new Criteria(column, ipaddr, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(new Column("HADRNodeProperties", "KEY"),
                new String[] { NodeAttributes.USE_CREDENTIALS.name(), NodeAttributes.INSTALLATION_DIR.name(), NodeAttributes.SHARE_NAME.name(),
                        NodeAttributes.USERNAME.name(), NodeAttributes.PASSWORD.name() },
                QueryConstants.IN);

        selectQuery.setCriteria(criteria1.and(criteria2));

        return Records.query(selectQuery).stream().findAny().isPresent();
    }

    /**
     * Reads the migration entries of the current node and throws a {@link DRException} describing the migration status.
     * 
     * @throws DataAccessException
     * @throws DRException
     */
    protected static void checkMigrationStatus() throws DataAccessException, DRException {

        // Always ends by throwing; the error code carries the result. Checks run in order: no
        // entries, failed flag true, initiator present, else pending. For example,
        // IS_MIGRATION_FAILED set to "false" plus a MIGRATION_INITIATOR row gives
        // DR_MIGRATION_IN_PROGRESS.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "*"));

        Column key = new Column("HADRNodeProperties", "KEY");
        Criteria criteria = new Criteria(key, new Object[] { MigrationAttributes.IS_MIGRATION_FAILED.name(), MigrationAttributes.IS_MIGRATION_NEEDED.name(),
                MigrationAttributes.MIGRATION_PROPERTIES.name(), MigrationAttributes.MIGRATION_INITIATOR.name() }, QueryConstants.IN);
        // Restricted to the current node's ID, so another node's migration entries never affect
        // this result.
        selectQuery.setCriteria(criteria.and(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), config.getNodeID(), QueryConstants.EQUAL)));

        DataObject dataObject = DataAccess.get(selectQuery);

        if (dataObject.isEmpty()) {
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR, "Invalid scenario. No migration entries found in the DB.");
        }

        Row migrationFailedRow = dataObject.getRow("HADRNodeProperties", new Criteria(key, MigrationAttributes.IS_MIGRATION_FAILED.name(), QueryConstants.EQUAL));
        // Boolean.parseBoolean is true only for "true" ignoring case, so a missing, null or other
        // value does not count as failed.
        if (migrationFailedRow != null && Boolean.parseBoolean((String) migrationFailedRow.get("VALUE"))) {
            throw new DRException(DRErrorCode.DR_MIGRATION_FAILED, "Migration for DR server failed. Kindly execute pushToDr.bat script for DR migration.");
        }

        Row migrationInitiator = dataObject.getRow("HADRNodeProperties", new Criteria(key, MigrationAttributes.MIGRATION_INITIATOR.name(), QueryConstants.EQUAL));
        if (migrationInitiator != null) {
            throw new DRException(DRErrorCode.DR_MIGRATION_IN_PROGRESS, "DR migration is in process by DC server ::: " + migrationInitiator.get("VALUE"));
        }

        throw new DRException(DRErrorCode.DR_MIGRATION_PENDING,
                "Migration entries are present in DB, but no initiator has been assigned. Start DC servers to assign them DR migration.");
    }

    /**
     * Returns the first NODE_ID for the IP. Both a missing entry and a database error reach
     * callers as an unchecked RuntimeException, so methods such as addDREntry and swapTableEntries
     * fail on an unregistered IP.
     */
    public static long getNodeID(String ipaddr) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
            selectQuery.addSelectColumn(new Column("HADRNodes", "NODE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
                if (record == null) {
                    throw new IllegalArgumentException("No entries found for the given IP address in DCNodes table.");
                }
                return record.getLong("NODE_ID");
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while getting node ID from DB.", exception);
        }
    }

    /**
     * Returns the IP address of the node with given node ID.
     * 
     * @param id
     * @return
     */
    private static String getNodeIP(long id) {
        // Reverse of getNodeID: the first IP for the node ID, with a missing entry or database
        // error thrown as a RuntimeException.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
            selectQuery.addSelectColumn(new Column("HADRNodes", "IP"));
            selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "NODE_ID"), id, QueryConstants.EQUAL));

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
                if (record == null) {
                    throw new IllegalArgumentException("No Entries found for the given Node ID in DCNodes table");
                }
                return record.getString("IP");
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while getting IP address from DB.", exception);
        }
    }

    /**
     * Checks only the in-memory config sets, not the table: a duplicate IP is rejected, and a size
     * above 1 means the set already holds two, so each data center holds at most two servers.
     */
    protected static void validateDCEntry(String ipaddr, boolean isDC1) {
        if (isDC1) {
            if (config.getDc1Servers().containsValue(ipaddr)) {
                throw new IllegalStateException("Specified IP address is already present in DC1 set.");
            }
            if (config.getDc1Servers().size() > 1) {
                throw new IllegalStateException("Already two nodes are present in DC1 set.");
            }
        } else {
            if (config.getDc2Servers().containsValue(ipaddr)) {
                throw new IllegalStateException("Specified IP address is already present in DC2 set.");
            }
            if (config.getDc2Servers().size() > 1) {
                throw new IllegalStateException("Already two nodes are present in DC2 set.");
            }
        }
    }

    /**
     * Checks if the current node is configured in the DC servers.
     * 
     * @return <code>true</code> if the node is configured in DC. <code>false</code> otherwise.
     * @throws SQLException
     */
    protected static boolean isCurrentNodeConfiguredInDC(String ipaddr) throws SQLException {
        // Matches any HADRNodes row with this IP whatever its DC column holds, so a virtual IP row
        // added by addPublicIP also counts.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("HADRNodes", "IP"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return Records.query(selectQuery).connection(connection).stream().findFirst().isPresent();
        }
    }

    /**
     * Checks if the current node is configured in the FOS table.
     * 
     * @return <code>true</code> if the node is configured in FOS. <code>false</code> otherwise.
     * @throws SQLException
     */
    protected static boolean isCurrentNodeConfiguredInFOS(String ipaddr) throws SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.setCriteria(new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "IP"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return Records.query(selectQuery).connection(connection).stream().findFirst().isPresent();
        }
    }

    /**
     * Validates against config first, then inserts the HADRNodes row ignoring a duplicate key,
     * reads back the NODE_ID stored for the IP and records it in the chosen config set. If no row
     * is read back the config is left unchanged without an error.
     */
    protected static void addDCNodeEntry(String ipaddr, boolean isDC1) throws IOException, DataAccessException, SQLException {
        validateDCEntry(ipaddr, isDC1);
        InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodes", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
        Row row = new Row("HADRNodes");
        row.set("IP", ipaddr);
        row.set("DC", isDC1 ? DRConfig.DataCenterIdentifier.DC1.name() : DRConfig.DataCenterIdentifier.DC2.name());
        insertQuery.addRow(row);
        DataAccess.add(insertQuery);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
        selectQuery.addSelectColumn(new Column("HADRNodes", "NODE_ID"));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            Record record = Records.query(selectQuery).connection(connection).stream().findFirst().orElse(null);
            if (record != null) {
                if (isDC1) {
                    config.addServerInDC1(record.getLong("NODE_ID"), ipaddr);
                } else {
                    config.addServerInDC2(record.getLong("NODE_ID"), ipaddr);
                }
            }
        }
    }

    /**
     * The property file is reread on each call. A virtual IP row is inserted only when none exists
     * yet for this data center's virtual marker, so an existing row is never replaced even if
     * publicIP.ipaddr changes.
     */
    protected static void addPublicIP(boolean isDC1) throws IOException, DataAccessException {
        Properties props = FileUtils.readPropertyFile(config.getConfFile());
        String dcVirtualIPValue = isDC1 ? DRConfig.DataCenterIdentifier.DC1_VIRTUAL.name() : DRConfig.DataCenterIdentifier.DC2_VIRTUAL.name();
        DataObject dataObject = DataAccess.get("HADRNodes", new Criteria(new Column("HADRNodes", "DC"), dcVirtualIPValue, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodes", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
            String virtualIP = props.getProperty("publicIP.ipaddr");
            Row virtualIPRow = new Row("HADRNodes");
            virtualIPRow.set("IP", virtualIP);
            virtualIPRow.set("DC", dcVirtualIPValue);
            insertQuery.addRow(virtualIPRow);
            DataAccess.add(insertQuery);
        }
    }

    /**
     * On Windows returns the text before the first separator, so "Share\Product\bin" gives
     * "Share", or the whole string when it has no separator; on other systems returns null without
     * reading the argument.
     */
    public static String getShareName(String remoteInstallationDir) {
        if (OSUtil.isWindows()) {
            if (remoteInstallationDir.contains(File.separator)) {
                int index = remoteInstallationDir.indexOf(File.separator);
                return remoteInstallationDir.substring(0, index);
            } else {
                return remoteInstallationDir;
            }
        }
        return null;
    }

    /**
     * Splits on commas, trims each part and drops blank ones, so " a, ,b ," gives [a, b].
     */
    protected static List<String> getList(String prop) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null");
        }
        List<String> list = new ArrayList<String>();

        String[] parts = prop.split(",");
        for (String entry : parts) {
            if (!entry.trim().isEmpty()) {
                list.add(entry.trim());
            }
        }
        return list;
    }

    /**
     * Returns the shared instance, so changes made through it affect every method here.
     */
    public static DRConfig getConfig() {
        return config;
    }
}
