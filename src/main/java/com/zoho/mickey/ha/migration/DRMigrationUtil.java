/*
 * Stores, checks and removes per-node migration rows in the HADRNodeProperties table for the other
 * DR data-centre servers. Each node gets two rows, keyed IS_MIGRATION_NEEDED and
 * MIGRATION_PROPERTIES. The second row holds four exclusion settings serialised in Properties text
 * format. All three operations select rows by those two keys across every node. Callers in
 * DRMigration decide whether to add or delete based on isMigrationPropertiesExists.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.migration.MigrationAttributes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class DRMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(DRMigrationUtil.class.getName());

    /**
     * To add entry in DB to push the uploaded mirror patches to other DR servers
     */
    protected static void addMigrationEntryForDRServers(Properties properties)
    {
        try {
            DRConfig drConfig = new DRConfig();
            drConfig.initialize();
            // initialize must come before initializeNodeDetails, and the node details are needed
            // before getOtherDC can list the other data-centre servers.
            drConfig.initializeNodeDetails();

            Set<String> drServers = drConfig.getOtherDC();

            // A missing key becomes an empty string, so every node always receives all four keys.
            String toExclude = properties.getProperty("toExclude", "");
            String toExcludeFiles = properties.getProperty("toExcludeFiles", "");
            // The jre.lock entry is always prepended; for example, "a.jar" becomes
            // "jre.lock,a.jar", and an absent value becomes "jre.lock,".
            toExcludeFiles = "jre.lock,"+toExcludeFiles;
            String toExcludeInPeer = properties.getProperty("toExcludeInPeer", "");
            String toExcludeFilesInPeer = properties.getProperty("toExcludeFilesInPeer", "");

            // Updating properties
            Properties migrationProps = new Properties();
            migrationProps.put("toExclude", toExclude);
            migrationProps.put("toExcludeFiles", toExcludeFiles);
            migrationProps.put("toExcludeInPeer", toExcludeInPeer);
            migrationProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);

            // Fetched the existing record
            DataObject dataObject = new WritableDataObject();
            // One query loads the existing migration rows for all nodes, and each node's share is
            // then filtered in memory, which avoids one database round trip per server.
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new Object[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            DataObject existingDob = DataAccess.get("HADRNodeProperties", criteria);

            for (String server : drServers) {
                long nodeID = DRUtil.getNodeID(server);
                Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, QueryConstants.EQUAL);
                // nodeDataObject holds this node's existing rows for either key; an empty result
                // means the node has never been given migration entries.
                DataObject nodeDataObject = existingDob.getDataObject("HADRNodeProperties", criteria1);

                Row row = new Row("HADRNodeProperties");
                row.set("NODE_ID", nodeID);
                row.set("KEY", MigrationAttributes.IS_MIGRATION_NEEDED.name());
                row.set("VALUE", String.valueOf(true));

                Row row1 = new Row("HADRNodeProperties");
                row1.set("NODE_ID", nodeID);
                row1.set("KEY", MigrationAttributes.MIGRATION_PROPERTIES.name());
                // Every node receives the same exclusion settings, serialised again on each
                // iteration.
                row1.set("VALUE", propertiesToString(migrationProps));

                // If the node already has any migration row, both rows are written as updates;
                // otherwise both are inserted.
                if (nodeDataObject.isEmpty()) {
                    dataObject.addRow(row);
                    dataObject.addRow(row1);
                } else {
                    dataObject.updateRow(row);
                    dataObject.updateRow(row1);
                }
            }

            // All inserts and updates are committed in one update call; with no other DR servers,
            // the DataObject stays empty.
            DataAccess.update(dataObject);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while adding migration entry for DR servers.", exception);
        }
    }

    /**
     * To delete entry in DB which has details of mirror patches to other DR servers
     */
    protected static void deleteDRMigrationEntries()
    {
        try {
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            // This removes both keys for every node, not just the other DR servers.
            DataAccess.delete("HADRNodeProperties", criteria);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while deleting migration entry for DR servers.", exception);
        }
    }

    private static String propertiesToString(Properties properties) throws IOException
    {
        StringWriter writer = new StringWriter();
        // Properties.store writes a timestamp comment line before the escaped key=value entries,
        // so the stored text differs between runs even for the same settings.
        properties.store(writer, null);
        return writer.toString();
    }

    protected static boolean isMigrationPropertiesExists()
    {
        try {
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            DataObject dataObject = DataAccess.get("HADRNodeProperties", criteria);
            // A single row with either key on any node is enough to return true.
            return !dataObject.isEmpty();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while checking migration entry for DR servers.", exception);
        }
    }
}
