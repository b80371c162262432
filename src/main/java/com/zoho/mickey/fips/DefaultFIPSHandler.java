/*
 * Prepares a server installation for FIPS mode. init loads the database parameters and name into
 * fields and initializes persistence, except on a cold start with postgres. It then rejects MsSQL
 * below version 13 and, on a cold start, a short superuser password. The later steps build on that
 * state: the PBKDF2WithHmacSHA512 default is appended and applied to AaaPassword, configureDB
 * rotates short postgres passwords and moves users to scram-sha-256, and configureJRE copies the
 * FIPS jars and security files. The postgres-specific steps depend on dbName, which is set only by
 * init.
 */
package com.zoho.mickey.fips;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DefaultFIPSHandler implements FIPSHandler {

    /**
     * Static and set by init; while it is null, every postgres check below is false and those
     * steps are skipped.
     */
    private static String dbName = null;
	private static final Logger LOG = Logger.getLogger(DefaultFIPSHandler.class.getName());
    protected String serverHome = AppResources.SERVER_HOME;
    protected Properties dbProps = null;
    /**
     * Target password algorithm handed to ModifyPostgresAlgorithm for both system and single
     * users.
     */
    private String password_algo = "scram-sha-256";
    private String superUserName = "postgres";
    /**
     * Read from DBCredentialsAudit and replaced if rotated in configureDB, so
     * modifyPostgresUserAlgorithm has null here until configureDB has run on a bundled postgres.
     */
    private String superUserPassword = null;
    
    public void init(boolean isColdStart) throws Exception {
        Starter.loadSystemProperties();
        try {
        	dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        	dbName = (String)PersistenceInitializer.getConfigurationValue("DBName");
        	if(!isColdStart || !"postgres".equals(dbName)) {
        		PersistenceInitializer.initialize(serverHome + File.separator + "conf");
        	}
        	if("mssql".equals(dbName)) {
        		String version = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
        		if (dbName.equals("mssql")) {
					// The version is parsed as a float: "12.0" gives 12 and is rejected, while
					// "13.0" passes. A non-numeric string throws NumberFormatException, which the
					// catch logs and rethrows.
					if (Float.parseFloat(version) < 13) {
						throw new IllegalArgumentException("MsSQL version 2014 and below are not supported on FIPS mode");
					}
				}
        	}
        }
        catch (Exception e) {
        	LOG.severe("Exception while initialize db : " + e.getMessage());
            throw e;
        }

        if(isColdStart) {
	        // Checked only when the property is present; 15 characters fail and 16 pass.
	        if (dbProps.containsKey("superuser_pass") && dbProps.getProperty( "superuser_pass" ).length() < 16) {
	            throw new Exception("SuperUser password length should be more than 15 characters to enable FIPS mode.");
	        }
        }
    }

    public void preHandle() {
        
    }

    public void postHandle() {
    
    }

    @Override
    public void loadColdStartConfiguration() {
    	// Appended with a leading newline on every call, so repeated calls add duplicate lines.
    	appendFile(serverHome +"/conf/Authentication/extended_dd.attr", "\nAaaPassword.ALGORITHM.defaultvalue = PBKDF2WithHmacSHA512");
    	
    	if("postgres".equals(dbName)) {
    		appendFile(PersistenceInitializer.getDBParamsFilePath(), "\ndb.default.authmode = scram-sha-256");
    	}
    	configureJRE();
    }
    
    @Override
	public void updatePasswordHash() {
    	appendFile(serverHome + "/conf/Authentication/extended_dd.attr", "\nAaaPassword.ALGORITHM.defaultvalue = PBKDF2WithHmacSHA512");
		ColumnDefinition cd = null;
		try {
			PersistenceInitializer.loadModule("Authentication");
			AlterTableQuery atq = new AlterTableQueryImpl("AaaPassword");
			// The default is changed on the clone passed to modifyColumn rather than on the
			// definition returned by MetaDataUtil.
			cd = (ColumnDefinition)MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM").clone();
			cd.setDefaultValue("PBKDF2WithHmacSHA512");
			atq.modifyColumn("ALGORITHM", cd);
			DataAccess.alterTable(atq);
		} catch (Exception e) {
			LOG.severe("Exception while changing default value of AaaPassword.ALGORITHM colum to PBKDF2WithHmacSHA512 : "+e.getMessage());
			throw new RuntimeException("Exception while changing default value of AaaPassword.ALGORITHM colum to PBKDF2WithHmacSHA512 : "+e.getMessage());
		}
	}

    @Override
    public void configureTomcat() {
    	LOG.severe("yet to implement");
    	
    }

    @Override
    public void configureDB() {
        if ("postgres".equals(dbName)) {
        	// Only a bundled postgres is changed; for any other database this method does nothing.
        	if(RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
        		try {
        			// getFirstValue takes the password of the first postgres row in
        			// DBCredentialsAudit.
        			superUserPassword = (String) DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL), new String[] {"USERNAME","PASSWORD"})).getFirstValue("DBCredentialsAudit", "PASSWORD");
        			PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
	        		// Set before changePasswordForUser clones dbProps, so every clone passes
	        		// fips=true to the password provider.
	        		dbProps.setProperty("fips", "true");
	        		// The application user is rotated before the superuser, and superUserPassword
	        		// must hold the current value before modifyAlgorithmForSystemUsers logs in
	        		// with it.
	        		String updatedPwd = changePasswordForUser(dbProps.getProperty("username"), dbProps.getProperty("password"), dbAdapter);
	        		if(updatedPwd != null) {
	        			dbProps.setProperty("password", updatedPwd);
	        		}
	        		
	        		String updatedSuperUserPwd = changePasswordForUser(superUserName, superUserPassword, dbAdapter);
	        		if(updatedSuperUserPwd != null) {
	        			superUserPassword = updatedSuperUserPwd;
	        		}
	        		String replUserinDBHA = dbProps.getProperty("repl.username");
	        		if(HAHelper.isDataBaseHAEnabled() && StringUtils.isNotEmpty(replUserinDBHA)) {
	        			// The stored replication password is decoded by the postgres provider
	        			// first; its rotated value is not written back to dbProps.
	        			changePasswordForUser(replUserinDBHA, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("repl.password")), dbAdapter);
	        		}
	        		ModifyPostgresAlgorithm.modifyAlgorithmForSystemUsers(superUserName, superUserPassword, password_algo);
        		}
        		catch (Throwable e) {
					LOG.severe("Exception occured while configuring FIPS for DB: "+e.getMessage());
					throw new RuntimeException("Exception occured while configuring FIPS for DB: "+e.getMessage());
				}
        	}
    	}
    }
    
    /**
     * Returns null and changes nothing when the password has 16 or more characters. Otherwise it
     * asks the fips provider for a replacement, rejects one shorter than 16 and applies it through
     * ChangePassword. A null password throws NullPointerException.
     */
    private String changePasswordForUser(String userName, String password, PostgresDBAdapter dbAdapter) throws Exception {
    	String newPassword = null;
    	if(password.length() < 16) {
	    		// Works on a copy so the per-user username and password do not overwrite the
	    		// shared dbProps.
	    		Properties dbProperties = (Properties)dbProps.clone();
	    		dbProperties.setProperty("username", userName);
	    		dbProperties.setProperty("password", password);
	    		newPassword = PersistenceUtil.getDBPasswordProvider("fips").getPassword(dbProperties);
	    		if (newPassword.isEmpty() || newPassword.length() < 16) {
					throw new Exception("postgres User [" + userName + "] password is less than 16 characters. Please provide password with more than 15 characters to enabled FIPS mode");
				}
	    		ChangePassword.changePassword(dbAdapter, userName, password, newPassword);
    	}
    	return newPassword;
    	
    }

    protected void modifyPostgresUserAlgorithm(String userName, String password) {
    	try {
			ModifyPostgresAlgorithm.modifyAlgorithmForUser(superUserName, superUserPassword, userName, password, password_algo);
		} catch (Throwable e) {
			// Failures are logged with the user name and swallowed, so the caller never sees them.
			LOG.log(Level.SEVERE, "exception occured while changing password algorithm for the user : {0}", new String[] {userName});
		}
    }

    @Override
	public void configureJRE() {
		String osName = System.getProperty("os.name");
		if (osName.contains("Linux")) {
			// The entropy line is appended to the tools copy before it is copied into conf below,
			// so the copied file carries it on Linux.
			appendFile(serverHome + File.separator + "tools/fips/conf/fips.security", "securerandom.source=file:/dev/urandom");
		}
		
		// The FIPS jars and configuration are copied only when a JRE is bundled under the server home.
		Path path = Paths.get(serverHome + File.separator + "jre");
		if(Files.exists(path)) {
			try {
				Files.createDirectories(Paths.get(serverHome + File.separator + "lib/fips"));
				// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when a
				// target exists, so running this twice fails with a RuntimeException.
				Files.copy(Paths.get(serverHome  + File.separator + "tools/fips/lib/bc-fips.jar"),Paths.get(serverHome + File.separator + "lib/fips/bc-fips.jar"));
				Files.copy(Paths.get(serverHome  + File.separator + "tools/fips/lib/bctls-fips.jar"),Paths.get(serverHome + File.separator + "lib/fips/bctls-fips.jar"));
				Files.copy(Paths.get(serverHome  + File.separator + "tools/fips/lib/bcpkix-fips.jar"),Paths.get(serverHome + File.separator + "lib/fips/bcpkix-fips.jar"));
				Files.copy(Paths.get(serverHome  + File.separator + "tools/fips/conf/fips.security"),Paths.get(serverHome + File.separator + "conf/fips.security"));
				Files.copy(Paths.get(serverHome  + File.separator + "tools/fips/conf/fips_wrapper.conf"),Paths.get(serverHome + File.separator + "conf/fips_wrapper.conf"));
			}
			catch (IOException e) {
				LOG.severe(e.getMessage());
				throw new RuntimeException("Exception occured while configuring FIPS jre configuration : "+e.getMessage());
			}
		}
	}

	@Override
	public void configureSecureConnection() {
		LOG.severe("yet to implement");

	}
	
	private static void appendFile(String fileName, String data) {
		Path path = Paths.get(fileName);
        // APPEND without CREATE requires the file to exist; NoSuchFileException and other
        // IOExceptions are only logged as warnings, and the caller carries on.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardOpenOption.APPEND)) {
    		writer.write(data);
    	}
        catch(IOException ioe) {
        	LOG.log(Level.WARNING, "IOException while appending content to a file:", ioe);
		}
	}
}
