// Replacement for the server's version handler: the product supplies a class that tells the build
// number of the installed product.
package com.adventnet.mfw;

public interface VersionHandler
{
    long getCurrentBuildNumber();
}
