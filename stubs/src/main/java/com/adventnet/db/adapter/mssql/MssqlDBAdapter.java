// A plain stand-in for the persistence layer's MS SQL adapter: no MS SQL server can be had, so its
// statements go to the PostgreSQL of conf/database_params.conf like the PostgreSQL adapter's, and
// its DB initializer gives the server version from the database parameter "version".
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

public class MssqlDBAdapter extends PostgresDBAdapter
{
    @Override
    public DBInitializer getDBInitializer()
    {
        return () -> getDBProps().getProperty("version");
    }
}
