// Replacement for the versioning framework's SemVer: parsing and ordering are handed on to
// com.github.zafarkhaja:java-semver.
package com.zoho.versioning;

import com.github.zafarkhaja.semver.Version;

public class SemVer implements Comparable<SemVer>
{
    private final Version version;

    public SemVer(String version)
    {
        this.version = Version.parse(version);
    }

    @Override
    public int compareTo(SemVer other)
    {
        return version.compareTo(other.version);
    }

    @Override
    public String toString()
    {
        return version.toString();
    }
}
