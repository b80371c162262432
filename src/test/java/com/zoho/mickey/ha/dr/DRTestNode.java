package com.zoho.mickey.ha.dr;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.TestServerHome;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A DR-enabled server home for one node of a test (its own JVM: DRUtil reads the node's settings
 * once), with the HA/DR tables empty, and plain JDBC to set up and read rows.
 */
public final class DRTestNode {
    private static final String URL = System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
    /** The real name: the JDK reads it when it first starts a process. */
    public static final String OS_NAME = System.getProperty("os.name");

    private DRTestNode() {
    }

    /**
     * Short intervals: a poll each second, a peer down after one poll without a rise. The processor
     * runs on Windows only: OSUtil is told so once the JDK has read the real OS name for its sockets.
     */
    public static Path create(String name, String ipaddr, String conf) throws Exception {
        Path home = TestServerHome.create(name);
        TestServerHome.write(home.resolve("conf/Persistence/persistence-configurations.conf"), "VersionHandler=com.zoho.mickey.examples.DRVersionHandler\n");
        TestServerHome.write(home.resolve("conf/FOS/module-startstop-processors.xml"), "<ModuleStartStopProcessors>\n"
                + "<ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\"/>\n<ModuleStartStopProcessor PROCESSOR_NAME=\"HADR\"/>\n</ModuleStartStopProcessors>\n");
        TestServerHome.write(home.resolve("conf/fos.conf"), conf);
        TestServerHome.write(home.resolve("conf/ha-dr.conf"), "ipaddr=" + ipaddr
                + "\nupdatecounter.interval=1\nratioOfPollIntervaltoUpdateCounter=1\nupdatecounter.failureRetryCount=1\n");
        PersistenceInitializer.initialize(home.resolve("conf").toString());
        clean();
        System.setProperty("os.name", "Linux (Windows)");
        return home;
    }

    public static void clean() throws Exception {
        for (String table : new String[] { "HADRNodes", "HADRNodeDetails", "HADRNodeProperties", "HADRProperties", "FOSNodeDetails" }) {
            sql("DELETE FROM \"" + table + "\"");
        }
    }

    public static int sql(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** Runs the update every given milliseconds, as a running node raises its counter, until interrupted. */
    public static Thread heartbeat(long millis, String update, Object... params) {
        Thread thread = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    sql(update, params);
                    Thread.sleep(millis);
                }
            } catch (Exception e) {
                // interrupted: the node stops
            }
        });
        thread.start();
        return thread;
    }

    /** Each row as a list of its values, in the order of the query. */
    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    public static long addNode(String ip, String dc) throws Exception {
        sql("INSERT INTO \"HADRNodes\" (\"IP\", \"DC\") VALUES (?, ?)", ip, dc);
        return nodeID(ip);
    }

    public static long nodeID(String ip) throws Exception {
        return (Long) rows("SELECT \"NODE_ID\" FROM \"HADRNodes\" WHERE \"IP\" = ?", ip).get(0).get(0);
    }

    public static void addFOSNode(String ip, long buildNumber) throws Exception {
        sql("INSERT INTO \"FOSNodeDetails\" VALUES (?, ?, ?, ?, ?)", ip, 0, "alive", "none", buildNumber);
    }

    /** The dr.message.listener of the tests: keeps what it gets. */
    public static class Listener implements MessageListener {
        public static final BlockingQueue<Object> MESSAGES = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message) {
            MESSAGES.add(message);
        }
    }

    /** A dc.detectorlist detector of the tests: reports the DC up when first asked, down after. */
    public static class Detector implements DCHealthDetector {
        public static final AtomicInteger CALLS = new AtomicInteger();
        public static volatile Set<String> asked;

        @Override
        public void initialize(DRConfig config) {
        }

        @Override
        public boolean isDCDown(Set<String> otherDcIps) {
            asked = otherDcIps;
            return CALLS.incrementAndGet() > 1;
        }

        @Override
        public String getName() {
            return "test detector";
        }
    }
}
