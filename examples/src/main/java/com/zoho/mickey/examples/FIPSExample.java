/*
 * The copied home is what every later step reads and writes: main seeds one credentials row, then
 * runs the handler's four steps and prints a probe after each. lastLine reads the final line of a
 * file the step appended to. query opens a fresh connection per call, binds its parameters in
 * order and returns the first column of the first row, so every probe sees what earlier steps
 * committed.
 */
package com.zoho.mickey.examples;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.fips.DefaultFIPSHandler;
import com.zoho.mickey.fips.FIPSHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;

// Does the server start-up's part in FIPS mode: on a server home, init(true),
// loadColdStartConfiguration(), updatePasswordHash() and configureDB(), printing what each did.
// The steps append to the home's files and a second run on the same home fails, so each run
// works on a fresh copy of examples/fips-server-home under target/.
public class FIPSExample
{
    public static void main(String[] args) throws Exception
    {
        Path home = Paths.get("target", "fips-server-home").toAbsolutePath();
        // Deleting first means no file left by an earlier run survives into the copy;
        // copyDirectory creates the target folder again.
        FileUtils.deleteDirectory(home.toFile());
        FileUtils.copyDirectory(new File("examples/fips-server-home"), home.toFile());
        // Both the system property and AppResources.SERVER_HOME point at the copy before
        // initialize, so code reading either one works on the copy.
        System.setProperty("server.home", home.toString());
        AppResources.SERVER_HOME = home.toString();

        // The product's database holds the superuser's credentials; a start here runs on an empty one.
        PersistenceInitializer.initialize(home.resolve("conf").toString());
        // The superuser password comes from the DB params file that initialize loaded, so the row
        // matches the running database.
        Row credentials = new Row("DBCredentialsAudit");
        credentials.set("USERNAME", "postgres");
        credentials.set("PASSWORD", PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath()).getProperty("superuser_pass"));
        // ON_DUPLICATE_PK_UPDATE overwrites an existing postgres row instead of failing on the
        // duplicate key.
        InsertQueryImpl insert = new InsertQueryImpl("DBCredentialsAudit", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
        insert.addRow(credentials);
        DataAccess.add(insert);

        FIPSHandler handler = new DefaultFIPSHandler();
        handler.init(true);
        System.out.println("init(true): DB params and DBName loaded, superuser_pass accepted");

        handler.loadColdStartConfiguration();
        System.out.println("loadColdStartConfiguration():");
        System.out.println("  conf/Authentication/extended_dd.attr ends with: " + lastLine(home.resolve("conf/Authentication/extended_dd.attr")));
        System.out.println("  conf/database_params.conf ends with: " + lastLine(home.resolve("conf/database_params.conf")));
        System.out.println("  conf/fips.security ends with: " + lastLine(home.resolve("conf/fips.security")));
        // File.list gives null when lib/fips is not a directory, so this line needs that folder to
        // exist after the step.
        System.out.println("  lib/fips holds: " + String.join(", ", new File(home.toFile(), "lib/fips").list()));

        handler.updatePasswordHash();
        System.out.println("updatePasswordHash(): default of AaaPassword.ALGORITHM is "
                + query("SELECT column_default FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "AaaPassword", "ALGORITHM"));

        // The same query runs before and after configureDB, so the two lines show the role's
        // stored hash changing; only its first 14 characters are printed.
        System.out.println("configureDB(): postgres password hash was " + query("SELECT left(rolpassword, 14) FROM pg_authid WHERE rolname = ?", "postgres"));
        handler.configureDB();
        System.out.println("configureDB(): postgres password hash is " + query("SELECT left(rolpassword, 14) FROM pg_authid WHERE rolname = ?", "postgres"));
    }

    /**
     * An empty file makes lines.size() - 1 equal -1, and get throws IndexOutOfBoundsException.
     */
    private static String lastLine(Path file) throws Exception
    {
        List<String> lines = Files.readAllLines(file);
        return lines.get(lines.size() - 1);
    }

    private static String query(String sql, Object... params) throws SQLException
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds to the first placeholder.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // The result of next is not checked; only the first row's first column is returned
                // and any further rows are ignored.
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
