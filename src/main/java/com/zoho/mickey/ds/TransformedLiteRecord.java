/*
 * Record view that hands its column metadata and new column names to the superclass constructor
 * while reading every value from a wrapped source record. Each int-indexed getter here forwards to
 * the same index on the source, so column i reads source column i with no conversion; the
 * name-based getters are not overridden here and come from the superclass.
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

class TransformedLiteRecord extends AbstractTransformedLiteRecord {
	/**
	 * Source of all values; set once by the constructor and read by every getter below.
	 */
	private Record record;
	
	/**
	 * metas and newColumnNames go to the superclass; a null record is accepted here and only fails
	 * when a getter is first called.
	 */
	TransformedLiteRecord(List<Meta> metas, List<String> newColumnNames, Record record) {
		super(metas, newColumnNames);
		this.record = record;
	}

	/**
	 * Plain forwarding: null handling and type conversion are whatever the source record does for
	 * that index.
	 */
	@Override
	public Object getObject(int columnIndex) {
		return record.getObject(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) {
		return record.getBoolean(columnIndex);
	}

	@Override
	public short getShort(int columnIndex) {
		return record.getShort(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return record.getInt(columnIndex);
	}
	
	@Override
	public long getLong(int columnIndex) {
		return record.getLong(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return record.getFloat(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) {
		return record.getDouble(columnIndex);
	}

	@Override
	public Boolean getAsBoolean(int columnIndex) {
		return record.getAsBoolean(columnIndex);
	}

	@Override
	public Short getAsShort(int columnIndex) {
		return record.getAsShort(columnIndex);
	}
	
	@Override
	public Integer getAsInt(int columnIndex) {
		return record.getAsInt(columnIndex);
	}

	@Override
	public Long getAsLong(int columnIndex) {
		return record.getAsLong(columnIndex);
	}

	@Override
	public Float getAsFloat(int columnIndex) {
		return record.getAsFloat(columnIndex);
	}

	@Override
	public Double getAsDouble(int columnIndex) {
		return record.getAsDouble(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) {
		return record.getBigDecimal(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return record.getString(columnIndex);
	}

	@Override
	public Date getDate(int columnIndex) {
		return record.getDate(columnIndex);
	}
	
	@Override
	public Time getTime(int columnIndex) {
		return record.getTime(columnIndex);
	}
	
	@Override
	public Timestamp getTimestamp(int columnIndex) {
		return record.getTimestamp(columnIndex);
	}

	@Override
	public InputStream getBlob(int columnIndex) {
		return record.getBlob(columnIndex);
	}
	
	@Override
	public LocalTime getLocalTime(int columnIndex) {
		return record.getLocalTime(columnIndex);
	}
	
	@Override
	public LocalDate getLocalDate(int columnIndex) {
		return record.getLocalDate(columnIndex);
	}
	
	@Override
	public LocalDateTime getLocalDateTime(int columnIndex) {
		return record.getLocalDateTime(columnIndex);
	}
	
	/**
	 * The typed form also forwards directly, so the source record, not this class, resolves the
	 * requested class.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) {
		return record.getObject(columnIndex, type);
	}
}
