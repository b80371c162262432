// Replacement for the persistence layer's table archiving switch: this replacement archives no
// tables.
package com.adventnet.db.archive;

public final class TableArchiverUtil
{
    private TableArchiverUtil()
    {
    }

    public static boolean isArchiveEnabled()
    {
        return false;
    }
}
