// Replacement for the toolkit's OS helper: answers from the os.name system property.
package com.zoho.toolkit.commons;

public final class OSUtil
{
    private OSUtil()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
