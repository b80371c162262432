package com.zoho.mickey.ha.migration;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.TestServerHome;
import com.zoho.mickey.ha.dr.DRTestNode;

import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * An HA server home of node 127.0.0.1 (peer 127.0.0.2, a folder under filesync.machines.dir),
 * with the HA tables empty and short heartbeat intervals: a poll each second, a node down after
 * one poll without a rise.
 */
final class HATestNode {
    static final String PATCH = "4412";

    private HATestNode() {
    }

    /** processors: the ModuleStartStopProcessor names, e.g. "HA", "HA", "HADR" or none. */
    static Path create(String name, String persistenceConf, String... processors) throws Exception {
        Path home = TestServerHome.create(name);
        StringBuilder xml = new StringBuilder("<ModuleStartStopProcessors>\n");
        for (String processor : processors) {
            xml.append("<ModuleStartStopProcessor PROCESSOR_NAME=\"").append(processor).append("\"/>\n");
        }
        TestServerHome.write(home.resolve("conf/HA/module-startstop-processors.xml"), xml + "</ModuleStartStopProcessors>\n");
        TestServerHome.write(home.resolve("conf/Persistence/persistence-configurations.conf"), persistenceConf);
        TestServerHome.write(home.resolve("conf/ha.conf"), "ipaddr=127.0.0.1\npeer.ip=127.0.0.2\nupdatecounter.interval=1\n"
                + "ratioOfPollIntervaltoUpdateCounter=1\nupdatecounter.failureRetryCount=1\nrepl.remoteinstallationDir=/opt/ha\nrepl.dirs=conf/shared\n");
        Path machines = home.resolveSibling(name + "-machines");
        FileUtils.deleteDirectory(machines.toFile());
        System.setProperty("filesync.machines.dir", machines.toString());
        PersistenceInitializer.initialize(home.resolve("conf").toString());
        clean();
        return home;
    }

    static final String CONF = "VersionHandler=com.zoho.mickey.examples.DRVersionHandler\n";

    /** A node with a patch that brings conf/HA/ha-dd.xml, both nodes in FOSNodeDetails, down, on build 44110. */
    static Path patchedNode(String name, String persistenceConf, String... processors) throws Exception {
        Path home = create(name, persistenceConf, processors);
        TestServerHome.write(home.resolve("Patch/" + PATCH + "/conf/HA/ha-dd.xml"), "<data-dictionary/>\n");
        addFOSNode("127.0.0.1", 0, "down", 44110);
        addFOSNode("127.0.0.2", 0, "down", 44110);
        return home;
    }

    /** The peer's copy of the server home. */
    static Path peer(Path home) {
        return Path.of(System.getProperty("filesync.machines.dir"), "127.0.0.2", "opt", "ha");
    }

    static void clean() throws Exception {
        DRTestNode.clean();
        DRTestNode.sql("DELETE FROM \"HAProperties\"");
    }

    /** What the patch installer hands over. */
    static Properties props(Path home) {
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", PATCH);
        props.setProperty("versionHandler", "com.zoho.mickey.examples.DRVersionHandler");
        return props;
    }

    static void addFOSNode(String ip, long counter, String status, long buildNumber) throws Exception {
        DRTestNode.sql("INSERT INTO \"FOSNodeDetails\" VALUES (?, ?, ?, ?, ?)", ip, counter, status, "none", buildNumber);
    }

    /** Raises the node's FOSNodeDetails counter every 200 ms, as a running node does, until interrupted. */
    static Thread heartbeat(String ip) {
        return heartbeat("UPDATE \"FOSNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1 WHERE \"IP\" = ?", ip);
    }

    /** Runs the counter's update for the node every 200 ms, as a running node does, until interrupted. */
    static Thread heartbeat(String update, Object node) {
        return DRTestNode.heartbeat(200, update, node);
    }
}
