// Replacement for the persistence layer's application resources: the server home, from the
// system property server.home.
package com.adventnet.persistence.internal;

public final class AppResources
{
    public static String SERVER_HOME = System.getProperty("server.home", ".");

    private AppResources()
    {
    }
}
