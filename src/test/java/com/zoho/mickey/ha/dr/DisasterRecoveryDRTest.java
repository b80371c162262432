package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.dr.DRTestNode.addFOSNode;
import static com.zoho.mickey.ha.dr.DRTestNode.addNode;
import static com.zoho.mickey.ha.dr.DRTestNode.nodeID;
import static com.zoho.mickey.ha.dr.DRTestNode.rows;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.mickey.examples.DRVersionHandler;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A DR node (127.0.0.3) beside the DC nodes 127.0.0.1 and 127.0.0.2. It registers itself on its
 * first start (the first test: the node keeps what it registered for the JVM's life); later
 * starts find it registered. Its replication pulls conf/shared from the DC server 127.0.0.1's
 * machine folder (127.0.0.2 has none).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisasterRecoveryDRTest {
    private static final String DR = "127.0.0.3";
    /**
     * The tests put the DC builds one above, equal to or one below this value.
     */
    private static final long BUILD = new DRVersionHandler().getCurrentBuildNumber();
    private static Path home;
    private static Path dcShared;

    @BeforeAll
    static void node() throws Exception {
        home = DRTestNode.create("dr-node", DR, "dr.message.listener=" + DRTestNode.Listener.class.getName()
                + "\ndc.detectorlist=" + DRTestNode.Detector.class.getName() + "\nrepl.dirs=conf/shared\nrepl.remoteinstallationDir=/opt/dc\n");
        // Deleted on each run so a dc.txt left from before cannot pass the final pull check.
        Path machines = home.resolveSibling("dr-node-machines");
        FileUtils.deleteDirectory(machines.toFile());
        System.setProperty("filesync.machines.dir", machines.toString());
        // Each machine's folder mirrors its installation: IP, then the remote installation
        // directory, then the replicated directory.
        dcShared = Files.createDirectories(machines.resolve("127.0.0.1/opt/dc/conf/shared"));
    }

    @BeforeEach
    void dcNodes() throws Exception {
        // Node IDs change after each reinsert, so the tests look them up by IP rather than keeping
        // them.
        DRTestNode.clean();
        addNode("127.0.0.1", "DC1");
        addNode("127.0.0.2", "DC1");
        addNode(DR, "DC2");
    }

    @AfterAll
    static void clean() throws Exception {
        DRTestNode.clean();
    }

    /**
     * Callers run postStartProcess themselves, on the test thread or on a thread they can
     * interrupt.
     */
    private static DisasterRecovery start() throws Exception {
        DisasterRecovery processor = new DisasterRecovery();
        processor.initialize();
        processor.preStartProcess();
        return processor;
    }

    /**
     * Polls every 100 ms and fails with "timed out" once the given seconds pass.
     */
    private static void await(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * The DR node's counter, status and replication state, or null before it has a details row.
     * Checked exceptions are wrapped so the method fits in a BooleanSupplier.
     */
    private static List<Object> details(String ip) {
        try {
            List<List<Object>> rows = rows("SELECT \"COUNTER\", \"STATUS\", \"REPLICATION_STATE\" FROM \"HADRNodeDetails\""
                    + " JOIN \"HADRNodes\" USING (\"NODE_ID\") WHERE \"IP\" = ?", ip);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void buildNumberBehindOrAheadOfTheDCIsRefused() throws Exception {
        long dr = nodeID(DR);
        // With the DC one build ahead, the migration properties decide the outcome. A failed
        // migration gives DR_MIGRATION_FAILED, and a recorded initiator gives
        // DR_MIGRATION_IN_PROGRESS.
        addFOSNode("127.0.0.1", BUILD + 1);
        addFOSNode("127.0.0.2", BUILD);
        sql("INSERT INTO \"HADRNodeProperties\" VALUES (?, ?, ?), (?, ?, ?)", dr, "IS_MIGRATION_NEEDED", "true", dr, "IS_MIGRATION_FAILED", "true");
        DRException behind = assertThrows(DRException.class, () -> start().postStartProcess());
        assertEquals(DRErrorCode.DR_MIGRATION_FAILED, behind.getErrorCode());

        sql("UPDATE \"HADRNodeProperties\" SET \"KEY\" = ?, \"VALUE\" = ? WHERE \"KEY\" = ?", "MIGRATION_INITIATOR", "127.0.0.1", "IS_MIGRATION_FAILED");
        assertEquals(DRErrorCode.DR_MIGRATION_IN_PROGRESS, assertThrows(DRException.class, () -> start().postStartProcess()).getErrorCode());

        sql("UPDATE \"FOSNodeDetails\" SET \"BUILD_NUMBER\" = ?", BUILD - 1);
        // With every DC build one behind, the node is ahead and is refused before it writes a
        // details row.
        IllegalStateException ahead = assertThrows(IllegalStateException.class, () -> start().postStartProcess());
        assertTrue(ahead.getMessage().startsWith("Build number returned by version handler is greater"));
        assertEquals(null, details(DR));
    }

    @Test
    @Order(1)
    void registersAliveKeepsItsHeartbeatAndIsMarkedDownOnStop() throws Exception {
        // Removing the node's row makes this start register it anew; that registration is kept for
        // the rest of the JVM.
        sql("DELETE FROM \"HADRNodes\" WHERE \"IP\" = ?", DR);
        addFOSNode("127.0.0.1", BUILD);
        addFOSNode("127.0.0.2", BUILD);
        // A counter that keeps rising keeps the node waiting.
        Thread ticker = DRTestNode.heartbeat(300, "UPDATE \"FOSNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1");
        DisasterRecovery processor = start();
        Thread startup = new Thread(() -> {
            try {
                processor.postStartProcess();
            } catch (Exception e) {
                // interrupted by the shutdown below
            }
        });
        startup.start();
        try {
            // A counter of at least 2 shows the node has raised its own heartbeat after
            // registering.
            await(() -> details(DR) != null && (Long) details(DR).get(0) >= 2, 10);
            assertEquals(List.of("alive", "ready"), details(DR).subList(1, 3));
            assertEquals(List.of(List.of("DC2")), rows("SELECT \"DC\" FROM \"HADRNodes\" WHERE \"IP\" = ?", DR));
        } finally {
            startup.interrupt();
            startup.join(5000);
            ticker.interrupt();
        }
        processor.stopProcess();
        Thread.sleep(1500);
        // The counter is read twice, 1.5 seconds apart. An unchanged value with status down shows
        // the heartbeat stopped on stopProcess.
        long counter = (Long) details(DR).get(0);
        Thread.sleep(1500);
        assertEquals(List.of(counter, "down"), details(DR).subList(0, 2));
    }

    @Test
    void takesOverOnceEveryDCServerIsDown() throws Exception {
        addFOSNode("127.0.0.1", BUILD);
        addFOSNode("127.0.0.2", BUILD);
        // A takeover row left over from an earlier takeover must not decide the race.
        sql("INSERT INTO \"HADRProperties\" VALUES (?, ?)", "DR_TAKEOVER", "127.0.0.4");
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        sql("INSERT INTO \"HADRNodeProperties\" VALUES (?, ?, ?)", nodeID("127.0.0.1"), "HTTP", "http://127.0.0.1:" + web.getAddress().getPort() + "/");
        Thread ticker = DRTestNode.heartbeat(300, "UPDATE \"FOSNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1 WHERE \"IP\" = ?", "127.0.0.1");
        AtomicReference<Exception> failure = new AtomicReference<>();
        DisasterRecovery processor = start();
        Thread startup = new Thread(() -> {
            try {
                processor.postStartProcess();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        startup.start();
        try {
            await(() -> details(DR) != null, 10);
            assertTrue(rows("SELECT * FROM \"HADRProperties\"").isEmpty());
            // A rising counter, then a web server that still answers, keep the node waiting.
            Thread.sleep(4000);
            assertTrue(startup.isAlive());
            ticker.interrupt();
            Thread.sleep(5000);
            assertTrue(startup.isAlive());
            assertEquals(0, DRTestNode.Detector.CALLS.get());
            // Pulled by the pass the takeover completes (the scheduled one ran at the start).
            Files.writeString(dcShared.resolve("dc.txt"), "dc");
            // With the web server gone, the detector is asked and answers up on its first call.
            // The node goes back to the heartbeats, and the second call's down answer lets the
            // takeover finish within the 40-second join.
            web.stop(0);
            startup.join(40000);
        } finally {
            ticker.interrupt();
            startup.interrupt();
            web.stop(0);
        }
        assertFalse(startup.isAlive());
        assertEquals(null, failure.get());
        // The detector reported the DC up once, which sent the node back to the heartbeats.
        assertEquals(2, DRTestNode.Detector.CALLS.get());
        assertEquals(Set.of("127.0.0.1", "127.0.0.2"), DRTestNode.Detector.asked);
        // After the takeover, DR_TAKEOVER names this node. FOSNodeDetails holds only the node's
        // own row at counter 0, and both DC nodes have fresh details rows at counter 0.
        assertEquals(List.of(List.of(DR)), rows("SELECT \"VALUE\" FROM \"HADRProperties\" WHERE \"KEY\" = ?", "DR_TAKEOVER"));
        assertEquals(List.of(List.of(DR, 0L, "alive", "none", BUILD)), rows("SELECT * FROM \"FOSNodeDetails\""));
        assertEquals(List.of(List.of(nodeID("127.0.0.1"), 0L, "alive", "none", BUILD), List.of(nodeID("127.0.0.2"), 0L, "alive", "none", BUILD)),
                rows("SELECT * FROM \"HADRNodeDetails\" ORDER BY \"NODE_ID\""));
        // Waits at most a second for the listener's status message.
        DRStatus status = (DRStatus) DRTestNode.Listener.MESSAGES.poll(1, TimeUnit.SECONDS);
        assertEquals(DRStatusCode.DR_TAKEOVER_SUCCESS, status.getDrStatusCode());
        assertEquals(DR, status.getServerIP());
        assertEquals("dc", Files.readString(home.resolve("conf/shared/dc.txt")));
    }
}
