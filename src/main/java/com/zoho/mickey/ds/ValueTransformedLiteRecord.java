/*
 * Presents a record in which one column, chosen by index, reads as a replacement value while every
 * other column reads from a wrapped Record. Each getter compares the requested index with
 * newValueColumnIndex. On a match it converts newValue to the requested type through
 * Helper.getValueAs; otherwise it forwards to the same getter on the wrapped record. Primitive
 * getters turn a null conversion result into false or 0, while the boxed and object getters pass
 * null through. The metas and column names are only handed to the superclass constructor.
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

class ValueTransformedLiteRecord extends AbstractTransformedLiteRecord {

    /**
     * Source of every column except the overridden one; it is read on each call, not copied.
     */
    private Record record;
    /**
     * The single column that is overridden; the constructor does not check its range, and an index
     * that never matches simply leaves every column delegated.
     */
    private int newValueColumnIndex;
    /**
     * Package-private and not final, so same-package code can replace it after construction; every
     * getter reads it again on each call.
     */
    Object newValue;

    ValueTransformedLiteRecord(List<Meta> metas, List<String> columnNames,
        Record record, int newValueColumnIndex, Object newValue) {
        super(metas, columnNames);
        this.record = record;
        this.newValueColumnIndex = newValueColumnIndex;
        this.newValue = newValue;
    }

    @Override
    public Object getObject(int columnIndex) {
        // Only an exact index match takes the override path; any other index, valid or not, is
        // left to the wrapped record to answer.
        if (newValueColumnIndex == columnIndex) {
            // Returned as stored, with no conversion, unlike the typed getObject overload below.
            return newValue;
        }
        return record.getObject(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Boolean value = Helper.getValueAs(newValue, Boolean.class);
            // A null newValue, or one that converts to null, reads as false here, while
            // getAsBoolean returns null for the same column.
            return value == null ? false : value;
        }
        return record.getBoolean(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Short value = Helper.getValueAs(newValue, Short.class);
            // Null maps to 0, so a caller of getShort cannot tell an empty overridden column from
            // a stored zero; getAsShort keeps that distinction.
            return value == null ? 0 : value;
        }
        return record.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Integer value = Helper.getValueAs(newValue, Integer.class);
            return value == null ? 0 : value;
        }
        return record.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Long value = Helper.getValueAs(newValue, Long.class);
            return value == null ? 0 : value;
        }
        return record.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Float value = Helper.getValueAs(newValue, Float.class);
            // Same null-to-zero rule as the other primitive getters; a null Float becomes 0.0f.
            return value == null ? 0 : value;
        }
        return record.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            Double value = Helper.getValueAs(newValue, Double.class);
            return value == null ? 0 : value;
        }
        return record.getDouble(columnIndex);
    }

    @Override
    public Boolean getAsBoolean(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            // Boxed getters return whatever getValueAs yields, including null, with no default.
            return Helper.getValueAs(newValue, Boolean.class);
        }
        return record.getAsBoolean(columnIndex);
    }

    @Override
    public Short getAsShort(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Short.class);
        }
        return record.getAsShort(columnIndex);
    }

    @Override
    public Integer getAsInt(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Integer.class);
        }
        return record.getAsInt(columnIndex);
    }

    @Override
    public Long getAsLong(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Long.class);
        }
        return record.getAsLong(columnIndex);
    }

    @Override
    public Float getAsFloat(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Float.class);
        }
        return record.getAsFloat(columnIndex);
    }

    @Override
    public Double getAsDouble(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Double.class);
        }
        return record.getAsDouble(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, BigDecimal.class);
        }
        return record.getBigDecimal(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, String.class);
        }
        return record.getString(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Date.class);
        }
        return record.getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Time.class);
        }
        return record.getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, Timestamp.class);
        }
        return record.getTimestamp(columnIndex);
    }

    @Override
    public LocalTime getLocalTime(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, LocalTime.class);
        }
        return record.getLocalTime(columnIndex);
    }

    @Override
    public LocalDate getLocalDate(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, LocalDate.class);
        }
        return record.getLocalDate(columnIndex);
    }

    @Override
    public LocalDateTime getLocalDateTime(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            return Helper.getValueAs(newValue, LocalDateTime.class);
        }
        return record.getLocalDateTime(columnIndex);
    }

    @Override
    public InputStream getBlob(int columnIndex) {
        if (newValueColumnIndex == columnIndex) {
            // The override is converted to an InputStream like any other type; no stream is opened
            // or read here.
            return Helper.getValueAs(newValue, InputStream.class);
        }
        return record.getBlob(columnIndex);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> clazz) {
        if (newValueColumnIndex == columnIndex) {
            // Conversion target is chosen by the caller's class, so one stored value can be read
            // as several types.
            return Helper.getValueAs(newValue, clazz);
        }
        return record.getObject(columnIndex, clazz);
    }

}
