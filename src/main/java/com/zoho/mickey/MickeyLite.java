/*
 * Describes a versioned component, with its name, fixed version, description and one dependency,
 * and compares version strings by rewriting four-character ones in dotted form before SemVer
 * compares them.
 */
package com.zoho.mickey;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.SemVer;

public class MickeyLite implements Component
{
    @Override
    public int compare(String version1, String version2)
    {
        return new SemVer(getSemVersion(version1)).compareTo(new SemVer(getSemVersion(version2)));
    }

    // Expands a four-digit version such as "4411" into semantic form "4.41.1"
    private String getSemVersion(String version)
    {
        // Only length decides, so "5123" becomes "5.12.3"; strings of any other length, dotted
        // ones included, pass through unchanged.
        if (version.length() == 4)
        {
            return String.format("%s.%s.%s", version.substring(0, 1), version.substring(1, 3), version.substring(3, 4));
        }
        return version;
    }

    public PatchType getPatchType(final String version) 
    {
        // This component's version is the receiver, so the sign given to PatchType.getType is the
        // reverse of compare(version, version()).
        return PatchType.getType(new SemVer(version()).compareTo(new SemVer(getSemVersion(version))));
    }

    public String name()
    {
        return "AdventNetMickeyLite";
    }

    public String version()
    {
        return "4.41.11";
    }

    public String description()
    {
        return "Micro Kernel Framework";
    }

    public String[] componentType()
    {
        return new String[] {};
    }

    public String[][] dependencies()
    {
        return new String[][] {{"Versioning", "1.0.0"}};
    }
    
}
