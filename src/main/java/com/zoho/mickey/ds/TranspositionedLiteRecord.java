/*
 * Exposes another record's values under a reordered column list without copying them. Each getter
 * first turns its argument, an index or a name, into a position of this view. It checks that
 * position against this view's columns, maps it to the wrapped record's position through the
 * new-to-old pairs, and then calls the same getter on the wrapped record with the mapped position.
 * Typed conversion and null handling are left to the wrapped record, so this class changes only
 * which column is read.
 */
package com.zoho.mickey.ds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Presents the wrapped record's columns in a new order. Index-based getters translate the position
 * in this record to the position in the wrapped record through newIndexVsOldIndices.
 */
class TranspositionedLiteRecord extends AbstractLiteRecord {
	/**
	 * Source of every value. The getters here only ever pass it translated positions, never names,
	 * so its own column names need not match this view's names.
	 */
	private Record record;
	/**
	 * These are the new-to-old position pairs that NewIndexVsOldIndex.originalIndex reads when
	 * translating an index.
	 */
	protected List<NewIndexVsOldIndex> newIndexVsOldIndices;

	/**
	 * Unlike TransformedLiteRecord, the record comes second here. metas and columnNames describe
	 * the reordered view, while record stays the source of the values.
	 */
	TranspositionedLiteRecord(List<Meta> metas, Record record, List<String> columnNames, List<NewIndexVsOldIndex> newIndexVsOldIndices) {
		super(metas, columnNames);
		this.record = record;
		this.newIndexVsOldIndices = newIndexVsOldIndices;
	}
	
	/**
	 * checkRange runs before the translation, so an index outside this record's columns fails
	 * before the wrapped record is touched. For example, if new position 0 is paired with old
	 * position 2, getInt(0) reads record.getInt(2).
	 */
	private int index(int columnIndex) {
		checkRange(columnIndex);
		// The view's position is the lookup key into the pairs. What comes back for a position
		// that has no pair is decided by originalIndex.
		return NewIndexVsOldIndex.originalIndex(newIndexVsOldIndices, columnIndex);
	}
	private int index(String columnName) {
		// The name is resolved with this record's own getColumnIndex and then goes through the
		// same range check and translation as an index. The wrapped record is therefore always
		// called by position.
		return index(getColumnIndex(columnName));
	}

	@Override
	public Object getObject(int columnIndex) {
		// The untyped form delegates to the wrapped record's untyped getObject, so the wrapped
		// record decides the class of the returned value.
		return record.getObject(index(columnIndex));
	}
	
	@Override
	public Object getObject(String columnName) {
		// The name form reaches the wrapped record's index overload, not its name overload,
		// because the name was already turned into an old position.
		return record.getObject(index(columnName));
	}

	/**
	 * Each index getter translates first and then delegates, so conversion and null defaults come
	 * from the wrapped record.
	 */
	@Override
	public short getShort(int columnIndex) {
		return record.getShort(index(columnIndex));
	}
	
	@Override
	public short getShort(String columnName) {
		return record.getShort(index(columnName));
	}

	@Override
	public boolean getBoolean(int columnIndex) {
		// A null in the wrapped column becomes false only if the wrapped record's own primitive
		// getter does so. This class adds no default of its own.
		return record.getBoolean(index(columnIndex));
	}

	@Override
	public boolean getBoolean(String columnName) {
		return record.getBoolean(index(columnName));
	}

	@Override
	public int getInt(int columnIndex) {
		return record.getInt(index(columnIndex));
	}
	
	@Override
	public int getInt(String columnName) {
		return record.getInt(index(columnName));
	}

	@Override
	public long getLong(int columnIndex) {
		return record.getLong(index(columnIndex));
	}
	
	@Override
	public long getLong(String columnName) {
		return record.getLong(index(columnName));
	}

	@Override
	public float getFloat(int columnIndex) {
		return record.getFloat(index(columnIndex));
	}

	@Override
	public float getFloat(String columnName) {
		return record.getFloat(index(columnName));
	}

	@Override
	public double getDouble(int columnIndex) {
		return record.getDouble(index(columnIndex));
	}

	@Override
	public double getDouble(String columnName) {
		return record.getDouble(index(columnName));
	}

	@Override
	public Boolean getAsBoolean(int columnIndex) {
		// Boxed getters pass through whatever the wrapped record returns, including null, with
		// nothing substituted.
		return record.getAsBoolean(index(columnIndex));
	}

	@Override
	public Boolean getAsBoolean(String columnName) {
		return record.getAsBoolean(index(columnName));
	}

	@Override
	public Short getAsShort(int columnIndex) {
		return record.getAsShort(index(columnIndex));
	}

	@Override
	public Short getAsShort(String columnName) {
		return record.getAsShort(index(columnName));
	}
	
	@Override
	public Integer getAsInt(int columnIndex) {
		return record.getAsInt(index(columnIndex));
	}
	
	@Override
	public Integer getAsInt(String columnName) {
		return record.getAsInt(index(columnName));
	}

	@Override
	public Long getAsLong(int columnIndex) {
		return record.getAsLong(index(columnIndex));
	}

	@Override
	public Long getAsLong(String columnName) {
		return record.getAsLong(index(columnName));
	}

	@Override
	public Float getAsFloat(int columnIndex) {
		return record.getAsFloat(index(columnIndex));
	}
	
	@Override
	public Float getAsFloat(String columnName) {
		return record.getAsFloat(index(columnName));
	}

	@Override
	public Double getAsDouble(int columnIndex) {
		return record.getAsDouble(index(columnIndex));
	}

	@Override
	public Double getAsDouble(String columnName) {
		return record.getAsDouble(index(columnName));
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) {
		// Scale and precision are whatever the wrapped record produces for the old position.
		return record.getBigDecimal(index(columnIndex));
	}
	
	@Override
	public BigDecimal getBigDecimal(String columnName) {
		return record.getBigDecimal(index(columnName));
	}

	@Override
	public String getString(int columnIndex) {
		return record.getString(index(columnIndex));
	}
	
	@Override
	public String getString(String columnName) {
		return record.getString(index(columnName));
	}

	@Override
	public Date getDate(int columnIndex) {
		// Date and time getters translate only the index. Any time zone or calendar handling stays
		// with the wrapped record.
		return record.getDate(index(columnIndex));
	}

	@Override
	public Date getDate(String columnName) {
		return record.getDate(index(columnName));
	}
	
	@Override
	public Time getTime(int columnIndex) {
		return record.getTime(index(columnIndex));
	}
	
	@Override
	public Time getTime(String columnName) {
		return record.getTime(index(columnName));
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) {
		return record.getTimestamp(index(columnIndex));
	}

	@Override
	public Timestamp getTimestamp(String columnName) {
		return record.getTimestamp(index(columnName));
	}

	@Override
	public LocalTime getLocalTime(int columnIndex) {
		return record.getLocalTime(index(columnIndex));
	}

	@Override
	public LocalTime getLocalTime(String columnName) {
		return record.getLocalTime(index(columnName));
	}

	@Override
	public LocalDate getLocalDate(int columnIndex) {
		return record.getLocalDate(index(columnIndex));
	}

	@Override
	public LocalDate getLocalDate(String columnName) {
		return record.getLocalDate(index(columnName));
	}

	@Override
	public LocalDateTime getLocalDateTime(int columnIndex) {
		return record.getLocalDateTime(index(columnIndex));
	}

	@Override
	public LocalDateTime getLocalDateTime(String columnName) {
		return record.getLocalDateTime(index(columnName));
	}
	
	@Override
	public InputStream getBlob(int columnIndex) {
		// The stream is the one the wrapped record hands out for the old position. This view
		// neither wraps it nor closes it.
		return record.getBlob(index(columnIndex));
	}

	@Override
	public InputStream getBlob(String columnName) {
		return record.getBlob(index(columnName));
	}

	/**
	 * The type conversion is done by the wrapped record, at the translated index.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) {
		return record.getObject(index(columnIndex),type);
	}

	@Override
	public <T> T getObject(String columnName, Class<T> type) {
		// The requested type is passed on unchanged. Only the key is translated, from this view's
		// name to the wrapped record's position.
		return record.getObject(index(columnName),type);
	}

}
