/*
 * main, patch and sql share the fixed paths HOME, MACHINES and PATCH. An install resets the home
 * and reseeds both HA tables before validation; a revert reuses the home an earlier install left
 * and touches no table before validation. The processors are then called around patch in mirror
 * order, and the run ends by printing whether HATables.json exists, the build numbers and the peer
 * folder's files. sql is the only database helper: it runs any statement and returns first-column
 * strings for a query, an empty list otherwise.
 */
package com.zoho.mickey.examples;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.migration.HAPostProcessor;
import com.zoho.mickey.ha.migration.HAPreProcessor;
import com.zoho.mickey.ha.migration.HAValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

// Does the patch installer's part on HA node 127.0.0.1 (its peer 127.0.0.2 is the folder
// target/ha-machines/127.0.0.2): validateHA(), then HAPreProcessor.install, the patch applied,
// HAPostProcessor.install; or, to revert, HAPostProcessor.revert, the patch reverted,
// HAPreProcessor.revert. Arguments: install [peer-newer | peer-alive], or revert (after an install).
// An install works on a fresh copy of examples/ha-server-home under target/, where both nodes'
// FOSNodeDetails rows are made: build 4411 and down, or the peer on 4412 (peer-newer), or the peer
// alive with its counter rising as a running node's does (peer-alive).
public class HAPatchInstallerExample
{
    /**
     * Made absolute once here; PATCH lies inside the copied home, so the patch's files arrive with
     * examples/ha-server-home.
     */
    private static final Path HOME = Paths.get("target", "ha-server-home").toAbsolutePath();
    private static final Path MACHINES = Paths.get("target", "ha-machines").toAbsolutePath();
    private static final Path PATCH = HOME.resolve("Patch/4412");

    public static void main(String[] args) throws Exception
    {
        // A missing first argument throws ArrayIndexOutOfBoundsException, and any word other than
        // install takes the revert path.
        boolean install = args[0].equals("install");
        if (install) {
            FileUtils.deleteDirectory(HOME.toFile());
            // MACHINES is cleared as well, so the final listing of the peer folder shows only what
            // this run put there.
            FileUtils.deleteDirectory(MACHINES.toFile());
            FileUtils.copyDirectory(new File("examples/ha-server-home"), HOME.toFile());
        }
        System.setProperty("server.home", HOME.toString());
        System.setProperty("filesync.machines.dir", MACHINES.toString());
        AppResources.SERVER_HOME = HOME.toString();
        if (install) {
            PersistenceInitializer.initialize(HOME.resolve("conf").toString());
            // Both tables are emptied before the insert, so only the two rows below exist; the
            // VALUES list relies on the table's column order (IP, COUNTER, STATUS,
            // REPLICATION_STATE, BUILD_NUMBER).
            sql("DELETE FROM \"FOSNodeDetails\"");
            sql("DELETE FROM \"HAProperties\"");
            sql("INSERT INTO \"FOSNodeDetails\" VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", "127.0.0.1", 0, "down", "none", 4411, "127.0.0.2", 0,
                    args.length > 1 && args[1].equals("peer-alive") ? "alive" : "down", "none",
                    args.length > 1 && args[1].equals("peer-newer") ? 4412 : 4411);
            if (args.length > 1 && args[1].equals("peer-alive")) {
                // The counter rises by one every 300 ms, as a running node's heartbeat does; each
                // update opens its own connection through sql, and a failing update ends the
                // thread with IllegalStateException.
                Thread peer = new Thread(() -> {
                    while (true) {
                        sql("UPDATE \"FOSNodeDetails\" SET \"COUNTER\" = \"COUNTER\" + 1 WHERE \"IP\" = ?", "127.0.0.2");
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                });
                // A daemon thread does not keep the JVM running once main returns.
                peer.setDaemon(true);
                peer.start();
            }
        }

        boolean valid = new HAValidator().validateHA();
        System.out.println("validateHA(): " + valid);
        // On false no processor runs and nothing in the home changes.
        if (!valid) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("home", HOME.toString());
        props.setProperty("patchversion", "4412");
        // Passed by class name; HAVersionHandler reads buildnumber from conf/product.conf of the
        // server home.
        props.setProperty("versionHandler", HAVersionHandler.class.getName());
        props.setProperty("toExclude", "logs");
        props.setProperty("toExcludeFiles", "conf/ha.conf");
        if (install) {
            System.out.println("HAPreProcessor.install: " + new HAPreProcessor().install(props));
            // Checked right after the pre-processor, and again at the end after the second
            // processor.
            System.out.println("  HATables.json written: " + Files.exists(HOME.resolve("HATables.json")));
            patch(true);
            System.out.println("HAPostProcessor.install: " + new HAPostProcessor().install(props));
        } else {
            System.out.println("HAPostProcessor.revert: " + new HAPostProcessor().revert(props));
            System.out.println("  HATables.json written: " + Files.exists(HOME.resolve("HATables.json")));
            patch(false);
            System.out.println("HAPreProcessor.revert: " + new HAPreProcessor().revert(props));
        }
        System.out.println("  HATables.json left: " + Files.exists(HOME.resolve("HATables.json")));
        System.out.println("  build numbers: " + sql("SELECT \"IP\" || '=' || \"BUILD_NUMBER\" FROM \"FOSNodeDetails\" ORDER BY \"IP\""));
        Path peer = MACHINES.resolve("127.0.0.2/opt/ha-server-home");
        // Files.walk throws NoSuchFileException if the peer folder was never made; the paths are
        // relativized and sorted so the listing does not depend on walk order.
        try (Stream<Path> files = Files.walk(peer)) {
            System.out.println("  peer folder " + peer + ": " + files.filter(Files::isRegularFile).map(f -> peer.relativize(f).toString()).sorted().collect(Collectors.toList()));
        }
    }

    /**
     * The installer's own step between the two processors: the patch's files (Patch/4412, but for
     * what the processors keep there) replace the home's, which are backed up, or are reverted from
     * that backup; the HA data dictionary the patch brings or takes makes the HA tables anew.
     */
    private static void patch(boolean apply) throws Exception
    {
        Path backup = PATCH.resolve("backup");
        List<Path> files;
        // The files are collected before copying, so the walk is closed and never meets the
        // backups written below.
        try (Stream<Path> walk = Files.walk(PATCH)) {
            // Path.endsWith compares whole name elements, so only a file named pushChanges.txt is
            // skipped.
            files = walk.filter(f -> Files.isRegularFile(f) && !f.startsWith(backup) && !f.endsWith("pushChanges.txt")).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path rel = PATCH.relativize(file);
            if (apply) {
                // A file new to the home gets no backup, so a revert deletes it instead of
                // restoring it.
                if (Files.exists(HOME.resolve(rel))) {
                    // copyFile creates the backup's parent folders as needed.
                    FileUtils.copyFile(HOME.resolve(rel).toFile(), backup.resolve(rel).toFile());
                }
                // With false the copy takes the current modification time rather than the patch
                // file's.
                FileUtils.copyFile(file.toFile(), HOME.resolve(rel).toFile(), false);
            } else if (Files.exists(backup.resolve(rel))) {
                FileUtils.copyFile(backup.resolve(rel).toFile(), HOME.resolve(rel).toFile(), false);
            } else {
                // Throws if the home's file is already gone.
                Files.delete(HOME.resolve(rel));
            }
        }
        // After this, the rows main seeded are gone, so the build numbers printed at the end come
        // only from rows written after this point.
        sql("DELETE FROM \"FOSNodeDetails\"");
        sql("DELETE FROM \"HAProperties\"");
        System.out.println("  patch " + (apply ? "applied" : "reverted") + ": HA tables made anew");
    }

    private static List<String> sql(String sql, Object... params)
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // execute returns true only when the first result is a ResultSet; an UPDATE, INSERT or
            // DELETE gives the empty list.
            if (!statement.execute()) {
                return List.of();
            }
            try (ResultSet rs = statement.getResultSet()) {
                List<String> values = new ArrayList<>();
                while (rs.next()) {
                    // Only the first column of each row is kept.
                    values.add(rs.getString(1));
                }
                return values;
            }
        } catch (Exception e) {
            // Every failure, SQLException included, becomes unchecked, so sql can be called inside
            // the peer thread's lambda.
            throw new IllegalStateException(e);
        }
    }
}
