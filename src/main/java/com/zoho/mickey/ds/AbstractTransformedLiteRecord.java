/*
 * Supplies every name-based getter of a record by turning the name into its 1-based column index
 * with getColumnIndex and calling the matching index-based getter. Subclasses therefore implement
 * only the index forms, and any type conversion or null handling lives there. The name lookup runs
 * before the index getter, so both forms read the same column for a given name.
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
 * An partial implementation of {@link Record} for implementation to avoid duplication.
 *
 */
abstract class AbstractTransformedLiteRecord extends AbstractLiteRecord {
  /**
   * Passes metas and names up unchanged; this class keeps no state of its own.
   */
  AbstractTransformedLiteRecord(List<Meta> metas, List<String> columnNames) {
    super(metas, columnNames);
  }

  @Override
  public Object getObject(String columnName) {
    // getColumnIndex returns the list position plus one, which is the index form the index getters
    // expect.
    return getObject(getColumnIndex(columnName));
  }

  @Override
  public boolean getBoolean(String columnName) {
    return getBoolean(getColumnIndex(columnName));
  }

  @Override
  public short getShort(String columnName) {
    return getShort(getColumnIndex(columnName));
  }

  @Override
  public int getInt(String columnName) {
    return getInt(getColumnIndex(columnName));
  }

  @Override
  public long getLong(String columnName) {
    return getLong(getColumnIndex(columnName));
  }

  @Override
  public float getFloat(String columnName) {
    return getFloat(getColumnIndex(columnName));
  }

  @Override
  public double getDouble(String columnName) {
    return getDouble(getColumnIndex(columnName));
  }

  /**
   * Boxed getters delegate the same way, so their result for a missing value is whatever the index
   * overload returns.
   */
  @Override
  public Boolean getAsBoolean(String columnName) {
    return getAsBoolean(getColumnIndex(columnName));
  }

  @Override
  public Short getAsShort(String columnName) {
    return getAsShort(getColumnIndex(columnName));
  }

  @Override
  public Integer getAsInt(String columnName) {
    return getAsInt(getColumnIndex(columnName));
  }

  @Override
  public Long getAsLong(String columnName) {
    return getAsLong(getColumnIndex(columnName));
  }

  @Override
  public Float getAsFloat(String columnName) {
    return getAsFloat(getColumnIndex(columnName));
  }

  @Override
  public Double getAsDouble(String columnName) {
    return getAsDouble(getColumnIndex(columnName));
  }

  @Override
  public BigDecimal getBigDecimal(String columnName) {
    return getBigDecimal(getColumnIndex(columnName));
  }

  @Override
  public String getString(String columnName) {
    return getString(getColumnIndex(columnName));
  }

  @Override
  public Date getDate(String columnName) {
    return getDate(getColumnIndex(columnName));
  }

  @Override
  public Time getTime(String columnName) {
    return getTime(getColumnIndex(columnName));
  }

  @Override
  public Timestamp getTimestamp(String columnName) {
    return getTimestamp(getColumnIndex(columnName));
  }

  @Override
  public LocalTime getLocalTime(String columnName) {
    return getLocalTime(getColumnIndex(columnName));
  }

  @Override
  public LocalDate getLocalDate(String columnName) {
    return getLocalDate(getColumnIndex(columnName));
  }

  @Override
  public LocalDateTime getLocalDateTime(String columnName) {
    return getLocalDateTime(getColumnIndex(columnName));
  }

  @Override
  public InputStream getBlob(String columnName) {
    return getBlob(getColumnIndex(columnName));
  }

  /**
   * The target type goes through untouched to the index overload, which does any conversion.
   */
  @Override
  public <T> T getObject(String columnName, Class<T> type) {
    return getObject(getColumnIndex(columnName), type);
  }
}
