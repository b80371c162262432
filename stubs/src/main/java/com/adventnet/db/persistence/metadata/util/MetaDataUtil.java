// Replacement for the persistence layer's metadata access: table definitions read from the
// database catalog (columns in table order, types, defaults, primary key), and text converted to
// the Java value of a data type.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaDataUtil
{
    private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<>();

    private static final String COLUMNS_SQL = "SELECT column_name, data_type, udt_name, domain_name, column_default"
            + " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position";

    private static final String PRIMARY_KEY_SQL = "SELECT k.column_name FROM information_schema.table_constraints c"
            + " JOIN information_schema.key_column_usage k ON k.constraint_name = c.constraint_name AND k.table_schema = c.table_schema"
            + " WHERE c.constraint_type = 'PRIMARY KEY' AND c.table_schema = current_schema() AND c.table_name = ? ORDER BY k.ordinal_position";

    private MetaDataUtil()
    {
    }

    /** The definition of the table, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        TableDefinition definition = TABLES.get(tableName);
        if (definition == null) {
            definition = readTableDefinition(tableName);
            if (definition != null) {
                TABLES.put(tableName, definition);
            }
        }
        return definition;
    }

    /** Forgets the cached definitions, after a table has been created or altered. */
    public static void clearTableDefinitions()
    {
        TABLES.clear();
    }

    private static TableDefinition readTableDefinition(String tableName) throws MetaDataException
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<ColumnDefinition> columns = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(COLUMNS_SQL)) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String dataType = dataType(rs.getString("udt_name"), rs.getString("domain_name"));
                        columns.add(new ColumnDefinition(tableName, rs.getString("column_name"), dataType, sqlType(dataType), rs.getString("column_default")));
                    }
                }
            }
            if (columns.isEmpty()) {
                return null;
            }
            List<String> primaryKey = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(PRIMARY_KEY_SQL)) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        primaryKey.add(rs.getString(1));
                    }
                }
            }
            return new TableDefinition(tableName, columns, primaryKey);
        } catch (SQLException e) {
            throw new MetaDataException("Definition of table " + tableName + " could not be read", e);
        }
    }

    private static String dataType(String udtName, String domainName)
    {
        if (domainName != null) {
            return domainName.toUpperCase(Locale.ENGLISH);
        }
        String builtIn = DataTypeManager.fromPostgresType(udtName);
        return builtIn != null ? builtIn : udtName.toUpperCase(Locale.ENGLISH);
    }

    private static int sqlType(String dataType)
    {
        if (DataTypeManager.isDataTypeSupported(dataType)) {
            return DataTypeManager.getSQLType(dataType);
        }
        DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition(dataType);
        return definition == null ? Types.OTHER : definition.getSQLType();
    }

    /** The Java value of the text for that data type; null stays null. */
    public static Object convert(String value, String dataType) throws MetaDataException
    {
        if (value == null) {
            return null;
        }
        try {
            switch (dataType) {
                case "CHAR":
                case "NCHAR":
                case "SCHAR":
                    return value;
                case "BOOLEAN":
                    return Boolean.valueOf(value);
                case "INTEGER":
                case "TINYINT":
                    return Integer.valueOf(value);
                case "BIGINT":
                    return Long.valueOf(value);
                case "FLOAT":
                    return Float.valueOf(value);
                case "DOUBLE":
                    return Double.valueOf(value);
                case "DECIMAL":
                    return new BigDecimal(value);
                case "DATE":
                    return Date.valueOf(value);
                case "TIME":
                    return Time.valueOf(value);
                case "DATETIME":
                case "TIMESTAMP":
                    return Timestamp.valueOf(value);
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            throw new MetaDataException("[" + value + "] is not a " + dataType, e);
        }
        DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition(dataType);
        if (definition == null) {
            throw new MetaDataException("Unknown data type " + dataType);
        }
        return definition.getBaseType() == null ? value : convert(value, definition.getBaseType());
    }
}
