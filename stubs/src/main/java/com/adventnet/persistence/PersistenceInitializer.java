// Replacement for the persistence layer's initializer. The database parameters are the properties
// file <server home>/conf/database_params.conf; the persistence configuration values are the
// properties file <server home>/conf/Persistence/persistence-configurations.conf. Both are read
// anew on each call. Each module's tables are plain SQL DDL in the class-path resource
// ddl/<module>.sql: initializing persistence creates every module's tables, loading a module
// creates that module's.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer
{
    private static final Logger LOG = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final String DDL_FOLDER = "ddl";

    private PersistenceInitializer()
    {
    }

    public static String getDBParamsFilePath()
    {
        return Paths.get(AppResources.SERVER_HOME, "conf", "database_params.conf").toString();
    }

    public static Properties getDBProps(String filePath)
    {
        return readProperties(Paths.get(filePath));
    }

    /** The persistence configuration value, or null when it is not set. */
    public static String getConfigurationValue(String key)
    {
        return readProperties(configurationsFile()).getProperty(key);
    }

    private static Path configurationsFile()
    {
        return Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "persistence-configurations.conf");
    }

    private static Properties readProperties(Path file)
    {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return props;
    }

    /** Creates the tables of every module. */
    public static void initialize(String confDir) throws Exception
    {
        LOG.log(Level.INFO, "Initializing persistence from {0}", confDir);
        for (String module : modules()) {
            loadModule(module);
        }
    }

    /** For a stand-alone tool: checks that the database of the server home answers. */
    public static void initializeDB(String confDir) throws SQLException
    {
        LOG.log(Level.INFO, "Connecting to the database configured under {0}", confDir);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (!connection.isValid(10)) {
                throw new SQLException("The database does not answer");
            }
        }
    }

    /** For a stand-alone tool, after initializeDB: creates the tables of every module (the flag is not used here). */
    public static void initializeMickey(boolean flag) throws Exception
    {
        initialize(Paths.get(AppResources.SERVER_HOME, "conf").toString());
    }

    /** The database server runs on its own and is not stopped here; the table definitions read are forgotten. */
    public static void stopDB()
    {
        MetaDataUtil.clearTableDefinitions();
    }

    /** Reads the persistence configuration file (values are read anew on each call), failing if it can't be read. */
    public static void loadPersistenceConfigurations() throws IOException
    {
        Path file = configurationsFile();
        if (!Files.isReadable(file)) {
            throw new IOException("Can't read " + file);
        }
        LOG.log(Level.INFO, "{0} persistence configuration values in {1}", new Object[] { readProperties(file).size(), file });
    }

    /** The configuration of the named database: the database parameters (one database is configured here). */
    public static Properties getConfigurationProps(String dbName)
    {
        return getDBProps(getDBParamsFilePath());
    }

    /** Creates the module's tables, where they don't exist yet. */
    public static void loadModule(String module) throws IOException, SQLException
    {
        String ddl;
        try (InputStream in = PersistenceInitializer.class.getClassLoader().getResourceAsStream(DDL_FOLDER + "/" + module + ".sql")) {
            if (in == null) {
                throw new IllegalArgumentException("No tables are defined for module " + module);
            }
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(ddl);
        }
        MetaDataUtil.clearTableDefinitions();
    }

    /** The names of the modules whose DDL is on the class path. */
    private static TreeSet<String> modules() throws IOException, URISyntaxException
    {
        TreeSet<String> modules = new TreeSet<>();
        Enumeration<URL> folders = PersistenceInitializer.class.getClassLoader().getResources(DDL_FOLDER);
        while (folders.hasMoreElements()) {
            URL folder = folders.nextElement();
            if ("jar".equals(folder.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) folder.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(DDL_FOLDER + "/") && n.endsWith(".sql"))
                            .forEach(n -> modules.add(n.substring(DDL_FOLDER.length() + 1, n.length() - 4)));
                }
            } else {
                for (File file : new File(folder.toURI()).listFiles((dir, name) -> name.endsWith(".sql"))) {
                    modules.add(file.getName().substring(0, file.getName().length() - 4));
                }
            }
        }
        return modules;
    }
}
