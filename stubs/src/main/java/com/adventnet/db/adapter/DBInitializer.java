// Replacement for the persistence layer's database initializer: what the server reports of itself.
package com.adventnet.db.adapter;

import java.sql.SQLException;

public interface DBInitializer
{
    /** The server's version, such as "15.4". */
    String getVersion() throws SQLException;
}
