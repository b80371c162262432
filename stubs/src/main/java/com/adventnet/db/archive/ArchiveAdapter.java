// Replacement for the persistence layer's table archive adapter. Table archiving is never enabled
// here (TableArchiverUtil), so there is no archived table to restore.
package com.adventnet.db.archive;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ArchiveAdapter
{
    void restoreUnArchivedInvisibleTable(List tables, Connection connection, SQLException cause) throws SQLException;
}
