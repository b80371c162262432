/*
 * Runs as the post-step of a patch install or revert on a node set up for HA or database HA. On
 * install it starts the database, restores HA table rows saved during revert, and mirrors the
 * Patch folder and the server home to the peer node. It then refreshes the database HA scripts,
 * records the build number and handles a migrated old Postgres data directory. On revert it
 * refuses to go on while the peer is alive, and may dump HA tables to HATables.json for the next
 * install. Both methods return 1 on success and 9 on failure, and stop the database in finally
 * only if they started it.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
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
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Will push all changed files from one node to another
 */

public class HAPostProcessor implements PrePostProcessInterface
{
	private static final Logger OUT = Logger.getLogger(HAPostProcessor.class.getName());
	/**
	 * Fixed once at class load from the server.home system property, falling back to the current
	 * directory; both rsync configurations use it as the key file.
	 */
	private static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");
	
	/**
	 * The three interface hooks report no error text, no files to modify and no backup, so all the
	 * real work happens in install and revert.
	 */
	@Override
	public String getErrorMsg() 
	{
		return null;
	}

	@Override
	public Object[] getFilesToModify() 
	{
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() 
	{
		return false;
	}

	@Override
	public int install(Properties props) {
		String version = props.getProperty("patchversion");
		OUT.info("Entering HA post processor. Patch version" + props.getProperty("patchversion"));
		int returnVal = 0;
		// Becomes true only after initializeForInstall returns, so finally calls stopDB only for a
		// database this method actually started.
		boolean isDBStarted = false;

		try
		{
			UpdateManagerUtil.init(props);
			// When neither kind of HA is enabled, nothing runs but returnVal is still set to 1, so
			// skipping counts as success.
			if(!HAMigrationUtil.isHAEnabled() &&! HAMigrationUtil.isDataBaseHAEnabled())
			{
				OUT.info("HA is not enabled. Hence skipping HAPostProcessor");
			}
			else
			{	
				OUT.info("Initializing mickey");
				UpdateManagerUtil.initializeForInstall(props);
				OUT.info("Initializing mickey Completed");
				isDBStarted = true;

				File jsonFile = Paths.get(UpdateManagerUtil.getServerDir(), "HATables.json").toFile();
				// HATables.json is written by revert when ha-dd.xml is part of the PPM; its
				// FOSNodeDetails and HAProperties rows are added back here and the file is
				// deleted, so they are added only once.
				if(jsonFile.exists())
				{
					//to insert data's to database
					DataObject dataObject = Json2DoConverter.transform(jsonFile.getPath(),true);
					DataAccess.add(dataObject);
					jsonFile.delete();
				}
				OUT.info("HA enabled. Initializing ha for post processor");
				HAImpl ha = new HAImpl();
				ha.initialize();

				if (HAMigrationUtil.isDataBaseHAEnabled()) {
					Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
					String replUserName = dbProps.getProperty("repl.username");
					// Takes the PASSWORD column of the DBCredentialsAudit row whose USERNAME is
					// postgres; this is used as the superuser password for the algorithm change
					// below.
					String superUserPassword = (String) DataAccess
							.get(QueryConstructor.get("DBCredentialsAudit",
									new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL),
									new String[] { "USERNAME", "PASSWORD" }))
							.getFirstValue("DBCredentialsAudit", "PASSWORD");
					PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
					try (Connection connection = RelationalAPI.getInstance().getConnection()) {
						// Only if the replication user is a role that can log in is its password
						// moved to scram-sha-256. The stored repl.password is first decoded
						// through the postgres password provider.
						if (dbAdapter.isRole(connection, "rolcanlogin", replUserName)) {
							ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", superUserPassword, replUserName,
									PersistenceUtil.getDBPasswordProvider("postgres")
											.getPassword(dbProps.getProperty("repl.password")),
									"scram-sha-256");
						}
					}
				}

				// With no peer, all file syncing is skipped, but the build number update, the
				// old-Postgres handling and DR migration below still run.
				String peerIP = ha.getOtherNode();

				if(peerIP!=null)
				{
					Path haConfPath;
					// ha.conf.file is taken relative to the server directory, for example
					// conf/custom_ha.conf; without it the default conf/ha.conf is read.
					if(PersistenceInitializer.getConfigurationValue("ha.conf.file")!=null)
					{
						haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("ha.conf.file"));
					}
					else
					{
						haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","ha.conf");
					}		
					OUT.info("Loading ha conf");
					Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
					// String concatenation turns a missing repl.conf key into the name null. If
					// the resulting file does not exist, replProps stays as the ha.conf
					// properties.
					File replConfFile = new File(UpdateManagerUtil.getServerDir()+File.separator+haProps.getProperty("repl.conf"));
					Properties replProps = haProps;
					if (replConfFile.exists()) {
						replProps = FileUtils.readPropertyFile(replConfFile);
					}
					HAMigrationUtil.loadPPMFileList(props);
					String replFile = "ReplicateFiles."+ (UpdateManagerUtil.isWindows() ? "bat" : "sh");

					// Only when the PPM carries a new ReplicateFiles script is it copied from
					// tools/ha/bin over the one in bin.
					if(HAMigrationUtil.isExistInPPM("tools"+"/"+"ha"+"/"+"bin" + "/" + replFile))
					{
						OUT.info("Replication bat file modified. Hence replace it to with old replication bat/sh");
						Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
						Path sourcePath = Paths.get(homeDirPath.toString(), "tools", "ha", "bin", replFile);
						Path destPath = Paths.get(homeDirPath.toString(), "bin", replFile);
						FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
						OUT.info("Replication bat/sh file modified successfully");
					}

					String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir");
					Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));

					String shareName = replProps.getProperty("repl.sharename");
					String userName = replProps.getProperty("repl.username");
					String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));

					// On Windows with credentials, the decrypted password is sanitized. A user,
					// peer or share name that fails validation throws here, which the catch below
					// turns into return value 9.
					if(useCredentials && UpdateManagerUtil.isWindows()) {
						password = HAMigrationUtil.sanitizeCredential(password);
						if(!HAMigrationUtil.validateCredential(userName) || !HAMigrationUtil.validateCredential(peerIP) || !HAMigrationUtil.validateCredential(shareName)) {
							throw new Exception("userName or machine name or share name has invalid characters");
						}
					}

					FileSyncConfig.Builder filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);
					if(UpdateManagerUtil.isWindows()) {
						RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
						robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
						robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
						robocopyBuilder.useCredentials(useCredentials);
						if(useCredentials) {
							robocopyBuilder.shareName(shareName);
							robocopyBuilder.username(userName);
							robocopyBuilder.password(password.toCharArray());
						} else {
							// Without credentials, an unset share name is derived from the remote
							// installation directory.
							robocopyBuilder.shareName(shareName == null ? HAMigrationUtil.getShareName(remoteInstallationDir) : shareName);
						}
						filesyncBuilder.config(robocopyBuilder.build());
					} else {
						RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
						filesyncBuilder = filesyncBuilder.config(rsyncConfig);
					}
					FileSyncConfig fileSyncConfig = filesyncBuilder.requiresLogging(true).build();

					// This first push mirrors only the Patch folder. pushChanges.txt is written
					// after it, so that file is not part of this push.
					SyncEntities entitiesForPatch = new SyncEntities();
					entitiesForPatch.mirrorDir("Patch");
					
					HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, entitiesForPatch);

					String toExclude = props.getProperty("toExclude","");	               
					String toExcludeFiles = props.getProperty("toExcludeFiles","");
					// jre.lock is always excluded. For example, "a.txt" becomes "jre.lock,a.txt",
					// and an empty value becomes "jre.lock,".
					toExcludeFiles = "jre.lock,"+toExcludeFiles;
					String toExcludeInPeer = props.getProperty("toExcludeInPeer", "");
					String toExcludeFilesInPeer = props.getProperty("toExcludeFilesInPeer", "");

					// Stores the peer, the remote directory and all four exclusion settings under
					// Patch/<patchversion>/pushChanges.txt.
					Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", version, "pushChanges.txt");
					File touchFile = touchFilePath.toFile();
					Properties mirrorProps = new Properties();
					mirrorProps.put("peerIP", peerIP);
					mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
					mirrorProps.put("toExclude", toExclude);
					mirrorProps.put("toExcludeFiles", toExcludeFiles);
					mirrorProps.put("toExcludeInPeer", toExcludeInPeer);
					mirrorProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);
					FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");

					OUT.info("creating sync_patch_dir touch file");
					// The marker exists while the server home is mirrored and the scripts are
					// copied, and is removed further down. An exception in between leaves it on
					// disk.
					File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
					syncPatch.createNewFile();

					// On Windows, exclusions need absolute prefixes. With server dir C:/App, peer
					// peerhost and remote dir App, these are "C:\App\" and "\\peerhost\App\".
					// Elsewhere both are empty, so entries stay relative.
					String serverHome = UpdateManagerUtil.isWindows() ? UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator : "";
			        String peerServerHome = UpdateManagerUtil.isWindows() ? "\\\\" + peerIP + File.separator + remoteInstallationDir + File.separator : "";
			        
					List<String> filesWithPattern = new ArrayList<>(0);
					// categorizeFiles fills filesWithPattern and returns the string that replaces
					// toExcludeFiles. The returned names get the local prefix via getList, the
					// collected entries are added as they are, and peer-only names get the peer
					// prefix.
					toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
					List<String> excludeFileList = HAMigrationUtil.getList(serverHome, toExcludeFiles, "");
					excludeFileList.addAll(filesWithPattern);
					excludeFileList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeFilesInPeer, ""));
					
					List<String> foldersWithPattern = new ArrayList<>(0);
					toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
					List<String> excludeFolderList = HAMigrationUtil.getList(serverHome, toExclude, "");
					excludeFolderList.addAll(foldersWithPattern);
					excludeFolderList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeInPeer, ""));
					
					// An empty name stands for the installation root. Mirroring it with both
					// exclusion lists pushes the whole server home except the excluded folders and
					// files.
					SyncDirectory serverHomeDir = SyncDirectory.builder().name("")
							.excludeDirList(excludeFolderList.toArray(new String[0]))
							.excludeFileList(excludeFileList.toArray(new String[0]))
							.build();
					
					SyncEntities syncEntities = new SyncEntities();
					syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);
					HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);

					// Prefers conf/system_properties.conf and falls back to
					// conf/systemproperties.conf. If neither exists the properties stay empty, so
					// the script copy below is not suppressed.
					Path sysPropsFilePath = Paths.get(System.getProperty("server.home"),"conf","system_properties.conf");
					if(!sysPropsFilePath.toFile().exists())
					{
						sysPropsFilePath = Paths.get(System.getProperty("server.home"),"conf","systemproperties.conf");
					}

					Properties systemProperties = new Properties();

					if(sysPropsFilePath.toFile().exists())
					{
						try(FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
							systemProperties.load(fs);
						}
					}
					// The presence of hasCustomHAScripts, whatever its value, stops the bundled
					// database HA scripts from overwriting the ones in the data directory.
					if(!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()) {
						copyDatabaseHARelatedScriptFiles (peerIP, remoteInstallationDir, userName, shareName, password, useCredentials);
					}
					
					OUT.info("deleting sync_patch_dir touch file");
					syncPatch.delete();

					File encrypt_share = Paths.get(UpdateManagerUtil.getServerDir(), "encrypt_share").toFile();
					if(encrypt_share.exists()) {
						OUT.info("deleting encrypt_share touch file");
						encrypt_share.delete();
					}
				}
				else
				{
					OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
				}

				// A versionHandler given in the install properties wins over the VersionHandler
				// configuration value. Having neither aborts with return value 9, even when no
				// peer exists.
				String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
				if(versionHandlerClass == null) {
					throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
				}
				updateBuildNumber(ha.getHAConfig().ipaddr(), versionHandlerClass);

				// This old data directory exists only when the patch migrated Postgres. The peer
				// is then marked for reClone, and the restore and cleanup scripts are carried over
				// into the new data directory.
				File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall",
						"pg_migrate", "pgsql_old", "data").toFile();

				if (HAMigrationUtil.isDataBaseHAEnabled() && oldPG.exists()) {
					DataBaseHAUtil.updateStatus("DBStatus",HAUtil.getHAConfig().getPeerIP(), "reClone");
					DataBaseHAUtil.addPGConfigurations();
					// copy the HA scripts from the old data directory into the new one
					String restoreFile = "ha_restore."+ (UpdateManagerUtil.isWindows() ? "bat" : "sh");
					String cleanUpFile = "ha_archive_cleanup."+ (UpdateManagerUtil.isWindows() ? "bat" : "sh");
					FileHandler fileHandler = new NIOHandler();
					// db.home, when set, overrides the default pgsql folder under the server
					// directory; the scripts land in its data subfolder.
					Path dataDirPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(),"pgsql").toString()),"data");
					Path restoreFileOldPath = Paths.get(oldPG.toString(), restoreFile);
					if (restoreFileOldPath.toFile().exists()) {
						fileHandler.copyIntoDirectory(restoreFileOldPath, dataDirPath);
					}
					Path cleanUpFileOldPath = Paths.get(oldPG.toString(), cleanUpFile);
					if(cleanUpFileOldPath.toFile().exists()) {
						fileHandler.copyIntoDirectory(cleanUpFileOldPath, dataDirPath);
					}
				}

			    DRMigration.migrationForDRServers(props);
				UpdateManagerUtil.updateStatus(7);
		}
			returnVal = 1;
		}
		catch(Throwable e)
		{
			// Catching Throwable means errors as well as exceptions end as return value 9 instead
			// of escaping to the caller.
			OUT.log(Level.SEVERE,"Exception occurred during HAPostProcessor install",e);
			returnVal = 9;
		}
		finally
		{
			try
			{
				if(isDBStarted)
				{
					PersistenceInitializer.stopDB();
				}
			}
			catch(Exception exp)
			{
				OUT.log(Level.SEVERE,"Exception occurred while stopping DB",exp);
				// A failure to stop the database overrides an otherwise successful return value of
				// 1 with 9.
				returnVal = 9;
			}
		}
		OUT.info("Returing from HAPostProcessor");
		return returnVal;
	}
	
	/**
	 * This overload always passes useCredentials as false; install uses the six-argument form
	 * below.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir,
			String userName, String sharename, String password) throws Exception {
		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools" + "/" + "ha" + "/" + "bin" + "/" + restoreFile)) {
			replaceFiles(restoreFile,peerIP,remoteInstallationDir,userName,sharename,password,false);
		}
		
		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools" + "/" + "ha" + "/" + "bin" + "/" + cleanUpFile)) {
			replaceFiles(cleanUpFile,peerIP,remoteInstallationDir,userName,sharename,password,false);
		}
	}
	
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir,
			String userName, String sharename, String password, boolean useCredentials) throws Exception {
		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools" + "/" + "ha" + "/" + "bin" + "/" + restoreFile)) {
			replaceFiles(restoreFile,peerIP,remoteInstallationDir,userName,sharename,password,useCredentials);
		}
		
		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools" + "/" + "ha" + "/" + "bin" + "/" + cleanUpFile)) {
			replaceFiles(cleanUpFile,peerIP,remoteInstallationDir,userName,sharename,password,useCredentials);
		}
	}
   
	
	private void replaceFiles(String fileToBeReplaced,String peerIP, String remoteInstallationDir,
			String userName, String sharename, String password, boolean useCredentials) throws Exception {
		OUT.log(Level.INFO,"file {0} is modified. Hence replacing it in data directory",fileToBeReplaced);
		Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(),"tools","ha","bin",fileToBeReplaced);
		Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(),"pgsql").toString()),"data",fileToBeReplaced);
		FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
		OUT.log(Level.INFO," file {0} modified successfully",fileToBeReplaced);
		
		FileSyncConfig.Builder filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);
		if(UpdateManagerUtil.isWindows()) {
			RobocopyConfig robocopyConfig = RobocopyConfig.builder()
			.username(userName).password(password.toCharArray()).shareName(sharename)
			.useCredentials(useCredentials).powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")))
			.requiresRobocopyLogging(RobocopyLog.BOTH).build();
			filesyncBuilder = filesyncBuilder.config(robocopyConfig);
		} else {
			RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
			filesyncBuilder = filesyncBuilder.config(rsyncConfig);
		}
		FileSyncConfig fileSyncConfig = filesyncBuilder.build();
		
		SyncEntities syncEntities = new SyncEntities();
		syncEntities.addFile(Paths.get("pgsql", "data", fileToBeReplaced).toString());
		
		HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);

		OUT.log(Level.INFO, "pushed {0} file to peer machine",fileToBeReplaced);
	}


	/**
	 * The handler class is loaded by name and needs a public no-argument constructor and the
	 * VersionHandler type. Any failure propagates to install's catch. The current build number is
	 * stored against the given IP address.
	 */
	private void updateBuildNumber(String ipaddr, String versionHandler) throws Exception {
		OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class : {0}", versionHandler);
		VersionHandler handler = (VersionHandler) Class.forName(versionHandler).newInstance();
		DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
	}
	
	/**
	 * Runs two independent checks. The database HA block probes the peer's Postgres and marks its
	 * clone status, and the HA block starts the database, may dump HA tables and probes the peer
	 * node. Either probe finding the peer alive aborts with 9.
	 */
	@Override
	public int revert(Properties props) 
	{
		OUT.info("Entering HAPostProcessor Revert");
		int returnVal = 0;
		boolean isDBStarted = false;

		try
		{
			OUT.info("setting server.home");
			UpdateManagerUtil.initializeForRevert(props);

			if(HAMigrationUtil.isDataBaseHAEnabled()) {
				PersistenceInitializer.loadPersistenceConfigurations();
				Path haConfPath; if(PersistenceInitializer.getConfigurationValue("ha.conf.file")!=null)	{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("ha.conf.file"));
				}
				else
				{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","ha.conf");
				}		

				OUT.info("Loading ha conf");
				Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
				String peerIP = haProps.getProperty("peer.ip"); 
				String port = haProps.getProperty("peer.db.port"); 
				// The peer's Postgres is probed only when both peer.ip and peer.db.port are
				// present. Otherwise the check is just logged and skipped. A non-numeric port
				// throws, which ends in return value 9.
				if ((peerIP != null) && (port != null)) {
					DefaultPostgresDBInitializer pg = new DefaultPostgresDBInitializer();
					pg.initialize(PersistenceInitializer.getConfigurationProps("postgres"));
					if (pg.checkServerStatus(peerIP, Integer.parseInt(port), "postgres")) {
						throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
					} 
				}else {
					OUT.info("peerIP or peer DB port is empty");
				}

				OUT.log(Level.INFO,"IS installation failure :: {0}",UpdateManagerUtil.isInstall());

				File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall",
						"pg_migrate", "pgsql_old", "data").toFile();

				// With a migrated old data directory, status is cleared to null when isInstall is
				// true and set to reClone otherwise.
				if (oldPG.exists()) {
					if (UpdateManagerUtil.isInstall()) {
						DataBaseHAUtil.updateStatus("DBStatus",HAUtil.getHAConfig().getPeerIP(), null);
					} else {
						DataBaseHAUtil.updateStatus("DBStatus",HAUtil.getHAConfig().getPeerIP(), "reClone");
					}
				}
			}

			if(HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled())
			{	
				OUT.info("Initializing mickey for HA revert in PostProcessor");
				UpdateManagerUtil.initializeForRevert(props);
				// Only this second initializeForRevert marks the database as started, so finally
				// stops it only when this block ran.
				isDBStarted = true;
				HAMigrationUtil.loadPPMFileList(props);
				String haDD = "conf"+"/"+"HA"+"/"+"ha-dd.xml";
				File jsonFile = Paths.get(UpdateManagerUtil.getServerDir(), "HATables.json").toFile();
				// Dumps FOSNodeDetails and HAProperties when the PPM carries ha-dd.xml and no
				// earlier dump exists, so a later install can add these rows back.
				if(HAMigrationUtil.isExistInPPM(haDD) && !jsonFile.exists())
				{
					DataObject dataObject = new WritableDataObject();
					dataObject.append(DataAccess.get("FOSNodeDetails", (Criteria)null));
					dataObject.append(DataAccess.get("HAProperties", (Criteria)null));
					Do2JsonConverter.transform(dataObject, jsonFile.getPath());	
				}

				OUT.info("checking whether peer node is alive");
				
				// A true result means the peer still answers, and revert refuses to continue while
				// it is up.
				if(HAImpl.standAloneMasterHealthCheck())
				{
					throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
				}
				else
                {
					OUT.info("Peer node is down");
				}
				
			}
			returnVal = 1;
		}
		catch(Exception e)
		{
			// Only Exception is caught here, unlike install; an Error reaching this point leaves
			// the method after the finally block runs.
			OUT.log(Level.SEVERE,"Exception occurred during HAPostProcessor revert",e);
			returnVal = 9;
		}
		finally
		{
			try
			{
				if(isDBStarted)
				{
					PersistenceInitializer.stopDB();
				}
			}
			catch(Exception exp)
			{
				OUT.log(Level.SEVERE,"Exception occurred while stopping DB",exp);
				returnVal = 9;
			}
		}
		OUT.info("Exiting revert in HAPostProcessor");
		return returnVal;
	}
}
