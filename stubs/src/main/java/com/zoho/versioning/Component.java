// Replacement for the versioning framework's Component: the interface a versioned component
// implements, with the members MickeyLite has.
package com.zoho.versioning;

public interface Component
{
    int compare(String version1, String version2);

    PatchType getPatchType(String version);

    String name();

    String version();

    String description();

    String[] componentType();

    String[][] dependencies();
}
