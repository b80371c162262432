package com.zoho.mickey.ha.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.HAUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Database HA: per-node statuses in HAProperties, and the PostgreSQL settings a data directory
 * needs to replicate to the peer.
 */
public class DataBaseHAUtil {

    /** Sets the node's value for the key in HAProperties; null removes it. */
    public static void updateStatus(String key, String ip, String value) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("HAProperties", "IP"), ip, QueryConstants.EQUAL)
                .and(new Criteria(new Column("HAProperties", "KEY"), key, QueryConstants.EQUAL));
        if (value == null) {
            DataAccess.delete("HAProperties", criteria);
            return;
        }
        InsertQueryImpl insertQuery = new InsertQueryImpl("HAProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
        Row row = new Row("HAProperties");
        row.set("IP", ip);
        row.set("KEY", key);
        row.set("VALUE", value);
        insertQuery.addRow(row);
        DataAccess.add(insertQuery);
    }

    /**
     * Makes the data directory (db.home/data, db.home defaulting to pgsql under the server home)
     * serve replication to the peer: WAL for a standby in postgresql.conf, and a pg_hba.conf entry
     * for the replication user (repl.username of the DB params) from the peer. What is there
     * already is kept.
     */
    public static void addPGConfigurations() throws IOException {
        Path dataDir = Paths.get(System.getProperty("db.home", Paths.get(AppResources.SERVER_HOME, "pgsql").toString()), "data");
        String replUser = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("repl.username");
        addLine(dataDir.resolve("postgresql.conf"), "wal_level = replica");
        addLine(dataDir.resolve("postgresql.conf"), "hot_standby = on");
        addLine(dataDir.resolve("pg_hba.conf"), "host replication " + replUser + " " + HAUtil.getHAConfig().getPeerIP() + "/32 scram-sha-256");
    }

    private static void addLine(Path file, String line) throws IOException {
        if (!Files.exists(file) || !Files.readAllLines(file).contains(line)) {
            Files.writeString(file, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }
}
