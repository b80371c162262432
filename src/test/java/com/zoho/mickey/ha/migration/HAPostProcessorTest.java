package com.zoho.mickey.ha.migration;

import static com.zoho.mickey.ha.dr.DRTestNode.addNode;
import static com.zoho.mickey.ha.dr.DRTestNode.rows;
import static com.zoho.mickey.ha.dr.DRTestNode.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.TestServerHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 13: the post-processor's install and revert on node 127.0.0.1. */
class HAPostProcessorTest {

    @AfterEach
    void clean() throws Exception {
        HATestNode.clean();
    }

    @Test
    void installReloadsTablesMirrorsPatchAndHomeAndRecordsBuildAndDRMigration() throws Exception {
        // Both HA and HADR processors are on, with DRVersionHandler as the VersionHandler.
        Path home = HATestNode.patchedNode("post-install", HATestNode.CONF, "HA", "HADR");
        // The dump the pre-processor took; the patch's data dictionary then made the tables anew.
        Do2JsonConverter.transform(DataAccess.get("FOSNodeDetails", null), home.resolve("HATables.json").toString());
        sql("DELETE FROM \"FOSNodeDetails\"");
        addNode("127.0.0.1", "DC1");
        addNode("127.0.0.2", "DC1");
        long dr = addNode("127.0.0.3", "DC2");
        long newDR = addNode("127.0.0.4", "DC2");
        // 127.0.0.3 still has the rows of an earlier patch
        sql("INSERT INTO \"HADRNodeProperties\" VALUES (?, ?, ?), (?, ?, ?)", dr, "IS_MIGRATION_NEEDED", "false", dr, "MIGRATION_PROPERTIES", "");
        TestServerHome.write(home.resolve("logs/server.log"), "log");
        Properties props = HATestNode.props(home);
        props.setProperty("toExclude", "logs");
        // The processor places this after jre.lock in pushChanges.txt.
        props.setProperty("toExcludeFiles", "conf/ha.conf");

        assertEquals(1, new HAPostProcessor().install(props));

        assertFalse(Files.exists(home.resolve("HATables.json")));
        // The rows came back from the dump: this node's build is raised to 44111 and the peer's
        // stays at 44110.
        assertEquals(List.of(List.of("127.0.0.1", 44111L), List.of("127.0.0.2", 44110L)),
                rows("SELECT \"IP\", \"BUILD_NUMBER\" FROM \"FOSNodeDetails\" ORDER BY \"IP\""));
        Properties mirror = FileUtils.readPropertyFile(home.resolve("Patch/" + HATestNode.PATCH + "/pushChanges.txt").toFile());
        // Taken from repl.remoteinstallationDir in ha.conf.
        assertEquals("/opt/ha", mirror.getProperty("remoteInstallationDir"));
        assertEquals("jre.lock,conf/ha.conf", mirror.getProperty("toExcludeFiles"));
        Path peer = HATestNode.peer(home);
        assertTrue(Files.exists(peer.resolve("Patch/" + HATestNode.PATCH + "/conf/HA/ha-dd.xml")));
        assertTrue(Files.exists(peer.resolve("Patch/" + HATestNode.PATCH + "/pushChanges.txt")));
        assertTrue(Files.exists(peer.resolve("conf/database_params.conf")));
        assertFalse(Files.exists(peer.resolve("conf/ha.conf")));
        assertFalse(Files.exists(peer.resolve("logs")));
        assertEquals(List.of(List.of(dr, "IS_MIGRATION_NEEDED", "true"), List.of(newDR, "IS_MIGRATION_NEEDED", "true")),
                rows("SELECT * FROM \"HADRNodeProperties\" WHERE \"KEY\" = ? ORDER BY \"NODE_ID\"", "IS_MIGRATION_NEEDED"));
    }

    @Test
    void installOnWindowsRefusesAnyInvalidCredentialName() throws Exception {
        Path home = HATestNode.patchedNode("post-install-credentials", HATestNode.CONF, "HA");
        // The share name contains a space; with credentials on under a Windows os.name, install
        // refuses.
        Files.writeString(home.resolve("conf/ha.conf"), "repl.usecredentials=true\nrepl.username=admin\nrepl.password=pw\nrepl.sharename=ha share\n",
                StandardOpenOption.APPEND);
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Linux (Windows)");
        try {
            assertEquals(9, new HAPostProcessor().install(HATestNode.props(home)));
        } finally {
            // Restored in finally so later tests keep the real os.name.
            System.setProperty("os.name", os);
        }
        // The failure comes before any push, so the peer folder is never created.
        assertFalse(Files.exists(HATestNode.peer(home)));
    }

    @Test
    void installWithoutAVersionHandlerFails() throws Exception {
        Path home = HATestNode.patchedNode("post-install-no-handler", "", "HA");
        Properties props = HATestNode.props(home);
        // With no handler handed over, install fails and neither build number moves from 44110.
        props.remove("versionHandler");
        assertEquals(9, new HAPostProcessor().install(props));
        assertEquals(List.of(List.of(44110L), List.of(44110L)), rows("SELECT \"BUILD_NUMBER\" FROM \"FOSNodeDetails\""));
    }

    @Test
    void revertRefusesWhileThePeerLivesElseDumpsTheHATables() throws Exception {
        Path home = HATestNode.patchedNode("post-revert", HATestNode.CONF + "db.ha.enabled=true\n", "HA");
        Path haConf = home.resolve("conf/ha.conf");
        // The original text is kept so each step below rewrites ha.conf from the same base.
        String conf = Files.readString(haConf);

        // The peer's database answers (the test database's server).
        Files.writeString(haConf, conf + "peer.ip=127.0.0.1\npeer.db.port=5432\n");
        assertEquals(9, new HAPostProcessor().revert(HATestNode.props(home)));

        // The peer's database is down, but its heartbeat still rises.
        Files.writeString(haConf, conf + "peer.db.port=1\n");
        sql("UPDATE \"FOSNodeDetails\" SET \"STATUS\" = ?", "alive");
        // The status is alive and the counter keeps rising, so the peer still counts as up.
        Thread heartbeat = HATestNode.heartbeat("127.0.0.2");
        try {
            assertEquals(9, new HAPostProcessor().revert(HATestNode.props(home)));
        } finally {
            heartbeat.interrupt();
            heartbeat.join();
        }
        // The tables are dumped before the peer is checked.
        Files.delete(home.resolve("HATables.json"));

        // With the heartbeat stopped, the counter no longer rises and revert succeeds.
        assertEquals(1, new HAPostProcessor().revert(HATestNode.props(home)));
        JSONObject dump = new JSONObject(Files.readString(home.resolve("HATables.json")));
        // The new dump holds both FOSNodeDetails rows.
        assertEquals(2, dump.getJSONObject("FOSNodeDetails").getJSONArray("rows").length());
    }
}
