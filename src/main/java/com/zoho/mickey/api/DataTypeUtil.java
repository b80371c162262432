package com.zoho.mickey.api;

import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;

import java.sql.Types;

/**
 * Tells the data types that DataTypeManager defines beyond the built-in ones apart: an extended
 * data type (EDT) stands on a base type and is read like it, a user-defined type (UDT) has none
 * and is read by its own adapter.
 */
public final class DataTypeUtil {

	/**
	 * False for an unknown name.
	 */
	public static boolean isEDT(String dataType) {
		DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition(dataType);
		return definition != null && definition.getBaseType() != null;
	}

	/**
	 * False for an unknown name.
	 */
	public static boolean isUDT(String dataType) {
		DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition(dataType);
		return definition != null && definition.getBaseType() == null;
	}

	/**
	 * The {@link Types} code of the data type, Types.OTHER for an unknown name.
	 */
	public static int getJavaSQLType(String dataType) {
		DataTypeDefinition definition = DataTypeManager.getDataTypeDefinition(dataType);
		return definition == null ? Types.OTHER : definition.getSQLType();
	}

	private DataTypeUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
