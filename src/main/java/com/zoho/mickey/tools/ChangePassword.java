package com.zoho.mickey.tools;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.postgresql.PGConnection;

public class ChangePassword {

    /**
     * Logs in to the adapter's database as the user with the old password and changes the user's
     * own password to the new one, hashed the way the server's password_encryption says.
     */
    public static void changePassword(PostgresDBAdapter dbAdapter, String userName, String oldPassword, String newPassword) throws SQLException {
        try (Connection connection = DriverManager.getConnection(dbAdapter.getDBProps().getProperty("url"), userName, oldPassword)) {
            connection.unwrap(PGConnection.class).alterUserPassword(userName, newPassword.toCharArray(), null);
        }
    }
}
