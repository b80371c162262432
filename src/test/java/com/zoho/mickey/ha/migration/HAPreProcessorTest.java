package com.zoho.mickey.ha.migration;

import static com.zoho.mickey.ha.dr.DRTestNode.rows;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.zoho.mickey.TestServerHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 12: the pre-processor's install and revert on node 127.0.0.1. */
class HAPreProcessorTest {

    @AfterEach
    void clean() throws Exception {
        HATestNode.clean();
    }

    @Test
    void installWithHAOffTouchesNothing() throws Exception {
        // No processors are listed, so HA is off: install succeeds and writes no dump.
        Path home = HATestNode.patchedNode("pre-ha-off", HATestNode.CONF);
        assertEquals(1, new HAPreProcessor().install(HATestNode.props(home)));
        assertFalse(Files.exists(home.resolve("HATables.json")));
    }

    @Test
    void installCompletesReplicationFromTheLastServingPeerAndDumpsTheHATables() throws Exception {
        Path home = HATestNode.patchedNode("pre-install", HATestNode.CONF, "HA");
        // The peer's SERVING_TIME, 2000, is later than this node's 1000, so the peer served last
        // and install replicates from it.
        sql("INSERT INTO \"HAProperties\" VALUES (?, ?, ?), (?, ?, ?)", "127.0.0.1", "SERVING_TIME", "1000", "127.0.0.2", "SERVING_TIME", "2000");
        // conf/shared is the replicated folder (repl.dirs in ha.conf): the peer has new.txt and
        // this node has only old.txt.
        TestServerHome.write(HATestNode.peer(home).resolve("conf/shared/new.txt"), "from the peer");
        TestServerHome.write(home.resolve("conf/shared/old.txt"), "stale");

        assertEquals(1, new HAPreProcessor().install(HATestNode.props(home)));

        assertEquals("from the peer", Files.readString(home.resolve("conf/shared/new.txt")));
        // Replication makes the local folder match the peer's, so old.txt is removed.
        assertFalse(Files.exists(home.resolve("conf/shared/old.txt")));
        List<List<Object>> own = rows("SELECT \"VALUE\" FROM \"HAProperties\" WHERE \"IP\" = ? AND \"KEY\" = ?", "127.0.0.1", "SERVING_TIME");
        // This node's time now exceeds the peer's 2000, which makes it the last serving node for
        // the second install below.
        assertTrue(Long.parseLong((String) own.get(0).get(0)) > 2000);
        JSONObject dump = new JSONObject(Files.readString(home.resolve("HATables.json")));
        assertEquals(2, dump.getJSONObject("FOSNodeDetails").getJSONArray("rows").length());
        assertEquals(2, dump.getJSONObject("HAProperties").getJSONArray("rows").length());

        // Now the last serving node, nothing is replicated; a local ha-dd.xml means no dump.
        Files.delete(home.resolve("HATables.json"));
        // new.txt is deleted so a second replication would show up by its return.
        Files.delete(home.resolve("conf/shared/new.txt"));
        // A local ha-dd.xml is present, so install takes no dump.
        TestServerHome.write(home.resolve("conf/HA/ha-dd.xml"), "<data-dictionary/>\n");
        assertEquals(1, new HAPreProcessor().install(HATestNode.props(home)));
        assertFalse(Files.exists(home.resolve("conf/shared/new.txt")));
        assertFalse(Files.exists(home.resolve("HATables.json")));
    }

    @Test
    void installFailsWhenThePeerCannotBeReplicatedFrom() throws Exception {
        Path home = HATestNode.patchedNode("pre-install-fails", HATestNode.CONF, "HA");
        // Only the peer has a serving time, but no peer folder was written, so replication fails.
        sql("INSERT INTO \"HAProperties\" VALUES (?, ?, ?)", "127.0.0.2", "SERVING_TIME", "2000");
        assertEquals(9, new HAPreProcessor().install(HATestNode.props(home)));
        // On failure, this node's serving time is not recorded.
        assertTrue(rows("SELECT * FROM \"HAProperties\" WHERE \"IP\" = ?", "127.0.0.1").isEmpty());
    }

    @Test
    void revertReloadsTheDumpMirrorsTheHomeRevertsDRMigrationAndBuildNumbers() throws Exception {
        Path home = HATestNode.patchedNode("pre-revert", HATestNode.CONF, "HA", "HADR");
        Do2JsonConverter.transform(DataAccess.get("FOSNodeDetails", null), home.resolve("HATables.json").toString());
        sql("DELETE FROM \"FOSNodeDetails\"");
        // Laid out as the post-processor writes it; revert reads its exclusions to mirror the home
        // to the peer.
        TestServerHome.write(home.resolve("Patch/" + HATestNode.PATCH + "/pushChanges.txt"), "remoteInstallationDir=/opt/ha\ntoExclude=logs\n"
                + "toExcludeFiles=jre.lock,conf/ha.conf\ntoExcludeInPeer=\ntoExcludeFilesInPeer=\n");
        TestServerHome.write(home.resolve("logs/server.log"), "log");
        // Present only on the peer, so the mirror must delete it.
        TestServerHome.write(HATestNode.peer(home).resolve("conf/added-by-patch.conf"), "x");
        sql("INSERT INTO \"HADRNodeProperties\" VALUES (?, ?, ?)", 3, "IS_MIGRATION_NEEDED", "true");

        assertEquals(1, new HAPreProcessor().revert(HATestNode.props(home)));

        assertFalse(Files.exists(home.resolve("HATables.json")));
        // Both nodes are back on 44111 from the 44110 that patchedNode set.
        assertEquals(List.of(List.of("127.0.0.1", 44111L), List.of("127.0.0.2", 44111L)),
                rows("SELECT \"IP\", \"BUILD_NUMBER\" FROM \"FOSNodeDetails\" ORDER BY \"IP\""));
        Path peer = HATestNode.peer(home);
        assertTrue(Files.exists(peer.resolve("conf/database_params.conf")));
        assertFalse(Files.exists(peer.resolve("conf/added-by-patch.conf")));
        assertFalse(Files.exists(peer.resolve("conf/ha.conf")));
        assertFalse(Files.exists(peer.resolve("logs")));
        // The migration flag inserted above is gone.
        assertTrue(rows("SELECT * FROM \"HADRNodeProperties\"").isEmpty());
    }
}
