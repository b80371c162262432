// Replacement for the versioning framework's PatchType: what a given version is against the
// bundled one, from the result of comparing the bundled version with it.
package com.zoho.versioning;

public enum PatchType
{
    UPGRADE, SAME, DOWNGRADE;

    // bundled.compareTo(given): below zero, the given version is newer than the bundled one
    public static PatchType getType(int comparison)
    {
        return comparison < 0 ? UPGRADE : comparison == 0 ? SAME : DOWNGRADE;
    }
}
