/*
 * Joins several Record instances into one wide row: metadata and column names go to
 * AbstractLiteRecord, and every typed getter maps a flat column index onto one underlying record.
 * Index-based getters check the index with checkRange, then walk the records in array order,
 * subtracting each record's column count until the remaining index falls inside a record, and
 * forward the call there with that local index. Name-based getters first turn the name into a flat
 * index through getColumnIndex and then run the same walk. If the walk passes the last record, the
 * exception built by Helper.shouldNotBeReachable is thrown.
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
 * Presents several records side by side as one flat record; a column index is
 * resolved by walking the records and subtracting each one's column count.
 */
class FlatZippedLiteRecord extends AbstractLiteRecord {

	/**
	 * Source records in the order their columns appear in the flat row; each record's position
	 * fixes which range of flat indices it serves, so the metas and columnNames given to the
	 * constructor have to list columns in this same order for names and indices to resolve to the
	 * same value.
	 */
	private Record[] records;
	
	/**
	 * The records array is stored as given, not copied here, and its order is the order used by
	 * every lookup below.
	 */
	FlatZippedLiteRecord(List<Meta> metas, List<String> columnNames, Record... records) {
		super(metas, columnNames);
		this.records = records;
	}

	@Override
	public Object getObject(int columnIndex) {
		// Rejects an out-of-range flat index before any record is touched; the name-based variants
		// have no such call and use whatever index getColumnIndex returns.
		checkRange(columnIndex);
		// Working copy that shrinks as earlier records are skipped, so the untouched columnIndex
		// can still go into the error below.
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			// Indices are 1-based, since an index equal to the column count still matches: with
			// records of 3 and 4 columns, flat index 3 is column 3 of the first record, while flat
			// index 5 fails here because 5 > 3.
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getObject(newColumnIndex);
			}
			// Moves the index into the next record's numbering: flat index 5 minus 3 gives 2, and
			// 2 <= 4 then selects column 2 of the second record.
			newColumnIndex -= record.getColumnCount();
		}

		// Reached only when the index is larger than the sum of all column counts; the exception
		// is built from the requested flat index, not the reduced one.
		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Object getObject(String columnName) {
		// The name is resolved once to a flat index, and this variable is then reduced in place by
		// the loop, so the name is what identifies the column in the error.
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getObject(columnIndex);
			}
			// Same subtraction as in the index-based walk; the name's flat position is converted
			// into the chosen record's local position.
			columnIndex -= record.getColumnCount();
		}

		// Reported with the column name because columnIndex has already been reduced by the loop
		// and no longer shows the flat position.
		throw Helper.shouldNotBeReachable(columnName);
	}

	/**
	 * The typed getters differ only in which delegate method they call; any conversion of the
	 * stored value to boolean happens in the chosen record, not in this class.
	 */
	@Override
	public boolean getBoolean(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getBoolean(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnName) {
		// Each call walks the records from the first one again, so lookup cost grows with the
		// number of records placed before the one holding the column.
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getBoolean(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public short getShort(int columnIndex) {
		// The short comes straight from the delegate's getShort; no narrowing or widening is done
		// here.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getShort(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public short getShort(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getShort(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public int getInt(int columnIndex) {
		// As with every getter here, the walk reads each skipped record's column count twice, once
		// to compare and once to subtract.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getInt(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public int getInt(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getInt(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public long getLong(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getLong(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public long getLong(String columnName) {
		// A name that maps to a column of the third record makes the loop subtract the first two
		// records' counts before calling getLong there.
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getLong(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public float getFloat(int columnIndex) {
		// The float result is whatever the chosen record's getFloat returns; this class adds no
		// rounding or conversion.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getFloat(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public float getFloat(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getFloat(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public double getDouble(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getDouble(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public double getDouble(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getDouble(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Boolean getAsBoolean(int columnIndex) {
		// The boxed getters walk exactly like the primitive ones; whether a boxed result may be
		// null is decided by the delegate record.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				// The local index passed here counts from 1 within this record, not from 1 within
				// the flat row.
				return record.getAsBoolean(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Boolean getAsBoolean(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsBoolean(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Short getAsShort(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getAsShort(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Short getAsShort(String columnName) {
		// With records of 2 and 5 columns, a name at flat position 4 is reduced to 4 - 2 = 2 and
		// read through the second record's getAsShort.
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsShort(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Integer getAsInt(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getAsInt(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Integer getAsInt(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsInt(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Long getAsLong(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getAsLong(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Long getAsLong(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsLong(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Float getAsFloat(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getAsFloat(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Float getAsFloat(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsFloat(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Double getAsDouble(int columnIndex) {
		// Range checking happens before the walk, so a bad index fails in checkRange and never
		// reaches the loop.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getAsDouble(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Double getAsDouble(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getAsDouble(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) {
		// BigDecimal values are forwarded without changing scale or precision.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getBigDecimal(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getBigDecimal(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public String getString(int columnIndex) {
		// String reads are forwarded unchanged; any formatting of non-text columns belongs to the
		// delegate record.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getString(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public String getString(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getString(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Date getDate(int columnIndex) {
		// java.sql.Date values are passed through as the delegate returns them; no time-zone
		// handling is done here.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getDate(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Date getDate(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getDate(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Time getTime(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getTime(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Time getTime(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getTime(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) {
		// A Timestamp is taken from the single record that owns the column; values are never
		// combined across records.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getTimestamp(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getTimestamp(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public LocalTime getLocalTime(int columnIndex) {
		// The java.time getters follow the same walk; only the delegate method called differs.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getLocalTime(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public LocalTime getLocalTime(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getLocalTime(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public LocalDate getLocalDate(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getLocalDate(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public LocalDate getLocalDate(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getLocalDate(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public LocalDateTime getLocalDateTime(int columnIndex) {
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				return record.getLocalDateTime(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public LocalDateTime getLocalDateTime(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getLocalDateTime(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public InputStream getBlob(int columnIndex) {
		// The returned stream belongs to the chosen record's data; this class neither wraps nor
		// closes it.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				// Only the matching record is asked for its blob; the records skipped before it
				// are queried for their column counts only.
				return record.getBlob(newColumnIndex);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public InputStream getBlob(String columnName) {
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getBlob(columnIndex);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) {
		// The requested type is passed through unchanged, so conversion to it is done entirely by
		// the delegate's getObject.
		checkRange(columnIndex);
		int newColumnIndex = columnIndex;
		for (Record record : records) {
			if(newColumnIndex <= record.getColumnCount()) {
				// The class argument goes with the local index, so a column's target type is
				// applied within its own record.
				return record.getObject(newColumnIndex, type);
			}
			newColumnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnIndex);
	}

	@Override
	public <T> T getObject(String columnName, Class<T> type) {
		// Name lookup comes first, so an unknown name fails in getColumnIndex before any record is
		// consulted.
		int columnIndex = getColumnIndex(columnName);
		for (Record record : records) {
			if(columnIndex <= record.getColumnCount()) {
				return record.getObject(columnIndex, type);
			}
			columnIndex -= record.getColumnCount();
		}

		throw Helper.shouldNotBeReachable(columnName);
	}

}
