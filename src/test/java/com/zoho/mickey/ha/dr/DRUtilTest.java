package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.dr.DRTestNode.addFOSNode;
import static com.zoho.mickey.ha.dr.DRTestNode.addNode;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mickey.TestServerHome;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The heartbeat checks of a DR node (127.0.0.3) on the DC server 127.0.0.1: a peer is down after two polls in a row without a rise. */
class DRUtilTest {
    private static final String DC = "127.0.0.1";

    @BeforeAll
    static void node() throws Exception {
        Path home = DRTestNode.create("util-node", "127.0.0.3", "");
        // Overwrites the file the node was created with, raising the retry count from 1 to 2. This
        // is what makes two polls in a row without a rise, rather than one, mark the peer down.
        TestServerHome.write(home.resolve("conf/ha-dr.conf"),
                "ipaddr=127.0.0.3\nupdatecounter.interval=1\nratioOfPollIntervaltoUpdateCounter=1\nupdatecounter.failureRetryCount=2\n");
        addNode(DC, "DC1");
        addNode("127.0.0.3", "DC2");
        addFOSNode(DC, 1);
    }

    @AfterAll
    static void clean() throws Exception {
        DRTestNode.clean();
    }

    @Test
    void aPeerThatMissesSomePollsIsAliveUntilItsCounterStops() throws Exception {
        // A rise every one and a half seconds: some polls miss it, never two in a row.
        Thread ticker = DRTestNode.heartbeat(1500, "UPDATE \"FOSNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1 WHERE \"IP\" = ?", DC);
        AtomicBoolean down = new AtomicBoolean();
        // isHeartBeatFailed blocks until it decides the peer is down, so it runs on its own
        // thread. After 9 seconds of rises it must still be waiting. Once the ticker stops, it
        // must return true within the 10-second join.
        Thread monitor = new Thread(() -> {
            try {
                down.set(DRUtil.isHeartBeatFailed(true, DC, false));
            } catch (InterruptedException e) {
                // the test ends
            }
        });
        monitor.start();
        try {
            Thread.sleep(9000);
            assertTrue(monitor.isAlive());
        } finally {
            ticker.interrupt();
            monitor.join(10000);
            monitor.interrupt();
        }
        assertTrue(down.get());
    }

    @Test
    void aFailedReadCountsAsAPollWithoutARiseAndAnUnknownNodeHasNoEntry() throws Exception {
        assertFalse(DRUtil.checkEntryInDCDR("127.0.0.9"));
        // With the table renamed, every read of the counter fails. The call still returns true
        // with the final flag set, and the finally block renames the table back.
        sql("ALTER TABLE \"FOSNodeDetails\" RENAME TO \"FOSNodeDetailsAway\"");
        try {
            assertTrue(DRUtil.isHeartBeatFailed(true, DC, true));
        } finally {
            sql("ALTER TABLE \"FOSNodeDetailsAway\" RENAME TO \"FOSNodeDetails\"");
        }
    }
}
