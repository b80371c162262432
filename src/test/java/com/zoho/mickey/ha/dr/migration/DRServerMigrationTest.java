/*
 * Tests how the DC node's server home is mirrored to two DR servers. Each DR server is a folder
 * under filesync.machines.dir and is flagged for migration in HADRNodeProperties. The home is
 * built once with one file to copy and three files the exclusions must drop. Before each test the
 * node tables and machine folders are rebuilt, so both DR servers start flagged, each with a stale
 * file and a peer-only file. Two tests run the stand-alone tool in a child JVM through runTool,
 * and the third starts the DisasterRecovery processor in this JVM and waits for its migration
 * thread.
 */
package com.zoho.mickey.ha.dr.migration;

import static com.zoho.mickey.ha.dr.DRTestNode.addFOSNode;
import static com.zoho.mickey.ha.dr.DRTestNode.addNode;
import static com.zoho.mickey.ha.dr.DRTestNode.rows;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mickey.TestServerHome;
import com.zoho.mickey.examples.DRServerMigrationExample;
import com.zoho.mickey.ha.dr.DRTestNode;
import com.zoho.mickey.ha.dr.DisasterRecovery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The DC node 127.0.0.1 migrating its server home to the DR servers 127.0.0.3 and 127.0.0.4. */
class DRServerMigrationTest {
    /**
     * Stored as each DR server's MIGRATION_PROPERTIES. The logs folder, conf/secret.txt and *.tmp
     * files are not pushed, and peer-data on the DR side is left alone; the empty last key
     * excludes no peer files.
     */
    private static final String MIRROR_PROPS = "toExclude=logs\ntoExcludeFiles=conf/secret.txt,*.tmp\ntoExcludeInPeer=peer-data\ntoExcludeFilesInPeer=\n";
    private static Path home;
    private static Path machines;

    @BeforeAll
    static void node() throws Exception {
        // The listener named here prints each published DR status, and the failed-push test counts
        // that line in the tool's output.
        home = DRTestNode.create("dr-migration-dc", "127.0.0.1", "dr.message.listener=com.zoho.mickey.examples.DRStatusListener\n");
        machines = home.resolveSibling("dr-migration-machines");
        // Set in this JVM for the in-process start-up test; runTool passes the same folder to the
        // child JVM, so both write to one place.
        System.setProperty("filesync.machines.dir", machines.toString());
        // Only run.bat should reach the DR servers; the next three are dropped by toExclude=logs
        // and by toExcludeFiles (conf/secret.txt and the *.tmp pattern).
        TestServerHome.write(home.resolve("bin/run.bat"), "run");
        TestServerHome.write(home.resolve("logs/server.log"), "log");
        TestServerHome.write(home.resolve("conf/secret.txt"), "secret");
        TestServerHome.write(home.resolve("lib/cache.tmp"), "tmp");
    }

    @BeforeEach
    void flagDRServers() throws Exception {
        DRTestNode.clean();
        // Deleting the machine folders keeps one test's pushes from showing up in the next test's
        // file sets.
        FileUtils.deleteDirectory(machines.toFile());
        addNode("127.0.0.1", "DC1");
        addNode("127.0.0.2", "DC1");
        addFOSNode("127.0.0.1", 1);
        addFOSNode("127.0.0.2", 1);
        for (String ip : new String[] { "127.0.0.3", "127.0.0.4" }) {
            // INSTALLATION_DIR C:/dr-home maps to the folder <ip>/dr-home under the machines
            // folder, which is where the writes below and the assertions look.
            long node = addNode(ip, "DC2");
            sql("INSERT INTO \"HADRNodeProperties\" VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", node, "INSTALLATION_DIR", "C:/dr-home",
                    node, "IS_MIGRATION_NEEDED", "true", node, "MIGRATION_PROPERTIES", MIRROR_PROPS);
            // The peer's own data stays; what the server home lacks goes.
            TestServerHome.write(machines.resolve(ip + "/dr-home/peer-data/keep.txt"), "keep");
            // stale.bat is not in MIRRORED, so a push must delete what the home lacks, outside
            // peer-data.
            TestServerHome.write(machines.resolve(ip + "/dr-home/bin/stale.bat"), "stale");
        }
    }

    @AfterAll
    static void clean() throws Exception {
        DRTestNode.clean();
    }

    /** The files under the folder, as '/'-separated relative paths. */
    private static Set<String> files(Path dir) throws Exception {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Backslashes become '/' so Windows-style separators still compare equal to the
            // entries of MIRRORED.
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/')).collect(Collectors.toSet());
        }
    }

    /**
     * The exact file set expected in a DR folder after a successful push: no logs, secret.txt,
     * cache.tmp or stale.bat, while peer-data/keep.txt survives.
     */
    private static final Set<String> MIRRORED = Set.of("bin/run.bat", "peer-data/keep.txt", "conf/ha-dr.conf", "conf/fos.conf",
            "conf/database_params.conf", "conf/Persistence/persistence-configurations.conf", "conf/FOS/module-startstop-processors.xml");

    /** The tool as the stand-alone tool runner starts it: its own JVM, which it ends itself. */
    private static String runTool(int exitValue) throws Exception {
        // This JVM's os.name is DRTestNode.OS_NAME while the process starts, and afterwards is
        // left at the value the child gets through -D.
        System.setProperty("os.name", DRTestNode.OS_NAME);
        // The child uses this JVM's java binary and classpath, and receives server.home and the
        // machines folder as system properties.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, "-Dfilesync.machines.dir=" + machines, "-Dos.name=Linux (Windows)", DRServerMigrationExample.class.getName())
                .redirectErrorStream(true).start();
        System.setProperty("os.name", "Linux (Windows)");
        // The output is read to its end before waiting, which also keeps the child from blocking
        // on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The output becomes the assertion message, so a wrong exit value shows what the tool
        // printed.
        assertEquals(exitValue, process.exitValue(), output);
        return output;
    }

    @Test
    void standAloneToolMirrorsTheServerHomeToEachFlaggedDRServer() throws Exception {
        String output = runTool(0);
        assertTrue(output.contains("Migration successfully completed for all the specified DR servers."), output);
        for (String ip : new String[] { "127.0.0.3", "127.0.0.4" }) {
            assertEquals(MIRRORED, files(machines.resolve(ip + "/dr-home")));
        }
        // After a successful push, only the two INSTALLATION_DIR rows remain; both servers'
        // IS_MIGRATION_NEEDED and MIGRATION_PROPERTIES rows are gone.
        assertEquals(List.of(List.of("INSTALLATION_DIR"), List.of("INSTALLATION_DIR")), rows("SELECT \"KEY\" FROM \"HADRNodeProperties\""));

        // With no server still flagged, a second run does nothing and still exits 0.
        output = runTool(0);
        assertTrue(output.contains("Migration are already initiated or no migration is required for DR servers."), output);
    }

    @Test
    void standAloneToolRecordsAndPublishesAFailedPush() throws Exception {
        // The folder standing for 127.0.0.4 can't be written.
        FileUtils.deleteDirectory(machines.resolve("127.0.0.4").toFile());
        Files.writeString(machines.resolve("127.0.0.4"), "not a machine");
        // A failed push still ends with exit value 0.
        String output = runTool(0);
        assertTrue(output.contains("Push task failed for server :: 127.0.0.4"), output);
        // The failure is published once, and reaches the configured listener once.
        assertEquals(2, output.split("DR status: DR_MIGRATION_FAILED \\[127.0.0.4\\] Migration to DR servers \\[127.0.0.4\\] failed.", -1).length, output);
        assertTrue(output.contains("Migration failed for one of the server."), output);
        assertEquals(MIRRORED, files(machines.resolve("127.0.0.3/dr-home")));
        assertEquals(List.of(List.of("127.0.0.3", "INSTALLATION_DIR"), List.of("127.0.0.4", "INSTALLATION_DIR"), List.of("127.0.0.4", "IS_MIGRATION_FAILED"),
                List.of("127.0.0.4", "IS_MIGRATION_NEEDED"), List.of("127.0.0.4", "MIGRATION_PROPERTIES")),
                rows("SELECT \"IP\", \"KEY\" FROM \"HADRNodeProperties\" JOIN \"HADRNodes\" USING (\"NODE_ID\") ORDER BY 1, 2"));
    }

    @Test
    void dcNodeStartUpClaimsUnclaimedDRServersAndPushesThem() throws Exception {
        // Another DC server has claimed the DR servers: this one gets nothing.
        sql("INSERT INTO \"HADRNodeProperties\" SELECT \"NODE_ID\", ?, ? FROM \"HADRNodes\" WHERE \"DC\" = ?", "MIGRATION_INITIATOR", "127.0.0.2", "DC2");
        startDCNode();
        assertFalse(Files.exists(machines.resolve("127.0.0.3/dr-home/bin/run.bat")));
        // 8 rows means 3 per DR server times 2, plus the 2 initiator rows; nothing was consumed or
        // added.
        assertEquals(8, rows("SELECT * FROM \"HADRNodeProperties\"").size());

        sql("DELETE FROM \"HADRNodeProperties\" WHERE \"KEY\" = ?", "MIGRATION_INITIATOR");
        startDCNode();
        for (String ip : new String[] { "127.0.0.3", "127.0.0.4" }) {
            assertEquals(MIRRORED, files(machines.resolve(ip + "/dr-home")));
        }
        // The two rows left are the INSTALLATION_DIR rows, after the pushes cleared the flags.
        assertEquals(2, rows("SELECT * FROM \"HADRNodeProperties\"").size());
    }

    private static void startDCNode() throws Exception {
        DisasterRecovery processor = new DisasterRecovery();
        // The lifecycle calls run in start-up order; postStartProcess is where the migration
        // thread is expected to start.
        processor.initialize();
        processor.preStartProcess();
        processor.postStartProcess();
        // The snapshot only holds threads alive at this moment; if no MigrationToDRServers thread
        // is running, as when another node has claimed the servers, the loop waits for nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MigrationToDRServers")) {
                thread.join(30000);
            }
        }
    }
}
