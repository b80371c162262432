// Replacement for the persistence layer's utilities: the database password providers by name.
// "postgres" is a plain stand-in: the maker's password encryption can't be had, so it returns the
// stored value as it is. "fips" gives a fresh random password of 20 letters and digits for the
// user named in the given properties.
package com.adventnet.persistence;

import java.security.SecureRandom;
import java.util.Properties;

public final class PersistenceUtil
{
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Gives a database password: from a stored value, or for a user's properties. */
    public interface DBPasswordProvider
    {
        String getPassword(Object context);
    }

    private PersistenceUtil()
    {
    }

    public static DBPasswordProvider getDBPasswordProvider(String name)
    {
        switch (name) {
            case "postgres":
                return stored -> (String) stored;
            case "fips":
                return PersistenceUtil::newPassword;
            default:
                throw new IllegalArgumentException("No password provider named " + name);
        }
    }

    private static String newPassword(Object userProps)
    {
        if (((Properties) userProps).getProperty("username") == null) {
            throw new IllegalArgumentException("No user is named in the properties");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }
}
