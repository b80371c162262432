package com.zoho.mickey.ds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Typed column reader in which every default getter, by index or by name, ends in getObject(index
 * or name, Class) and from there in the single abstract getAs method. The index form looks up the
 * column name through getColumnName, and the name form looks up the index through getColumnIndex,
 * so getAs receives both identifiers plus the requested class and decides the conversion.
 * Primitive getters wrap their boxed counterparts and turn null into false or zero, while the
 * other getters pass null through.
 */
interface SingleSourceRecord extends Record {
	
	/**
	 * Asking for Object.class leaves the choice of Java type entirely to getAs; the name-based
	 * overload below does the same.
	 */
	public default Object getObject(int columnIndex) {
		return getObject(columnIndex, Object.class);
	}

	public default Object getObject(String columnName) {
		return getObject(columnName,Object.class);
	}

	/**
	 * A null column value becomes false here, so null and a stored false look the same; callers
	 * who must tell them apart should use getAsBoolean.
	 */
	public default boolean getBoolean(int columnIndex) {
		Boolean value = getAsBoolean(columnIndex);
		return value == null ? false : value;
	}

	public default boolean getBoolean(String columnName) {
		Boolean value = getAsBoolean(columnName);
		return value == null ? false : value;
	}

	/**
	 * Same null rule for numbers: if getAsShort yields null this returns 0, and the int, long,
	 * float and double getters below follow it, so getInt on a null column gives 0 while getAsInt
	 * gives null.
	 */
	public default short getShort(int columnIndex) {
		Short value = getAsShort(columnIndex);
		return value == null ? 0 : value;
	}

	public default short getShort(String columnName) {
		Short value = getAsShort(columnName);
		return value == null ? 0 : value;
	}

	public default int getInt(int columnIndex) {
		Integer value = getAsInt(columnIndex);
		return value == null ? 0 : value;
	}

	public default int getInt(String columnName) {
		Integer value = getAsInt(columnName);
		return value == null ? 0 : value;
	}
	
	public default long getLong(int columnIndex) {
		Long value = getAsLong(columnIndex);
		return value == null ? 0 : value;
	}

	public default long getLong(String columnName) {
		Long value = getAsLong(columnName);
		return value == null ? 0: value;
	}

	public default float getFloat(int columnIndex) {
		Float value = getAsFloat(columnIndex);
		return value == null ? 0 : value;
	}

	public default float getFloat(String columnName) {
		Float value = getAsFloat(columnName);
		return value == null ? 0 : value;
	}

	public default double getDouble(int columnIndex) {
		Double value = getAsDouble(columnIndex);
		return value == null ? 0 : value;
	}

	public default double getDouble(String columnName) {
		Double value = getAsDouble(columnName);
		return value == null ? 0 : value;
	}

	/**
	 * Boxed getters keep null and only request the wrapper class from getObject, so any conversion
	 * from the stored value to that wrapper is up to getAs.
	 */
	public default Boolean getAsBoolean(int columnIndex) {
		return getObject(columnIndex, Boolean.class);
	}

	public default Boolean getAsBoolean(String columnName) {
		return getObject(columnName, Boolean.class);
	}

	public default Short getAsShort(int columnIndex) {
		return getObject(columnIndex, Short.class);
	}

	public default Short getAsShort(String columnName) {
		return getObject(columnName, Short.class);
	}

	public default Integer getAsInt(int columnIndex) {
		return getObject(columnIndex, Integer.class);
	}

	public default Integer getAsInt(String columnName) {
		return getObject(columnName, Integer.class);
	}

	public default Long getAsLong(int columnIndex) {
		return getObject(columnIndex, Long.class);
	}

	public default Long getAsLong(String columnName) {
		return getObject(columnName, Long.class);
	}

	public default Float getAsFloat(int columnIndex) {
		return getObject(columnIndex, Float.class);
	}

	public default Float getAsFloat(String columnName) {
		return getObject(columnName, Float.class);
	}

	public default Double getAsDouble(int columnIndex) {
		return getObject(columnIndex, Double.class);
	}

	public default Double getAsDouble(String columnName) {
		return getObject(columnName, Double.class);
	}

	/**
	 * Types with no primitive form return exactly what getAs produces, null included, with no
	 * default value.
	 */
	public default BigDecimal getBigDecimal(int columnIndex) {
		return getObject(columnIndex, BigDecimal.class);
	}

	public default BigDecimal getBigDecimal(String columnName) {
		return getObject(columnName, BigDecimal.class);
	}

	public default String getString(int columnIndex) {
		return getObject(columnIndex, String.class);
	}

	public default String getString(String columnName) {
		return getObject(columnName, String.class);
	}

	public default Date getDate(int columnIndex) {
		return getObject(columnIndex, Date.class);
	}

	public default Date getDate(String columnName) {
		return getObject(columnName, Date.class);
	}
	
	public default Time getTime(int columnIndex) {
		return getObject(columnIndex, Time.class);
	}

	public default Time getTime(String columnName) {
		return getObject(columnName, Time.class);
	}

	public default Timestamp getTimestamp(int columnIndex) {
		return getObject(columnIndex, Timestamp.class);
	}

	public default Timestamp getTimestamp(String columnName) {
		return getObject(columnName, Timestamp.class);
	}

	/**
	 * The stream comes straight from getAs; this method neither opens nor closes it.
	 */
	public default InputStream getBlob(int columnIndex) {
		return getObject(columnIndex, InputStream.class);
	}
	
	public default InputStream getBlob(String columnName) {
		return getObject(columnName, InputStream.class);
	}
	
	public default LocalTime getLocalTime(int columnIndex) {
		return getObject(columnIndex, LocalTime.class);
	}
	
	public default LocalTime getLocalTime(String columnName) {
		return getObject(columnName, LocalTime.class);
	}

	public default LocalDate getLocalDate(int columnIndex) {
		return getObject(columnIndex, LocalDate.class);
	}
	
	public default LocalDate getLocalDate(String columnName) {
		return getObject(columnName, LocalDate.class);
	}
	
	public default LocalDateTime getLocalDateTime(int columnIndex) {
		return getObject(columnIndex, LocalDateTime.class);
	}
	
	public default LocalDateTime getLocalDateTime(String columnName) {
		return getObject(columnName, LocalDateTime.class);
	}
	
	/**
	 * Resolves the column name from the index before calling getAs, so an implementation can base
	 * its conversion on either identifier; what an unknown index does depends on getColumnName.
	 */
	public default <T> T getObject(int columnIndex, Class<T> clazz) {
		return getAs(columnIndex, getColumnName(columnIndex), clazz);
	}

	/**
	 * Mirror of the index form: the index is looked up from the name, so both overloads reach
	 * getAs with the same pair for the same column.
	 */
	public default <T> T getObject(String columnName, Class<T> type) {
		return getAs(getColumnIndex(columnName), columnName, type);
	}

	// Child can provide logic to handle any object based on column meta
	<T> T getAs(int columnIndex, String columnName, Class<T> type);
}
