// Replacement for the conf tree: the key/values of the conf files it was built from.
package com.zoho.conf.tree;

import java.util.Properties;

public class ConfTree
{
    private final Properties values;

    ConfTree(Properties values)
    {
        this.values = values;
    }

    /** The value of the key, or null when no file sets it. */
    public String get(String key)
    {
        return values.getProperty(key);
    }

    public String get(String key, String defaultValue)
    {
        return values.getProperty(key, defaultValue);
    }
}
