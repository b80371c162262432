// Replacement for the patch installer's persistence helper, from the properties the installer hands
// over: the server home ("home"), the patch version ("patchversion"). Starting the database for an
// install or a revert initialises persistence on that server home (its tables are created where
// they don't exist; PostgreSQL itself runs on its own). The installer's status is a host's record:
// here it is logged.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.toolkit.commons.OSUtil;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class UpdateManagerUtil
{
    private static final Logger LOG = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static Properties props = new Properties();
    private static boolean install;

    private UpdateManagerUtil()
    {
    }

    /** Takes the installer's properties; the server home becomes the persistence layer's. */
    public static void init(Properties properties)
    {
        load(properties);
        install = false;
    }

    private static void load(Properties properties)
    {
        props = properties;
        AppResources.SERVER_HOME = getServerDir();
    }

    /** Takes the properties and starts the database for an install. */
    public static void initializeForInstall(Properties properties) throws Exception
    {
        init(properties);
        install = true;
        startDB();
    }

    /** Takes the properties and starts the database for a revert; after an install in this run, the revert is that install's. */
    public static void initializeForRevert(Properties properties) throws Exception
    {
        load(properties);
        startDB();
    }

    private static void startDB() throws Exception
    {
        PersistenceInitializer.initialize(Paths.get(getServerDir(), "conf").toString());
    }

    public static String getServerDir()
    {
        return props.getProperty("home");
    }

    public static String getPatchVersion()
    {
        return props.getProperty("patchversion");
    }

    /** Where the installer backs up what the patch replaces: Patch/<patch version>/backup under the server home. */
    public static String getBackUpDir()
    {
        return Paths.get(getServerDir(), "Patch", getPatchVersion(), "backup").toString();
    }

    public static boolean isWindows()
    {
        return OSUtil.isWindows();
    }

    /** Whether this revert follows an install in the same run, i.e. the install failed. */
    public static boolean isInstall()
    {
        return install;
    }

    public static void updateStatus(int status)
    {
        LOG.log(Level.INFO, "Patch {0}: status {1}", new Object[] { getPatchVersion(), status });
    }
}
