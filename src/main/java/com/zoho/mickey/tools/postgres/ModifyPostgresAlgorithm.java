package com.zoho.mickey.tools.postgres;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.postgresql.PGConnection;

public class ModifyPostgresAlgorithm {

    /**
     * Logs in as the superuser and stores the user's password again, hashed with the algorithm
     * ("scram-sha-256" or "md5"). The hash is made here and sent as the password literal.
     */
    public static void modifyAlgorithmForUser(String superUser, String superPassword, String userName, String userPassword, String algorithm) throws SQLException {
        String url = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("url");
        try (Connection connection = DriverManager.getConnection(url, superUser, superPassword)) {
            connection.unwrap(PGConnection.class).alterUserPassword(userName, userPassword.toCharArray(), algorithm);
        }
    }

    /**
     * The same for the system users. The superuser is the one system user whose password is
     * handed over, so its password is stored again with the algorithm.
     */
    public static void modifyAlgorithmForSystemUsers(String superUser, String superPassword, String algorithm) throws SQLException {
        modifyAlgorithmForUser(superUser, superPassword, superUser, superPassword, algorithm);
    }
}
