/*
 * Tests the FIPS handler against a live PostgreSQL, logging in as postgres with an empty password.
 * Each test builds a server home with a persistence configuration and database parameters, then
 * runs `init` as a cold start (true) or warm start (false) before calling one step. The checks
 * read files written under the home, column defaults from information_schema, and role hashes from
 * pg_authid. The helpers open a new connection for every call, so nothing is shared between
 * statements. Tests that change roles, tables or defaults put them back in finally blocks.
 */
package com.zoho.mickey.fips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.TestServerHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;

class DefaultFIPSHandlerTest {

    /**
     * Overridable with the test.db.url system property, and the same database is used by every
     * test here.
     */
    private static final String URL = System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test");

    /** A fresh server home whose persistence configuration is the given lines. */
    private static Path home(String name, String configuration) throws Exception {
        Path home = TestServerHome.create(name);
        TestServerHome.write(home.resolve("conf/Persistence/persistence-configurations.conf"), configuration);
        return home;
    }

    /**
     * Appends rather than replacing, so a key written twice has two lines. The tests rely on the
     * later line taking effect, as the 16-character password does after the 15-character one.
     */
    private static void addDBParams(Path home, String params) throws Exception {
        Files.writeString(home.resolve("conf/database_params.conf"), Files.readString(home.resolve("conf/database_params.conf")) + params);
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "postgres", "");
    }

    private static void execute(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Every argument is bound as a string. Returns the first column of the first row, or null when
     * there are no rows.
     */
    private static String queryValue(String sql, String... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void update(String sql, String... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Null when the role exists with no password, or when no role has that name.
     */
    private static String passwordHash(String role) throws Exception {
        return queryValue("SELECT rolpassword FROM pg_authid WHERE rolname = ?", role);
    }

    /** Whether a SCRAM-SHA-256$iterations:salt$storedKey:serverKey hash is the one of the password. */
    private static boolean scramMatches(String hash, String password) throws Exception {
        // Splitting on both separators gives the prefix, iterations, salt, stored key and server
        // key, at indexes 0 to 4.
        String[] parts = hash.split("[$:]");
        // This is the SCRAM-SHA-256 salted password: PBKDF2 with HMAC-SHA-256, the stored salt and
        // iteration count, and a 256-bit output.
        byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(),
                Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]), 256)).getEncoded();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salted, "HmacSHA256"));
        // The stored key is SHA-256 of the client key, and the client key is HMAC-SHA-256 of
        // "Client Key" under the salted password.
        byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(mac.doFinal("Client Key".getBytes()));
        // Only the stored key is compared; the server key part is not checked.
        return Base64.getEncoder().encodeToString(storedKey).equals(parts[3]);
    }

    @Test
    void initChecksSuperuserPasswordOnColdStartAndInitialisesPersistenceOnWarmStart() throws Exception {
        Path home = home("fips-init", "DBName=postgres\n");
        // "only-15-chars-x" has 15 characters, one under the limit, while "sixteen-chars-16" has
        // exactly 16 and is accepted.
        addDBParams(home, "superuser_pass=only-15-chars-x\n");
        Exception refused = assertThrows(Exception.class, () -> new DefaultFIPSHandler().init(true));
        assertTrue(refused.getMessage().startsWith("SuperUser password length"));

        addDBParams(home, "superuser_pass=sixteen-chars-16\n");
        // Dropping the table shows which start creates it. to_regclass gives null while the table
        // is missing, then the quoted name once the warm start has created it.
        execute("DROP TABLE IF EXISTS \"AaaPassword\"");
        DefaultFIPSHandler handler = new DefaultFIPSHandler();
        handler.init(true);
        assertEquals("sixteen-chars-16", handler.dbProps.getProperty("superuser_pass"));
        assertEquals(null, queryValue("SELECT to_regclass(?)::text", "\"AaaPassword\""));
        handler.init(false);
        assertEquals("\"AaaPassword\"", queryValue("SELECT to_regclass(?)::text", "\"AaaPassword\""));
    }

    @Test
    void initRefusesMsSqlBelowVersion13() throws Exception {
        Path home = home("fips-mssql", "DBName=mssql\n");
        // 12.0 is refused and 13.0 accepted. The appended later line is the one read.
        addDBParams(home, "version=12.0\n");
        assertThrows(IllegalArgumentException.class, () -> new DefaultFIPSHandler().init(true));
        addDBParams(home, "version=13.0\n");
        new DefaultFIPSHandler().init(true);
    }

    @Test
    void coldStartConfigurationAppendsSettingsAndCopiesFipsFilesOnce() throws Exception {
        Path home = home("fips-cold", "DBName=postgres\n");
        // Starts empty so the file's whole content afterwards is the single appended line.
        TestServerHome.write(home.resolve("conf/Authentication/extended_dd.attr"), "");
        TestServerHome.write(home.resolve("tools/fips/conf/fips.security"), "# fips\n");
        TestServerHome.write(home.resolve("tools/fips/conf/fips_wrapper.conf"), "# wrapper\n");
        String[] jars = { "bc-fips.jar", "bctls-fips.jar", "bcpkix-fips.jar" };
        for (String jar : jars) {
            TestServerHome.write(home.resolve("tools/fips/lib/" + jar), jar);
        }
        Files.createDirectories(home.resolve("jre"));
        DefaultFIPSHandler handler = new DefaultFIPSHandler();
        handler.init(true);
        handler.loadColdStartConfiguration();

        // Each appended setting begins with a newline. fips.security gains the securerandom line,
        // while the wrapper file and the three jars are copied unchanged.
        assertEquals("\nAaaPassword.ALGORITHM.defaultvalue = PBKDF2WithHmacSHA512", Files.readString(home.resolve("conf/Authentication/extended_dd.attr")));
        assertTrue(Files.readString(home.resolve("conf/database_params.conf")).endsWith("\ndb.default.authmode = scram-sha-256"));
        assertEquals("# fips\nsecurerandom.source=file:/dev/urandom", Files.readString(home.resolve("conf/fips.security")));
        assertEquals("# wrapper\n", Files.readString(home.resolve("conf/fips_wrapper.conf")));
        for (String jar : jars) {
            assertEquals(jar, Files.readString(home.resolve("lib/fips/" + jar)));
        }
        // the copies don't overwrite, so a second run fails
        assertThrows(RuntimeException.class, handler::loadColdStartConfiguration);
    }

    @Test
    void passwordHashDefaultBecomesPbkdf2() throws Exception {
        Path home = home("fips-hash", "DBName=postgres\n");
        TestServerHome.write(home.resolve("conf/Authentication/extended_dd.attr"), "");
        DefaultFIPSHandler handler = new DefaultFIPSHandler();
        handler.init(true);
        // The table is dropped so the default read afterwards comes from this call alone. The
        // finally block removes it so later tests see no default.
        execute("DROP TABLE IF EXISTS \"AaaPassword\"");
        try {
            handler.updatePasswordHash();
            assertEquals("'PBKDF2WithHmacSHA512'::character varying", queryValue(
                    "SELECT column_default FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "AaaPassword", "ALGORITHM"));
        } finally {
            execute("ALTER TABLE \"AaaPassword\" ALTER COLUMN \"ALGORITHM\" DROP DEFAULT");
        }
    }

    @Test
    void configureDBReplacesShortPasswordsOfBundledPostgresAndRehashesSuperuser() throws Exception {
        // A nanoTime suffix keeps the role names apart from those of any earlier run that failed
        // before its cleanup.
        String app = "fips_app_" + System.nanoTime();
        String repl = "fips_repl_" + System.nanoTime();
        String superPassword = "superuser-password-16";
        Path home = home("fips-db", "DBName=postgres\ndb.ha.enabled=true\n");
        PersistenceInitializer.loadModule("Persistence");
        // Saved so the finally block can restore the superuser's own hash, or clear it when it was
        // null.
        String oldSuperHash = passwordHash("postgres");
        try {
            // md5 encryption gives the new roles non-SCRAM hashes, so a SCRAM prefix later shows a
            // rehash. Both role passwords are 12 characters, under 16.
            execute("SET password_encryption = 'md5'", "CREATE ROLE " + app + " LOGIN PASSWORD 'short-app-pw'",
                    "CREATE ROLE " + repl + " LOGIN PASSWORD 'short-repl-pw'", "ALTER ROLE postgres PASSWORD '" + superPassword.replace("'", "''") + "'",
                    "GRANT SELECT ON \"DBCredentialsAudit\" TO " + app);
            // Stores the superuser's 21-character password under its name, replacing any earlier
            // row for postgres.
            update("INSERT INTO \"DBCredentialsAudit\" VALUES (?, ?) ON CONFLICT (\"USERNAME\") DO UPDATE SET \"PASSWORD\" = EXCLUDED.\"PASSWORD\"",
                    "postgres", superPassword);
            TestServerHome.write(home.resolve("conf/database_params.conf"), "url=" + URL + "\nusername=" + app
                    + "\npassword=short-app-pw\nrepl.username=" + repl + "\nrepl.password=short-repl-pw\nbundled=false\n");
            String appHash = passwordHash(app);
            DefaultFIPSHandler handler = new DefaultFIPSHandler();
            handler.init(true);
            handler.configureDB();
            // With bundled=false, configureDB leaves the short application password and its hash
            // alone.
            assertEquals(appHash, passwordHash(app));

            addDBParams(home, "bundled=true\n");
            handler.init(true);
            handler.configureDB();
            // For a bundled database, the handler put a new password into dbProps and set it on
            // the role as a SCRAM hash.
            String newPassword = handler.dbProps.getProperty("password");
            assertTrue(newPassword.length() >= 16);
            assertTrue(scramMatches(passwordHash(app), newPassword));
            assertTrue(passwordHash(repl).startsWith("SCRAM-SHA-256$"));
            // the superuser's password from DBCredentialsAudit is long enough, so it is kept and stored again
            assertTrue(scramMatches(passwordHash("postgres"), superPassword));
        } finally {
            String oldPassword;
            try (Connection c = connect()) {
                // The old hash is escaped as a SQL literal so it can be written back as it was.
                oldPassword = oldSuperHash == null ? "NULL" : "'" + c.unwrap(PGConnection.class).escapeLiteral(oldSuperHash) + "'";
            }
            execute("ALTER ROLE postgres PASSWORD " + oldPassword);
            update("DELETE FROM \"DBCredentialsAudit\" WHERE \"USERNAME\" = ?", "postgres");
            // DROP OWNED BY removes the grant on DBCredentialsAudit first; a role that still holds
            // privileges cannot be dropped.
            execute("DROP OWNED BY " + app, "DROP ROLE " + app, "DROP ROLE IF EXISTS " + repl);
        }
    }
}
