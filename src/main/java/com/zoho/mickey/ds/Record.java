package com.zoho.mickey.ds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.NonNull;

/**
 *
 * One row of a query result
 *
 */
public interface Record {

	/**
	 * The type of record, based on this record will process the {@link Record} API and returns
	 * the values or throws an error.
	 *
	 */
	enum Type {
		/**
		 * Values are read from the underlying row as it is streamed and are not kept in memory.
		 */
		LITE,

		/**
		 * The record will be stored in memory and you can access the values randomly.
		 */
		IN_MEMORY
	}

	/**
	 * Use {@link Record#zip(Zip, Record...)} to understand the difference
	 * between the modes
	 *
	 */
	enum Zip {
		/**
		 * Depending on number of records being merged we flat the values and store the values
		 * in an array.
		 */
		FLAT,

		/**
		 * The resulting {@link Record} from {@link Record#zip(Zip, Record...)}
		 * will always be of one row
		 */
		MERGE
	}

	List<Meta> getMeta();

	Meta getMeta(String columnName);

	Meta getMeta(int columnIndex);

	int getColumnCount();

	int getColumnIndex(String columnName);

	boolean hasColumnName(String columnName);

	String getColumnName(int columnIndex);

	String getActualColumnName(String columnName);

	Object getObject(int columnIndex);

	Object getObject(String columnName);

	boolean getBoolean(int columnIndex);

	boolean getBoolean(String columnName);

	short getShort(int columnIndex);

	short getShort(String columnName);

	int getInt(int columnIndex);

	int getInt(String columnName);

	long getLong(int columnIndex);

	long getLong(String columnName);

	float getFloat(int columnIndex);

	float getFloat(String columnName);

	double getDouble(int columnIndex);

	double getDouble(String columnName);

	Boolean getAsBoolean(int columnIndex);

	Boolean getAsBoolean(String columnName);

	Short getAsShort(int columnIndex);

	Short getAsShort(String columnName);

	Integer getAsInt(int columnIndex);

	Integer getAsInt(String columnName);

	Long getAsLong(int columnIndex);

	Long getAsLong(String columnName);

	Float getAsFloat(int columnIndex);

	Float getAsFloat(String columnName);

	Double getAsDouble(int columnIndex);

	Double getAsDouble(String columnName);

	BigDecimal getBigDecimal(int columnIndex);

	BigDecimal getBigDecimal(String columnName);

	String getString(int columnIndex);

	String getString(String columnName);

	Date getDate(int columnIndex);

	Date getDate(String columnName);

	Time getTime(int columnIndex);

	Time getTime(String columnName);

	Timestamp getTimestamp(int columnIndex);

	Timestamp getTimestamp(String columnName);

	LocalTime getLocalTime(int columnIndex);

	LocalTime getLocalTime(String columnName);

	LocalDate getLocalDate(int columnIndex);

	LocalDate getLocalDate(String columnName);

	LocalDateTime getLocalDateTime(int columnIndex);

	LocalDateTime getLocalDateTime(String columnName);

	InputStream getBlob(int columnIndex);

	InputStream getBlob(String columnName);

	<T> T getObject(int columnIndex, Class<T> clazz);

	<T> T getObject(String columnName, Class<T> clazz);

	List<String> getColumnNames();

	List<Object> getValues();

	Map<String, Object> toMap();

	<T> void forEach(@NonNull RecordValuesConsumer<T> valuesConsumer);

	Type getType();

	Record toType(@NonNull Type type);

	<T, R> Record transform(int columnIndex, @NonNull ValueTransformer<T, R> valueTransformer);

	<T, R> Record transform(String columnName, @NonNull ValueTransformer<T, R> valueTransformer);

	<T, R> Record transform(int columnIndex, @NonNull Function<T, R> valueFunction);

	<T, R> Record transform(String columnName, @NonNull Function<T, R> valueFunction);

	<T, R> Record transform(@NonNull ValueTransformer<T, R> valueTransformer);

	<T, R> Record transform(@NonNull Meta meta, @NonNull ValueTransformer<T, R> valueTransformer, Meta transformedMeta);

	<T, R> Record transform(@NonNull Meta meta, @NonNull Function<T, R> valueFunction, Meta transformedMeta);

	Record rename(int columnIndex, @NonNull String toColumnName);

	Record rename(String columnName, @NonNull String toColumnName);

	Record rename(@NonNull ColumnNameTransformer columnNameTransformer);

	<T, R> Record transform(int columnIndex, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, String newColumnName);

	<T, R> Record transform(String columnName, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, String newColumnName);

	<T, R> Record transform(int columnIndex, Function<T, R> valueFunction, Function<Meta, Meta> metaFunction, String newColumnName);

	<T, R> Record transform(String columnName, Function<T, R> valueFunction, Function<Meta, Meta> metaFunction, String newColumnName);

	<T, R> Record transform(ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, ColumnNameTransformer columnNameTransformer);

	Record remove(@NonNull int... removeColumns);

	Record remove(@NonNull String... removeColumns);

	Record zip(@NonNull Zip zip, @NonNull Record... records);

	Record zip(@NonNull Record second, @NonNull BiFunction<Record, Record, Record> zipFunction);

	@Override
	boolean equals(Object obj);

	Record with(@NonNull Collection<Object> values);

	Record with(@NonNull Object... values);

	/**
	 * The builder copies the three lists, so its edits never reach this record.
	 */
	default Builder toBuilder() {
		return new Builder(getMeta(), getColumnNames(), getValues());
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * metas, columnNames and values are parallel lists. Every change must touch all three at the
	 * same position to keep them aligned.
	 */
	public static class Builder {

		private ArrayList<Meta> metas;
		private ArrayList<String> columnNames;
		private ArrayList<Object> values;

		private Builder(List<Meta> metas, List<String> columnNames, List<Object> values) {
			this.metas = new ArrayList<>(metas);
			this.columnNames = new ArrayList<>(columnNames);
			this.values = new ArrayList<>(values);
		}

		private Builder() {
			metas = new ArrayList<>();
			columnNames = new ArrayList<>();
			values = new ArrayList<>();
		}

		/**
		 * Remove the values from the current record and build with the remaining values
		 * @param columnIndexes index to be removed
		 * @return the same instance of builder
		 */
		public Builder remove(@NonNull int...columnIndexes) {
			// Indexes are 1-based. Each index refers to the columns left after earlier removals,
			// so removing 1 and then 1 drops the first two columns.
			Objects.requireNonNull(columnIndexes, "columnIndexes is marked non-null but is null");
			for (int columnIndex : columnIndexes) {
				Helper.validateRange(columnIndex, metas.size());
				remove(columnIndex - 1);
			}
			return this;
		}

		/**
		 * Remove the values from the current record and build with the remaining values
		 * @param columnNames column names to be removed
		 * @return the same instance of builder
		 */
		public Builder remove(@NonNull String... columnNames) {
			Objects.requireNonNull(columnNames, "columnNames is marked non-null but is null");
			for (String columnName : columnNames) {
				// Each name is looked up among the columns still present at that point.
				int columnPos = Helper.validateAndGetColumnIndexInList(this.columnNames, columnName);
				remove(columnPos);
			}
			return this;
		}

		/**
		 * Removes one position from all three lists together.
		 */
		private void remove(int index) {
			metas.remove(index);
			columnNames.remove(index);
			values.remove(index);
		}

		/**
		 * Adding more fields into accumulated old record.
		 * The {@link Meta} for the added column will be {@link Meta#UNKNOWN}
		 * @param columnName name of the added column
		 * @param value value of the added column
		 * @return the same instance of builder
		 */
		public Builder add(@NonNull String columnName, Object value) {
			// The value may be null; only the name is required.
			Objects.requireNonNull(columnName, "columnName is marked non-null but is null");
			return add(Meta.UNKNOWN, columnName, value);
		}

		/**
		 * Adding more fields into accumulated old record.
		 * @param meta meta of the added column
		 * @param columnName name of the added column
		 * @param value value of the added column
		 * @return the same instance of builder
		 */
		public Builder add(@NonNull Meta meta, @NonNull String columnName, Object value) {
			Objects.requireNonNull(meta, "meta is marked non-null but is null");
			Objects.requireNonNull(columnName, "columnName is marked non-null but is null");
			// Duplicate column names are not rejected here.
			metas.add(meta);
			columnNames.add(columnName);
			values.add(value);
			return this;
		}

		/**
		 *
		 * @return immutable {@link Record}
		 */
		public Record build() {
			// The record wraps copies of these lists, so later add or remove calls on this builder do
			// not reach the built record.
			return new InMemoryRecord(Collections.unmodifiableList(new ArrayList<>(metas)), Collections.unmodifiableList(new ArrayList<>(columnNames)), Collections.unmodifiableList(new ArrayList<>(values)));
		}

	}

	static Record from(@NonNull List<Meta> meta, @NonNull List<String> columnNames, @NonNull Collection<Object> values) {
		Objects.requireNonNull(meta, "meta is marked non-null but is null");
		Objects.requireNonNull(columnNames, "columnNames is marked non-null but is null");
		Objects.requireNonNull(values, "values is marked non-null but is null");
		Helper.validate(meta, columnNames, values);
		// Each list is copied before wrapping, so later changes to the caller's lists do not reach
		// the record.
		return new InMemoryRecord(Collections.unmodifiableList(new ArrayList<>(meta)), Collections.unmodifiableList(new ArrayList<>(columnNames)), Collections.unmodifiableList(new ArrayList<>(values)));
	}

	static Record from(@NonNull List<Meta> meta, @NonNull List<String> columnNames, @NonNull Object... values) {
		Objects.requireNonNull(meta, "meta is marked non-null but is null");
		Objects.requireNonNull(columnNames, "columnNames is marked non-null but is null");
		Objects.requireNonNull(values, "values is marked non-null but is null");
		Helper.validate(meta, columnNames, values);
		// The array is copied, so later changes to the caller's array do not reach the record.
		return new ArrayedInMemoryRecord(Collections.unmodifiableList(new ArrayList<>(meta)), Collections.unmodifiableList(new ArrayList<>(columnNames)), Arrays.copyOf(values, values.length));
	}

}
