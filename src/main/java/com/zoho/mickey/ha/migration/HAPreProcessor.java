/*
 * Provides the update tool's install and revert hooks for a node in an HA or database-HA setup.
 * install starts the database and finishes pending file replication on a node that was not the
 * last one serving. It also saves the FOSNodeDetails and HAProperties rows to HATables.json when
 * the package brings conf/HA/ha-dd.xml and the server home has none. revert reloads that JSON and,
 * when a pushChanges.txt marker exists in the patch folder, mirrors the server home to the peer
 * with robocopy on Windows or rsync elsewhere, then resets both nodes' build numbers. Each hook
 * records whether it started the database and stops it in its finally block, returning 1 on
 * success or skip and 9 on any exception.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.json.Json2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * This PrePostProcessInterface dumps the HA tables (FOSNodeDetails, HAProperties)
 * to a JSON file before the PPM is applied when the PPM brings conf/HA/ha-dd.xml,
 * and reloads them from that file on revert.
 */

public class HAPreProcessor implements PrePostProcessInterface {

    private static final Logger OUT = Logger.getLogger(HAPreProcessor.class.getName());
    /**
     * Key file passed to rsync when talking to the peer. It is resolved once at class load from
     * server.home, falling back to the working directory when that property is unset.
     */
    private static final Path PEM_FILE_PATH=Paths.get(System.getProperty("server.home", "."),"conf","ha","auth.pem");

    /**
     * When HA/DataBaseHA is enabled, the DB is started, pending file replication is completed
     * and the HA tables are dumped to HATables.json if the PPM contains the HA data dictionary.
     */
    @Override
    public int install(Properties props) {
        OUT.info("Entering HAPreProcessor");
        int returnValue = 0;
        boolean isDBStarted = false;
        try {
            // Runs before the HA check, so even a skipped install has initialized the update
            // utility; no database has been started at that point.
            UpdateManagerUtil.init(props);
            // Returning 1 treats a non-HA system as a successful skip; isDBStarted is still false,
            // so finally does not try to stop a database that was never started.
            if (!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()) {
                OUT.info("HA/DataBaseHA is not enabled in the current system. Hence skipping the handling");
                return 1;
            }
            OUT.info("Initializing mickey");
            UpdateManagerUtil.initializeForInstall(props);
            OUT.info("Initializing mickey Completed");
            // Set only after initializeForInstall returns, so finally stops the database on every
            // later path, including failures in replication or in the JSON dump; if initialization
            // itself throws, nothing is stopped.
            isDBStarted = true;
            HAImpl ha = new HAImpl();
            ha.initialize();
            // Pending replication is finished only when replication is configured and this node
            // was not the last serving node. The handler class is named in the HA config and
            // loaded by reflection, so a wrong class name fails here and install returns 9.
            if (ha.getHAConfig().replicationEnabled() && !ha.isLastServingNode()) {
                OUT.log(Level.INFO, "completing pending replication process begin");
                FileReplicationHandler replHandler = (FileReplicationHandler)Class.forName(ha.getHAConfig().ReplicationHandler()).newInstance();
                replHandler.initialize(ha.getHAConfig(),ha.getHAConfig().replConf());
                replHandler.completePendingReplication();
                // Runs only after pending replication completes; it updates the serving time
                // recorded for this node's address.
                DBUtil.updateServingTime(ha.getHAConfig().ipaddr());
            }
            else {
                OUT.log(Level.INFO, "Complete pending replication skipped");
            }
            // Loads the package's file list, which the isExistInPPM checks below rely on.
            HAMigrationUtil.loadPPMFileList(props);
            String haDD = "conf/HA/ha-dd.xml";
            File haDDLocalFile = Paths.get(AppResources.SERVER_HOME, "conf","HA", "ha-dd.xml").toFile();
            // The dump is taken only when the package brings ha-dd.xml while the local server home
            // has none; revert tests the same local file before reloading.
            if(HAMigrationUtil.isExistInPPM(haDD) && !haDDLocalFile.exists()) {
                // Written under the server directory, which is the same location revert reads it
                // from.
                File jsonFile = Paths.get(UpdateManagerUtil.getServerDir(), "HATables.json").toFile();
                DataObject dataObject = new WritableDataObject();
                // Null criteria read every row of each table, and both tables are combined into
                // one writable data object before conversion.
                dataObject.append(DataAccess.get("FOSNodeDetails", (Criteria) null));
                dataObject.append(DataAccess.get("HAProperties", (Criteria) null));
                Do2JsonConverter.transform(dataObject, jsonFile.getPath());
            }
            // A failure anywhere in the try sets 9 instead, and a failure to stop the database
            // overrides either value with 9.
            returnValue = 1;
        } catch (Exception exp) {
            OUT.log(Level.SEVERE, "Exception occurred in HAPreprocessor install", exp);
            returnValue = 9;
        } finally {
            try {
                if (isDBStarted) {
                    PersistenceInitializer.stopDB();
                }
            } catch (Exception exp) {
                OUT.log(Level.SEVERE, "Exception occurred while stopping DB.", exp);
                returnValue = 9;
            }
        }
        OUT.info("Returing from HAPreProcessor");
        return returnValue;
    }

    /**
     * Returns repl.sharename when it is non-empty. Otherwise it takes the part of
     * repl.remoteinstallationDir before its first backslash, so "share\app\server" gives "share".
     * If there is no backslash, indexOf yields -1 and substring throws.
     */
    protected String getShareName(Properties replProperties){
        String shareName = replProperties.getProperty("repl.sharename");
        if(StringUtils.isNotEmpty(shareName)){
            return shareName;
        }
        String remoteInstallationDir = replProperties.getProperty("repl.remoteinstallationDir");
        return remoteInstallationDir.substring(0, remoteInstallationDir.indexOf("\\"));
    }

    /**
     * Same as the six-argument form with useCredentials set to false.
     */
    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password) throws Exception {
        copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, sharename, password, false);
    }

    /**
     * Picks .bat or .sh by platform and handles the restore and archive-cleanup scripts
     * independently. Each is replaced only if the package lists it under tools/ha/bin and the file
     * is present there in the server directory.
     */
    protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean useCredentials) throws Exception {
        String restoreFile = "ha_restore." +(UpdateManagerUtil.isWindows()? "bat" : "sh");
        String cleanUpFile = "ha_archive_cleanup." +(UpdateManagerUtil.isWindows() ? "bat" : "sh");
        Path binPath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin");

        if(HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile)){
            if(Files.exists(Paths.get(binPath.toString(), restoreFile))) {
                replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials);
            }
        }

        if(HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile)){
            if(Files.exists(Paths.get(binPath.toString(), cleanUpFile))) {
                replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials);
            }
        }
    }

    private void replaceFiles(String fileToBeReplaced, String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean useCredentials) throws Exception {
        OUT.log(Level.INFO, "file {0} is modified. Hence replacing it in data directory", fileToBeReplaced);
        Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", fileToBeReplaced);
        Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()), "data", fileToBeReplaced);
        FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
        OUT.log(Level.INFO, " file {0} modified successfully", fileToBeReplaced);

        FileSyncConfig.Builder filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);

        // Robocopy receives the credentials, share name, the bin folder for its PowerShell script,
        // and both kinds of robocopy logging. Rsync receives only the user name, the credential
        // flag and the auth.pem key; the password is not used.
        if(UpdateManagerUtil.isWindows()) {
            RobocopyConfig robocopyConfig = RobocopyConfig.builder().username(userName).password(password.toCharArray()).shareName(sharename).useCredentials(useCredentials).powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin"))).requiresRobocopyLogging(RobocopyLog.BOTH).build();
            filesyncBuilder = filesyncBuilder.config(robocopyConfig);
        }
        else{
            RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
            filesyncBuilder = filesyncBuilder.config(rsyncConfig);
        }

        FileSyncConfig fileSyncConfig = filesyncBuilder.build();
        SyncEntities syncEntities = new SyncEntities();
        syncEntities.addFile(Paths.get("pgsql","data",fileToBeReplaced).toString());
        HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);
        OUT.log(Level.INFO, "pushed {0} file to peer machine", fileToBeReplaced);
    }

    /**
     * When HA/DataBaseHA is enabled, the HA tables dumped during install are reloaded,
     * the reverted server home is mirrored to the peer node when pushChanges.txt exists,
     * and the build number of both nodes is reverted.
     */
    @Override
    public int revert(Properties props) {
        OUT.info("Entering revert in HAPreProcessor");
        int returnVal = 0;
        boolean isDBStarted = false;
        try {
            // Same early exit as install, except the update utility is not initialized first;
            // isDBStarted stays false.
            if (!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()) {
                OUT.info("Exiting revert in HAPreProcessor");
                return 1;
            }
            OUT.info("Initializing mickey for HA revert in Preprocessor");
            UpdateManagerUtil.initializeForRevert(props);
            // From here on, finally stops the database whatever happens.
            isDBStarted = true;
            File jsonFile = Paths.get(UpdateManagerUtil.getServerDir(), "HATables.json").toFile();
            File haDDLocalFile = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "ha-dd.xml").toFile();
            // The reload happens only when install left a dump and ha-dd.xml is absent locally.
            // The JSON is deleted only after DataAccess.add returns, so a failed add leaves the
            // file in place and revert returns 9.
            if (jsonFile.exists() && !haDDLocalFile.exists()) {
                DataObject dataObject = Json2DoConverter.transform(jsonFile.getPath(), true);
                DataAccess.add(dataObject);
                jsonFile.delete();
            }
            HAImpl ha = new HAImpl();
            ha.initialize();
            // The peer address is used below as the sync target, in credential validation, and for
            // the peer's build number update.
            String peerIP = ha.getOtherNode();
            OUT.log(Level.INFO, "Peer ip obtained {0}", peerIP);
            HAMigrationUtil.loadPPMFileList(props);
            String replFile ="ReplicateFiles."+(UpdateManagerUtil.isWindows()? "bat" : "sh");
            //Reverting the new replicatefiles.bat/sh back to original
            if(HAMigrationUtil.isExistInPPM("tools/ha/bin/" + replFile)) {
                OUT.info("Revering new replicatefiles.bat/sh back to original");
                // The package's copy in tools/ha/bin is the source; the script in bin is
                // overwritten with it.
                Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", replFile);
                Path destPath = Paths.get(UpdateManagerUtil.getServerDir(), "bin", replFile);
                FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                OUT.info("Replication bat/sh file reverted successfully");
            }
            // push changes only when the pushChanges.txt mirror file exists in the patch folder.
            Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch",UpdateManagerUtil.getPatchVersion());
            Path mirrorTouchFilePath=Paths.get(patchFolder.toString(),"pushChanges.txt");
            File mirrorTouchFile=mirrorTouchFilePath.toFile();
            if(mirrorTouchFile.exists())
            {
            	// When the backup directory holds a jre_migrated marker, a use_old_jre file is
            	// created in the home directory named by the "home" property. It is deleted only
            	// after the push and script copy succeed.
            	Path jre_migrated_file_location=Paths.get(UpdateManagerUtil.getBackUpDir(),"jre_migrated");
            	File jre_migrated_file=jre_migrated_file_location.toFile();
            	String serverHome = props.getProperty("home");
            	Path change_to_old_jre_file_location=Paths.get(serverHome,"use_old_jre");
            	File change_to_old_jre_file=change_to_old_jre_file_location.toFile();
            	if(jre_migrated_file.exists())
            	{
            		OUT.log(Level.INFO,"Creating {0} file for jre handling with HA",change_to_old_jre_file);
            		change_to_old_jre_file.createNewFile();
            	}
                   Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);
                   Path haConfPath;
                   // A ha.conf.file value from the persistence configuration, taken relative to
                   // the server directory, replaces the default conf/ha.conf.
                   if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) {
                       haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
                   }
                   else {
                       haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
                   }
                   OUT.info("Loading ha conf");
                   Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
                   // repl.conf in ha.conf names a separate replication properties file. When that
                   // file does not exist, ha.conf itself supplies the repl.* keys.
                   File replConfFile = new File(UpdateManagerUtil.getServerDir()+ File.separator + haProps.getProperty("repl.conf"));
                   Properties replProps = haProps;
                   if (replConfFile.exists()) {
                       replProps = FileUtils.readPropertyFile(replConfFile);
                   }

                   // repl.usecredentials defaults to false when absent. The stored password is
                   // decrypted whether or not credentials are used.
                   Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
                   String shareName = replProps.getProperty("repl.sharename");
                   String userName = replProps.getProperty("repl.username");
                   String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));

                   // With credentials on Windows, the password is sanitized and the user, peer and
                   // share names are validated. An invalid value throws before anything is pushed,
                   // and revert returns 9.
                   if((useCredentials && UpdateManagerUtil.isWindows())) {
                       password = HAMigrationUtil.sanitizeCredential(password);
                       if(!(HAMigrationUtil.validateCredential(userName) && HAMigrationUtil.validateCredential(peerIP) && HAMigrationUtil.validateCredential(shareName))) {
                           throw new Exception("userName or machine name or share name has invalid characters");
                       }
                   }

                 	// sync_patch_dir is created as an empty file in the server directory and is
                 	// deleted after the push and script copy complete.
                 	Path syncPatchDirPath=Paths.get(UpdateManagerUtil.getServerDir(),"sync_patch_dir");
                 	File syncPatchDir=syncPatchDirPath.toFile();
                 	if(!syncPatchDir.exists())
                 	{
                 		OUT.info("creating sync_patch_dir touch file");
                 		syncPatchDir.createNewFile();
                 	}

                 	OUT.log(Level.INFO,"Pushing changes to remote node..mirror file properties :[{0}]",mirrorProps);

        

            // On Windows, serverDir is the server directory with forward slashes turned to
            // backslashes plus a trailing separator, so C:/app/server becomes C:\app\server\.
            // peerServerHome is \\peer\remoteInstallationDir\. Elsewhere both are empty strings.
            // These values are the bases handed to getList for local and peer exclusions.
            String serverDir=UpdateManagerUtil.isWindows() ? UpdateManagerUtil.getServerDir().replace("/","\\")+File.separator: "";
            String remoteInstallationDir = mirrorProps.getProperty("remoteInstallationDir");
            String peerServerHome= UpdateManagerUtil.isWindows() ? "\\\\"+peerIP+File.separator+remoteInstallationDir+File.separator: "";

            String toExclude=mirrorProps.getProperty("toExclude");
            String toExcludeFiles=mirrorProps.getProperty("toExcludeFiles");

            List<String> filesWithPattern=new ArrayList<String>(0);
            // categorizeFiles returns a string that getList turns into entries, and it fills
            // filesWithPattern, whose entries are appended unchanged. Folders are handled the same
            // way just below.
            toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
            List<String> excludeFileList = HAMigrationUtil.getList(serverDir,toExcludeFiles,"");
            excludeFileList.addAll(filesWithPattern);

            List<String> foldersWithPattern = new ArrayList<String>(0);
            toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
            List<String> excludeFolderList = HAMigrationUtil.getList(serverDir,toExclude,"");
            excludeFolderList.addAll(foldersWithPattern);

            // Peer-side exclusions use the peer base path and are merged into the same folder and
            // file lists as the local ones.
            List<String> toExcludeInPeer=HAMigrationUtil.getList(peerServerHome,mirrorProps.getProperty("toExcludeInPeer"),"");
            List<String> toExcludeFilesInPeer=HAMigrationUtil.getList(peerServerHome,mirrorProps.getProperty("toExcludeFilesInPeer"),"");
            excludeFolderList.addAll(toExcludeInPeer);
            excludeFileList.addAll(toExcludeFilesInPeer);

            FileSyncConfig.Builder filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);

            if(UpdateManagerUtil.isWindows()){
                RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
                robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
                robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
                robocopyBuilder.useCredentials(useCredentials);
                // With credentials, shareName is used as read, even if null. Without them, a
                // missing repl.sharename falls back to a share name derived by HAMigrationUtil
                // from remoteInstallationDir.
                if(useCredentials) {
                    robocopyBuilder.shareName(shareName);
                    robocopyBuilder.username(userName);
                    robocopyBuilder.password(password.toCharArray());
                }
                else {
                    robocopyBuilder.shareName(shareName == null ? HAMigrationUtil.getShareName(remoteInstallationDir) : shareName);
                }
                filesyncBuilder.config(robocopyBuilder.build());
            }
            else{
                RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
                filesyncBuilder = filesyncBuilder.config(rsyncConfig);
            }

            // Unlike the single-script pushes in replaceFiles, this whole-home sync turns on
            // file-sync logging.
            FileSyncConfig fileSyncConfig = filesyncBuilder.requiresLogging(true).build();

            // An empty directory name makes the server home itself the sync root. It is mirrored
            // to remoteInstallationDir on the peer, minus every collected folder and file
            // exclusion.
            SyncDirectory serverHomeDir = SyncDirectory.builder().name("").excludeDirList(excludeFolderList.toArray(new String[0])).excludeFileList(excludeFileList.toArray(new String[0])).build();
            SyncEntities syncEntities = new SyncEntities();
            syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);
            HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);
            // system_properties.conf is tried first and systemproperties.conf second; if neither
            // exists, the properties stay empty.
            Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
            if (!sysPropsFilePath.toFile().exists()) {
                sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
            }
            Properties systemProperties = new Properties();
            if (sysPropsFilePath.toFile().exists()) {
                try (FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
                    systemProperties.load(fs);
                }
            }
            // A hasCustomHAScripts key with any value suppresses the script push. The scripts are
            // pushed only when database HA is enabled.
            if (!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()) {
                copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, shareName, password, useCredentials.booleanValue());
            }
            OUT.info("deleting sync_patch_dir touch file");
            syncPatchDir.delete();

            if(change_to_old_jre_file.exists())
            {
            	OUT.log(Level.INFO,"Deleting {0} file for jre handling with HA",change_to_old_jre_file);
            	change_to_old_jre_file.delete();
            }

            // Runs only on the pushChanges path, after the peer has been updated and the marker
            // files are cleaned up.
            DRMigration.migrationRevertForDRServers();

            }
            else {
                OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
            }

            OUT.info("Reverting build Number");
            // The versionHandler property takes precedence over the VersionHandler configuration
            // value. With neither set, revert fails with 9, even after the peer push above has
            // already run.
            String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");

            if(versionHandlerClass == null){
                throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
            }

            // The handler's current build number is written first for this node's own address and
            // then for the peer's.
            VersionHandler handler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
            DBUtil.updateBuildNumber(ha.getHAConfig().ipaddr(),handler.getCurrentBuildNumber());
            OUT.info("Reverting build number for peer node");
            DBUtil.updateBuildNumber(peerIP,handler.getCurrentBuildNumber());
            // Reached only after both build numbers are written; any earlier failure skips this
            // status update.
            UpdateManagerUtil.updateStatus(7);
            returnVal = 1;
        } catch (Exception e) {
            OUT.log(Level.SEVERE, "Exception occurred in HAPreprocessor revert.", e);
            returnVal = 9;
        } finally {
            try {
                // Stops the database only if initializeForRevert returned; a stop failure turns
                // the result into 9.
                if (isDBStarted) {
                    PersistenceInitializer.stopDB();
                }
            } catch (Exception exp) {
                OUT.log(Level.SEVERE, "Exception occurred while stopping DB.", exp);
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in HAPreProcessor");
        return returnVal;
    }

    /**
     * These hooks name no files to modify, request no backup and give no error message. Failures
     * surface only through the 9 return code and the log.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override 
    public String getErrorMsg(){
		return null;
	}
}
