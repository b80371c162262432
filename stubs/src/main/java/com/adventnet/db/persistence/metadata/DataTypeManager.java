// Replacement for the persistence layer's data-type registry: the built-in types by their
// upper-case names, with the PostgreSQL types they stand for, and the domains and user-defined
// types found in the database catalog.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DataTypeManager
{
    private static final Map<String, Integer> BUILT_IN = new HashMap<>();
    private static final Map<String, String> FROM_POSTGRES = new HashMap<>();

    static {
        builtIn(Types.VARCHAR, "CHAR", "varchar", "text", "bpchar", "name");
        builtIn(Types.NVARCHAR, "NCHAR");
        builtIn(Types.VARCHAR, "SCHAR");
        builtIn(Types.BOOLEAN, "BOOLEAN", "bool");
        builtIn(Types.INTEGER, "INTEGER", "int4");
        builtIn(Types.TINYINT, "TINYINT", "int2");
        builtIn(Types.BIGINT, "BIGINT", "int8");
        builtIn(Types.REAL, "FLOAT", "float4");
        builtIn(Types.DOUBLE, "DOUBLE", "float8");
        builtIn(Types.DECIMAL, "DECIMAL", "numeric");
        builtIn(Types.DATE, "DATE", "date");
        builtIn(Types.TIME, "TIME", "time");
        builtIn(Types.TIMESTAMP, "DATETIME");
        builtIn(Types.TIMESTAMP, "TIMESTAMP", "timestamp", "timestamptz");
        builtIn(Types.BLOB, "BLOB", "bytea");
        builtIn(Types.BLOB, "SBLOB");
    }

    private static void builtIn(int sqlType, String dataType, String... postgresTypes)
    {
        BUILT_IN.put(dataType, sqlType);
        for (String postgresType : postgresTypes) {
            FROM_POSTGRES.put(postgresType, dataType);
        }
    }

    private DataTypeManager()
    {
    }

    public static boolean isDataTypeSupported(String dataType)
    {
        return dataType != null && BUILT_IN.containsKey(dataType);
    }

    /** The built-in name of a PostgreSQL type, or null when it is not a built-in one. */
    public static String fromPostgresType(String postgresType)
    {
        return FROM_POSTGRES.get(postgresType);
    }

    /** The java.sql.Types code of a built-in type, or Types.OTHER. */
    public static int getSQLType(String dataType)
    {
        return BUILT_IN.getOrDefault(dataType, Types.OTHER);
    }

    /** The definition of a domain or user-defined type of that name; null for a built-in or unknown name. */
    public static DataTypeDefinition getDataTypeDefinition(String dataType)
    {
        if (dataType == null || isDataTypeSupported(dataType)) {
            return null;
        }
        String sql = "SELECT t.typtype, b.typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace"
                + " LEFT JOIN pg_type b ON b.oid = t.typbasetype"
                + " WHERE t.typname = ? AND n.nspname NOT IN ('pg_catalog', 'information_schema') AND t.typtype IN ('b', 'd', 'e')";
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, dataType.toLowerCase(Locale.ENGLISH));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                if ("d".equals(rs.getString(1))) {
                    String baseType = fromPostgresType(rs.getString(2));
                    return new DataTypeDefinition(dataType, baseType, getSQLType(baseType));
                }
                return new DataTypeDefinition(dataType, null, Types.OTHER);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Data type " + dataType + " could not be looked up", e);
        }
    }
}
