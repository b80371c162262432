/*
 * Tests HAValidator.validateHA with HADR off, capturing stdout and the HAValidator logger for each
 * test. The home adds Detector to master.detectorlist; its verdict comes from a static flag that
 * is reset to down before each test. The cases check a missing node row, a peer with a higher
 * build, and how the peer's heartbeat, status and the detector combine.
 */
package com.zoho.mickey.ha.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.dr.DRTestNode;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14 with HADR off: an upgrade of node 127.0.0.1 beside 127.0.0.2. */
class HAValidatorTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StringBuilder log = new StringBuilder();
    /**
     * Appends each record's unformatted message, so assertions can match the logged text directly.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.append(record.getMessage()).append('\n');
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private PrintStream out;

    @BeforeAll
    static void node() throws Exception {
        Path home = HATestNode.create("validator", "", "HA");
        // Appended to ha.conf so that the validator's detector list includes the test Detector.
        Files.writeString(home.resolve("conf/ha.conf"), "master.detectorlist=" + Detector.class.getName() + "\n", StandardOpenOption.APPEND);
    }

    @BeforeEach
    void capture() {
        out = System.out;
        System.setOut(new PrintStream(console, true));
        Logger.getLogger(HAValidator.class.getName()).addHandler(logHandler);
        // Every test starts with the detector reporting the peer as down.
        Detector.down = true;
    }

    @AfterEach
    void release() throws Exception {
        System.setOut(out);
        // Removed so the handler does not keep collecting records after this test's instance is
        // done.
        Logger.getLogger(HAValidator.class.getName()).removeHandler(logHandler);
        HATestNode.clean();
    }

    @AfterAll
    static void clean() throws Exception {
        HATestNode.clean();
    }

    @Test
    void withoutNodeRowsTheErrorIsShown() {
        // With no FOSNodeDetails rows, validation fails and prints the error.
        assertFalse(new HAValidator().validateHA());
        assertTrue(console.toString().contains("Problem while validating High Availability Setup."));
    }

    @Test
    void aNodeWithAHigherBuildIsNamed() throws Exception {
        HATestNode.addFOSNode("127.0.0.1", 0, "down", 44110);
        HATestNode.addFOSNode("127.0.0.2", 0, "down", 44111);
        assertFalse(new HAValidator().validateHA());
        // This node is on 44110 and the peer on 44111, so the peer is named in the log.
        assertTrue(log.toString().contains("Other node :[127.0.0.2] in the system has higher build number :[44111]"), log.toString());
    }

    @Test
    void thePeerMustBeDownByHeartbeatAndEveryDetector() throws Exception {
        HATestNode.addFOSNode("127.0.0.1", 0, "down", 44111);
        HATestNode.addFOSNode("127.0.0.2", 0, "alive", 44111);
        Thread heartbeat = HATestNode.heartbeat("127.0.0.2");
        try {
            // The peer is alive with a rising counter, so validation fails even though the
            // detector says down.
            assertFalse(new HAValidator().validateHA());
        } finally {
            heartbeat.interrupt();
            heartbeat.join();
        }
        assertTrue(console.toString().contains("Other node : [127.0.0.2] is alive."));

        // The heartbeat has stopped but the status is still alive, so the detector decides: up
        // fails, down passes.
        Detector.down = false;
        assertFalse(new HAValidator().validateHA());
        Detector.down = true;
        assertTrue(new HAValidator().validateHA());

        // With the status set to down, validation passes even while the detector reports the peer
        // up.
        DRTestNode.sql("UPDATE \"FOSNodeDetails\" SET \"STATUS\" = ?, \"COUNTER\" = \"COUNTER\" + 1 WHERE \"IP\" = ?", "down", "127.0.0.2");
        Detector.down = false;
        assertTrue(new HAValidator().validateHA());
    }

    /** A master.detectorlist detector of the tests: reports what the test sets. */
    public static class Detector implements MasterHealthDetector {
        /**
         * volatile makes the test thread's writes visible to whichever thread calls isMasterDown.
         */
        static volatile boolean down;

        @Override
        public void initialize(HAConfig config) {
        }

        @Override
        public boolean isMasterDown(String ip) {
            // The same answer is given for every IP.
            return down;
        }

        @Override
        public String getName() {
            return "test detector";
        }
    }
}
