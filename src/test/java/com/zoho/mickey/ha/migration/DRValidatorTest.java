package com.zoho.mickey.ha.migration;

import static com.zoho.mickey.ha.dr.DRTestNode.addNode;
import static com.zoho.mickey.ha.dr.DRTestNode.nodeID;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14 with HADR on: node 127.0.0.1 with 127.0.0.2 in DC1, 127.0.0.3 and 127.0.0.4 in DC2. */
class DRValidatorTest {

    @BeforeAll
    static void node() throws Exception {
        HATestNode.create("dr-validator", "VersionHandler=com.zoho.mickey.examples.DRVersionHandler\n", "HA", "HADR");
    }

    @BeforeEach
    void nodes() throws Exception {
        // Clearing first means each test sees the same four nodes and no leftover detail rows.
        HATestNode.clean();
        addNode("127.0.0.1", "DC1");
        addNode("127.0.0.2", "DC1");
        addNode("127.0.0.3", "DC2");
        addNode("127.0.0.4", "DC2");
    }

    @AfterAll
    static void clean() throws Exception {
        HATestNode.clean();
    }

    @Test
    void aDRServerIsRefused() throws Exception {
        HATestNode.addFOSNode("127.0.0.3", 0, "alive", 44111);
        HATestNode.addFOSNode("127.0.0.4", 0, "alive", 44111);
        sql("INSERT INTO \"HADRNodeDetails\" SELECT \"NODE_ID\", ?, ?, ?, ? FROM \"HADRNodes\" WHERE \"IP\" = ?", 0, "down", "none", 44111, "127.0.0.1");
        assertFalse(DRMigration.validateDR());
    }

    @Test
    void aDCServerIsAllowedOnlyWhenTheDRServersAreDown() throws Exception {
        HATestNode.addFOSNode("127.0.0.1", 0, "down", 44111);
        HATestNode.addFOSNode("127.0.0.2", 0, "down", 44111);
        // A running DR server keeps its heartbeat in HADRNodeDetails.
        sql("INSERT INTO \"HADRNodeDetails\" SELECT \"NODE_ID\", ?, ?, ?, ? FROM \"HADRNodes\" WHERE \"IP\" = ?", 0, "alive", "none", 44111, "127.0.0.3");
        Thread heartbeat = HATestNode.heartbeat("UPDATE \"HADRNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1 WHERE \"NODE_ID\" = ?", nodeID("127.0.0.3"));
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            assertFalse(DRMigration.validateDR());
        } finally {
            // Restored in finally, so a failed assertion cannot leave stdout captured or the
            // heartbeat running against the next test's rows.
            System.setOut(out);
            heartbeat.interrupt();
            heartbeat.join();
        }
        assertTrue(console.toString().contains("One of the other DC server is alive. Upgrades can be done when all four servers are down."));
        // Both FOSNodeDetails rows are down, so the HA check passes; the refusal above comes from
        // the DR check.
        assertTrue(new HAValidator().validateHA());
    }
}
