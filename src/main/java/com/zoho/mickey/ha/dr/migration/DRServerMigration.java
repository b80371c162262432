/*
 * Pushes this server's home directory to disaster-recovery peer nodes that carry a pending
 * IS_MIGRATION_NEEDED=true flag in the HADRNodeProperties table. Control first goes to
 * proceedForMigration, which claims the flagged nodes by writing MIGRATION_INITIATOR rows. Then
 * migrateToDRServer reads each node's stored MIGRATION_PROPERTIES and calls pushChanges once per
 * peer IP. pushChanges builds exclude lists and mirrors files through internalPush, then either
 * deletes the node's migration rows or records IS_MIGRATION_FAILED and publishes a failure status.
 * The flow starts either from runStandAlone, which always ends the JVM, or from
 * checkAndMigrateToDR, which runs the migration on a background thread.
 */
package com.zoho.mickey.ha.dr.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlone;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRController;
import com.zoho.mickey.ha.dr.DRStatus;
import com.zoho.mickey.ha.dr.DRStatusCode;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

public class DRServerMigration implements StandAlone {

    private static final Logger LOGGER = Logger.getLogger(DRServerMigration.class.getName());
    /**
     * Absolute, normalized server home with a trailing separator, so getList can append relative
     * exclude entries to it directly.
     */
    protected static String server_home = Paths.get(AppResources.SERVER_HOME	).toAbsolutePath().normalize() + File.separator;
    /**
     * Used only by runStandAlone, which initializes it after persistence is up;
     * checkAndMigrateToDR works from the config passed to it instead.
     */
    DRConfig drConfig = new DRConfig();

    /**
     * Overall outcome that migrateToDRServer derives from the per-server true/false results of
     * pushChanges.
     */
    private enum DRServerMigrationStatus{
        MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER("Migration successfully completed for all the specified DR servers."),
        MIGRATION_FAILED_FOR_ONE_OF_SERVER("Migration failed for one of the server."),
        MIGRATION_FAILED_FOR_BOTH_THE_SERVER("Migration failed for all the specified servers.");


        final String message;

        DRServerMigrationStatus(String message){
            this.message = message;
        }

        public String getMessage(){
            return this.message;
        }
    }

    @Override
    public void runStandAlone(String... args) throws Exception {

        try{
            this.initialize();
            drConfig.initialize();
            // The literal "STANDALONE" becomes the MIGRATION_INITIATOR value, so the claim
            // succeeds only if some initiator row holds exactly this string.
            if(!proceedForMigration("STANDALONE")){
                ConsoleOut.println("Migration are already initiated or no migration is required for DR servers.");
                LOGGER.log(Level.INFO, "Migration are already initiated or no migration is required for DR servers.");
                System.exit(0);
            }
            LOGGER.log(Level.INFO, "Migration for DR servers has been started via standalone bat script.");
            DRServerMigrationStatus drServerMigrationStatus= migrateToDRServer();
            ConsoleOut.println(drServerMigrationStatus.getMessage());
            LOGGER.log(Level.INFO, drServerMigrationStatus.getMessage());
            System.exit(0);
        }
        catch (Exception exception){
            ConsoleOut.println("Exception occurred while pushing files to DR servers.");
            LOGGER.log(Level.SEVERE, "Exception occurred while pushing files to DR servers.", exception);
            System.exit(1);
        }
    }

    /**
     * Runs one push per peer, one after another on the calling thread, and maps the mixed results
     * to a single status.
     */
    private static DRServerMigrationStatus migrateToDRServer() {

        DRServerMigrationStatus drServerMigrationStatus = DRServerMigrationStatus.MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER;

        // The subquery collects the NODE_IDs whose IS_MIGRATION_NEEDED row has the value "true";
        // the outer query uses it through an IN criterion.
        SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Column nodeIDColumn = new Column("HADRNodeProperties", "NODE_ID");
        innerQuery.addSelectColumn(nodeIDColumn);
        Criteria criteria1 = new Criteria(Column.getColumn("HADRNodeProperties", "KEY"),
                MigrationAttributes.IS_MIGRATION_NEEDED.name(), QueryConstants.EQUAL);

        Criteria criteria2 = new Criteria(Column.getColumn("HADRNodeProperties", "VALUE"),
                "true", QueryConstants.EQUAL);
        innerQuery.setCriteria(criteria1.and(criteria2));

        DerivedColumn column = new DerivedColumn("DerivedColAlias", innerQuery);

        // Joins to HADRNodes to turn each NODE_ID into a peer IP and picks that node's
        // MIGRATION_PROPERTIES row. A flagged node without such a row produces no record and is
        // not pushed.
        SelectQuery outerQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Column nodeIdCol = new Column("HADRNodes", "NODE_ID");
        Criteria joinCriteria = new Criteria(nodeIDColumn, nodeIdCol, QueryConstants.EQUAL);
        Join join = new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), joinCriteria, QueryConstants.INNER_JOIN);
        outerQuery.addJoin(join);
        outerQuery.addSelectColumn(new Column("HADRNodes", "IP"));
        outerQuery.addSelectColumn(new Column("HADRNodeProperties", "NODE_ID"));
        outerQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        Criteria criteria3 = new Criteria(Column.getColumn("HADRNodeProperties", "KEY"),
                MigrationAttributes.MIGRATION_PROPERTIES.name(), QueryConstants.EQUAL);
        Criteria criteria4 = new Criteria(Column.getColumn("HADRNodeProperties", "NODE_ID"),
                column, QueryConstants.IN);
        outerQuery.setCriteria(criteria3.and(criteria4));

        HashMap<String, Properties> serverVSProps;
        try(Stream<Record> recordStream = Records.query(outerQuery).stream()) {
            // Keyed by IP: if two records share an IP, the later one replaces the earlier one. A
            // VALUE that cannot be parsed makes stringToProperties throw a RuntimeException, which
            // ends the whole collection.
            serverVSProps = recordStream.collect(Collectors.toMap(
                    record -> record.getString("IP"),
                    record -> stringToProperties(record.getString("VALUE")),
                    (earlierProps, laterProps) -> laterProps,
                    HashMap::new
            ));
        }

        List<Boolean> result = new ArrayList<>();
        serverVSProps.forEach((serverIP, props)->{
            result.add(pushChanges(serverIP, props));
        });

        // Any true plus any false gives FAILED_FOR_ONE_OF_SERVER; for example [true, false, false]
        // also maps there. All true gives SUCCESS. No true, including an empty map, gives
        // FAILED_FOR_BOTH_THE_SERVER.
        if(result.contains(true)){
            if(result.contains(false)) drServerMigrationStatus = DRServerMigrationStatus.MIGRATION_FAILED_FOR_ONE_OF_SERVER ;
            else drServerMigrationStatus = DRServerMigrationStatus.MIGRATION_SUCCESSFULLY_COMPLETED_FOR_ALL_SERVER;
        }
        else
            drServerMigrationStatus = DRServerMigrationStatus.MIGRATION_FAILED_FOR_BOTH_THE_SERVER;

        return drServerMigrationStatus;
    }

    /**
     * Returns true unless an exception escapes before or during the file push. A failure in the
     * later DB cleanup is only logged and still counts as success.
     */
    private static boolean pushChanges(String serverIP, Properties mirrorProps) {

        boolean isMigrationFailed = false;
        try {
            ConsoleOut.println("Push task started for server :: " + serverIP);
            // Falls back to DRController when DRUtil has no details. If both return null,
            // installationDir() throws a NullPointerException, which the outer catch records as a
            // failed migration.
            NodeDetails nodeDetails = DRUtil.getNodeDetails(serverIP);
            if (nodeDetails == null) {
                nodeDetails = DRController.getNodeDetails(serverIP);
            }

            String remoteInstallationDir = nodeDetails.installationDir();

            FileSyncConfig fileSyncConfig = DRReplication.getFileSyncConfig(serverIP, nodeDetails);

            // Each property is a comma-separated list. Missing keys default to "", which getList
            // turns into no entries.
            String toExclude = mirrorProps.getProperty("toExclude", "");
            String toExcludeFiles = mirrorProps.getProperty("toExcludeFiles", "");
            String toExcludeInPeer = mirrorProps.getProperty("toExcludeInPeer", "");
            String toExcludeFilesInPeer = mirrorProps.getProperty("toExcludeFilesInPeer", "");

            // On Windows the peer's installation directory is addressed through its UNC path
            String peerServerHome = OSUtil.isWindows() ? "\\\\" + serverIP + File.separator + remoteInstallationDir + File.separator : "";

            List<String> filesWithPattern= new ArrayList<>(0);
            // Entries containing "*" are moved into filesWithPattern and added without the
            // server_home prefix. Plain entries become absolute local paths. For example,
            // "logs/a.txt,*.tmp" yields server_home+"logs/a.txt" followed by "*.tmp".
            toExcludeFiles = categorizeFiles(toExcludeFiles,filesWithPattern);
            List<String> excludeFileList =
                getList(server_home,  toExcludeFiles,"");

            excludeFileList.addAll(filesWithPattern);
            excludeFileList.addAll(getList(peerServerHome, toExcludeFilesInPeer,""));

            List<String> foldersWithPattern= new ArrayList<>(0);
            toExclude = categorizeFiles(toExclude, foldersWithPattern);
            List<String> excludeFolderList =
                getList(server_home,  toExclude,"");
            excludeFolderList.addAll(foldersWithPattern);
            excludeFolderList.addAll(getList(peerServerHome,  toExcludeInPeer,""));

            // An empty name makes this single entry stand for the source root itself, so both
            // exclude lists apply to the whole server home.
            SyncDirectory serverHomeDir = SyncDirectory.builder()
                .name("")
                .excludeDirList(excludeFolderList.toArray(new String[0]))
                .excludeFileList(excludeFileList.toArray(new String[0]))
                .build();

            SyncEntities syncEntities = new SyncEntities();
            syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);

            // Throws when the sync reports any failure, so the cleanup below runs only after a
            // successful push.
            internalPush(fileSyncConfig, remoteInstallationDir, syncEntities);

           try{
               // Removes the needed, properties and initiator keys for this node, so later claims
               // no longer pick it up. The nested catch keeps a cleanup failure from marking the
               // push as failed.
               Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"),
                       new String[]{MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name(), MigrationAttributes.MIGRATION_INITIATOR.name()},
                       QueryConstants.IN);
               Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), DRUtil.getNodeID(serverIP), QueryConstants.EQUAL);
               DataAccess.delete("HADRNodeProperties", criteria.and(criteria1));
           }catch (Exception exception){
               LOGGER.log(Level.WARNING, "Exception occurred while deleting migration entries in DB.", exception);
           }

        } catch (Exception exception) {
            isMigrationFailed = true;
            String message = "Exception occurred while pushing files to " + serverIP + " server.";
            ConsoleOut.println("Push task failed for server :: " + serverIP);
            LOGGER.log(Level.SEVERE, message, exception);
        }
        finally {

            // On failure the node keeps IS_MIGRATION_NEEDED, gains or overwrites
            // IS_MIGRATION_FAILED=true, and loses its MIGRATION_INITIATOR row, so a later
            // proceedForMigration can claim it again. That later claim also clears the failed
            // flag.
            if(isMigrationFailed){
                try {
                    long nodeID = DRUtil.getNodeID(serverIP);
                    InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
                    Row row = new Row("HADRNodeProperties");
                    row.set("NODE_ID", nodeID);
                    row.set("KEY", MigrationAttributes.IS_MIGRATION_FAILED.name());

                    row.set("VALUE", "true");

                    insertQuery.addRow(row);
                    DataAccess.add(insertQuery);

                    DeleteQuery deleteQuery = new DeleteQueryImpl("HADRNodeProperties");
                    Criteria deleteCriteria1 = new Criteria(new Column("HADRNodeProperties", "KEY"),
                            MigrationAttributes.MIGRATION_INITIATOR.name(), QueryConstants.EQUAL);
                    Criteria deleteCriteria2 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, QueryConstants.EQUAL);
                    deleteQuery.setCriteria(deleteCriteria1.and(deleteCriteria2));
                    DataAccess.delete(deleteQuery);
                }catch (Exception exception){
                    LOGGER.log(Level.WARNING, "Exception occurred while setting failure status in DB.", exception);
                }
                // Runs in its own try, so the status is published even when the DB update above
                // failed.
                try {
                    DRStatus drStatus= new DRStatus(DRStatusCode.DR_MIGRATION_FAILED, serverIP, "Migration to DR servers ["+serverIP+"] failed.");
                    Messenger.publish("DisasterRecoveryTopic", drStatus);
                } catch (Exception exception){
                    LOGGER.log(Level.WARNING, "Exception occurred while publishing status.", exception);
                }
            }
        }

        return !isMigrationFailed;
    }

    /**
     * Mirrors the local canonical server home to the peer using the given sync configuration. It
     * returns normally only when the synchronizer reports no directory or file result entries; any
     * entry means failure.
     */
    public static void internalPush(FileSyncConfig fileSyncConfig, String remoteInstallationDir, SyncEntities syncEntities) throws Exception {
        String destination = remoteInstallationDir;
        // On Windows the destination keeps only what follows the first separator. For example,
        // "C:\App\Server" becomes "App\Server", and a value with no separator, such as "C:",
        // becomes "".
        if (OSUtil.isWindows()) {
            if (remoteInstallationDir.contains(File.separator)) {
                int index = remoteInstallationDir.indexOf(File.separator);
                destination = remoteInstallationDir.substring(index + 1);
            } else {
                destination = "";
            }
        }

        String source = Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath();

        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                .fileSyncConfig(fileSyncConfig)
                .sourcePath(source)
                .destinationPath(destination)
                .addEntities(syncEntities)
                .syncAction(SyncAction.PUSH)
                .build();

        FileSynchronizer defaultFileSynchronizer = new DefaultFileSynchronizer();
        Result result = defaultFileSynchronizer.sync(synchronizationBuilder);

        if (result.getDirResultMap().isEmpty() && result.getFileResultMap().isEmpty()) {
            ConsoleOut.println("Mirroring completed for server ::: " + fileSyncConfig.machineName());
            LOGGER.log(Level.INFO, "Mirroring completed for server ::: {0}.", fileSyncConfig.machineName());
        } else {
            // On failure the exit value is read from the directory result of the first mirror
            // directory. The code casts that result to SyncFailResult and throws it inside an
            // Exception, which pushChanges counts as a failed migration.
            int exitValue = ((SyncFailResult) result.getDirResultMap().get(syncEntities.getMirrorDir().get(0))).getExitValue();
            throw new Exception("Error in mirroring Files. ErrorCode :[ "+exitValue+" ]");
        }
    }


    /**
     * Claims the pending nodes under this server's IP and, if the claim holds, starts the
     * migration on a new thread named "MigrationToDRServers" and returns at once. Errors during
     * the claim are logged, not thrown.
     */
    public static void checkAndMigrateToDR(DRConfig config){
        try {
            if (!proceedForMigration(config.getIpaddr())) return;

            LOGGER.log(Level.INFO, "Migration for DR servers has been started by the current server.");
            Runnable runnable = () -> {
                try {
                    DRServerMigrationStatus drServerMigrationStatus = migrateToDRServer();
                    LOGGER.log(Level.INFO, drServerMigrationStatus.getMessage());
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while migrating files to DR servers.", exception);
                }
            };

            Thread thread = new Thread(runnable, "MigrationToDRServers");
            thread.start();
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while checking for DR server migration.", e);
        }
    }

    /**
     * Splits on commas and moves every entry containing "*" into filesWithPattern, returning the
     * rest joined by commas. The loop walks the original array while removeElement builds new
     * arrays, so each pattern, including a repeated one, is removed once per occurrence. Entries
     * are not trimmed: " *.log" is moved with its leading space. Input "" returns "".
     */
    public static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {

        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
                excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
            }
        }

        return String.join(",", excludedFiles);
    }


    /**
     * Splits on commas, skips blank entries, converts the other platform's separator to
     * File.separator, and wraps each entry with prefix and suffix. Trimming applies to the joined
     * string, not the entry alone. For example, prefix "/opt/s/" and prop "logs\\a, tmp" on Linux
     * give "/opt/s/logs/a" and "/opt/s/ tmp".
     */
    public static List<String> getList(String prefix, String prop, String suffix) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null.");
        }
        List<String> list = new ArrayList<>();
        String[] parts = (prop.split(","));
        // This is the separator being replaced, not the one used: "/" on Windows and "\"
        // elsewhere.
        String separator = OSUtil.isWindows() ?  "/" : "\\";
        for (String entry : parts) {
            if (entry.trim().length() > 0) {
                entry = entry.replace(separator,File.separator);
                list.add((prefix + entry + suffix).trim());
            }
        }
        return list;
    }

    /**
     * Brings up the database from server_home's conf directory and then initializes the
     * persistence layer. Records and DataAccess calls depend on this step having run first.
     */
    private void initialize() throws Exception {
        ConsoleOut.println("Loading configurations..");
        PersistenceInitializer.initializeDB(server_home + File.separator + "conf");
        PersistenceInitializer.initializeMickey(false);
        ConsoleOut.println("Configurations loaded in to system successfully.");
    }

    /**
     * Parses key=value lines with Properties.load. A null input fails when the StringReader is
     * built, and any such failure is rethrown as a RuntimeException.
     */
    private static Properties stringToProperties(String propertiesString){
        try {
            Properties properties = new Properties();
            properties.load(new StringReader(propertiesString));
            return properties;
        } catch (Exception exception){
            throw new RuntimeException("Exception occurred while converting string to properties object.", exception);
        }
    }

    /**
     * Claims the pending migration for ipaddr. With no IS_MIGRATION_NEEDED=true rows it writes
     * nothing and returns false. Otherwise it clears stale IS_MIGRATION_FAILED=true rows for those
     * nodes, inserts an initiator row per node, and then checks that an initiator row with this
     * ipaddr exists.
     */
    private static boolean proceedForMigration(String ipaddr) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        Criteria c1 = new Criteria(new Column("HADRNodeProperties", "KEY"),
                MigrationAttributes.IS_MIGRATION_NEEDED.name(), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("HADRNodeProperties", "VALUE"),
                "true", QueryConstants.EQUAL);
        selectQuery.setCriteria(c1.and(c2));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "NODE_ID"));
        Set<Long> nodeIDs ;
        try(Stream<Record> recordStream = Records.query(selectQuery).stream()){
            nodeIDs = recordStream.map(record -> record.getLong("NODE_ID"))
                    .collect(Collectors.toSet());
        }
        if(nodeIDs.isEmpty()) return false;
        else {

            DeleteQuery deleteQuery = new DeleteQueryImpl("HADRNodeProperties");
            Criteria deleteCriteria1 = new Criteria(new Column("HADRNodeProperties", "KEY"),
                    MigrationAttributes.IS_MIGRATION_FAILED.name(), QueryConstants.EQUAL);
            Criteria deleteCriteria2 = new Criteria(new Column("HADRNodeProperties", "VALUE"),
                    "true", QueryConstants.EQUAL);

            Criteria deleteCriteria3 = new Criteria(new Column("HADRNodeProperties", "NODE_ID"),
                    nodeIDs.toArray(), QueryConstants.IN);

            deleteQuery.setCriteria(deleteCriteria1.and(deleteCriteria2).and(deleteCriteria3));
            DataAccess.delete(deleteQuery);

            // With ON_DUPLICATE_PK_IGNORE, a row whose primary key already exists is skipped
            // rather than overwritten. An earlier initiator's value therefore stays, and the check
            // below fails unless some row still holds ipaddr.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 2, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
            for (long id : nodeIDs) {
                Row row = new Row("HADRNodeProperties");
                row.set("NODE_ID", id);
                row.set("KEY", MigrationAttributes.MIGRATION_INITIATOR.name());
                row.set("VALUE", ipaddr);
                insertQuery.addRow(row);
            }

            DataAccess.add(insertQuery);
            SelectQuery query = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
            query.addSelectColumn(new Column("HADRNodeProperties", "*"));
            Criteria criteria1 = new Criteria(new Column("HADRNodeProperties", "KEY"), MigrationAttributes.MIGRATION_INITIATOR.name(), QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(new Column("HADRNodeProperties", "VALUE"), ipaddr, QueryConstants.EQUAL);
            query.setCriteria(criteria1.and(criteria2));

            Record record;
            try(Stream<Record> recordStream = Records.query(query).stream()){
                record = recordStream.findFirst().orElse(null);
            }

            // True when any MIGRATION_INITIATOR row holds ipaddr, not only rows inserted by this
            // call.
            return record != null;
        }
    }

    /**
     * The StandAlone lifecycle hooks are left empty. runStandAlone performs its own database and
     * configuration setup through initialize and DRConfig.
     */
    @Override
    public void startDB() throws Exception {

    }

    @Override
    public void loadModule(String module) throws Exception {

    }

    @Override
    public void populateServerStatus() throws Exception {

    }

    @Override
    public void stopDB() throws Exception {

    }

    @Override
    public void startServer() throws Exception {

    }

    @Override
    public void postPopulation() throws Exception {

    }

    @Override
    public void prePopulation() throws Exception {

    }
}
