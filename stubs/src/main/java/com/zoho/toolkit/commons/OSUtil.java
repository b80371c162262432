// Replacement for the toolkit's OS helper: answers from the os.name system property (Windows when
// it names Windows anywhere, so that a run on Linux can be told "Linux (Windows)": a name that
// starts with "Windows" makes the JDK itself load Windows-only classes for its sockets).
package com.zoho.toolkit.commons;

public final class OSUtil
{
    private OSUtil()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").contains("Windows");
    }
}
