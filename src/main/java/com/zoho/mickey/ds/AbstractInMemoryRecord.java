/*
 * Provides the shared behaviour of records whose values are held in memory; a subclass only
 * supplies elementValue, which reads the value at a zero-based column position. Public methods
 * accept a one-based column index or a column name, turn it into a list position, and pass it to
 * private _transform helpers that read the current name, meta and value at that position. The
 * transform, rename, remove and zip methods never change this record: each builds a new
 * InMemoryRecord from the existing metas, columnNames and values lists, with only the changed
 * entries replaced. Every meta produced by a MetaTransformer, and every name produced by a
 * ColumnNameTransformer, goes through Helper.validate before it is used.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;

abstract class AbstractInMemoryRecord extends AbstractRecord implements SingleSourceRecord {

	AbstractInMemoryRecord(List<Meta> metas, List<String> columnNames) {
		super(metas, columnNames);
	}

	/**
	 * Takes a zero-based position: callers here pass columnIndex - 1, a resolved list position or
	 * a loop counter, and the caller's T decides how the result is typed.
	 */
	abstract <T> T elementValue(int columnPos);

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAs(int columnIndex, String columnName, Class<T> clazz) {
		// Only the one-based index is used and columnName is ignored; no checkRange call is made
		// on this path.
		Object value = elementValue(columnIndex - 1);
		return Helper.getValueAs(value, clazz);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer) {
		// validateAndGetColumnIndexInList already gives a zero-based list position, whereas the
		// index overloads call checkRange and then subtract one, so both routes hand _transform
		// the same kind of position.
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, valueTransformer);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, valueTransformer);
	}

	private <T, R> AbstractRecord _transform(int columnPos, ValueTransformer<T, R> valueTransformer) {
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		T value = elementValue(columnPos);

		// The transformer gets this record and the one-based index, so list position 0 is reported
		// as column 1.
		R result = valueTransformer.transform(this, (columnPos + 1), columnName, meta, value);
		// Only the value list gets a replacement; metas and columnNames go to the new record as
		// they are.
		List<Object> newValues = new WrappedUnmodifiableList<>(getValues(), columnPos, result);
		return new InMemoryRecord(metas, columnNames, newValues);
	}

	@Override
	public AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, metaTransformer);
	}

	@Override
	public AbstractRecord transform(String columnName, MetaTransformer metaTransformer) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, metaTransformer);
	}

	private AbstractRecord _transform(int columnPos, MetaTransformer metaTransformer) {
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		// The transformer sees the current meta, and its result must pass Helper.validate before
		// it replaces the entry at columnPos.
		Meta newMeta = metaTransformer.transform(columnPos + 1, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnPos, newMeta);
		return new InMemoryRecord(newMetas, columnNames, getValues());
	}

	@Override
	public AbstractRecord transform(MetaTransformer metaTransformer) {
		int count = getColumnCount();
		List<Meta> newMetas = new ArrayList<>(count);
		// Every column is offered to the transformer in order, even ones it may return unchanged,
		// so the new list has exactly getColumnCount entries.
		for (int i = 0; i < count; i++) {
			String columnName = columnNames.get(i);
			Meta meta = metas.get(i);
			Meta newMeta = metaTransformer.transform(i + 1, columnName, meta);
			Helper.validate(newMeta);
			newMetas.add(newMeta);
		}
		// The new list is wrapped as unmodifiable before the new record receives it.
		newMetas = Collections.unmodifiableList(newMetas);
		return new InMemoryRecord(newMetas, columnNames, getValues());
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, valueTransformer, metaTransformer);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, valueTransformer, metaTransformer);
	}

	private <T, R> AbstractRecord _transform(int columnPos, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer) {
		int columnIndex = columnPos + 1;
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		T value = elementValue(columnPos);

		// The value transformer runs before the meta transformer, and both are handed the original
		// meta; for example, a meta transformer cannot see whatever type the value transformer
		// just produced.
		R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
		List<Object> newValues = new WrappedUnmodifiableList<>(getValues(), columnPos, result);

		// A failure in Helper.validate is raised after the value transformer has already run, and
		// no record is returned.
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnPos, newMeta);

		return new InMemoryRecord(newMetas, columnNames, newValues);
	}

	@Override
	public AbstractRecord rename(int columnIndex, @NonNull String newColumnName) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, newColumnName);
	}

	@Override
	public AbstractRecord rename(String columnName, @NonNull String newColumnName) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, newColumnName);
	}

	private AbstractRecord _transform(int columnListIndex, String newColumnName) {
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnListIndex, newColumnName);
		return new InMemoryRecord(metas, newColumnNames, getValues());
	}

	@Override
	public AbstractRecord rename(@NonNull ColumnNameTransformer columnNameTransformer) {
		int count = getColumnCount();
		List<String> newColumnNames = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			String columnName = columnNames.get(i);
			// Each call gets the one-based index and the current name, and its result is validated
			// before it is stored.
			String newColumnName = columnNameTransformer.transform(i + 1, columnName);
			Helper.validate(newColumnName);
			newColumnNames.add(newColumnName);
		}
		newColumnNames = Collections.unmodifiableList(newColumnNames);
		return new InMemoryRecord(metas, newColumnNames, getValues());
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
			String newColumnName) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, valueTransformer, newColumnName);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer,
			String newColumnName) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, valueTransformer, newColumnName);
	}

	private <T, R> AbstractRecord _transform(int columnPos, ValueTransformer<T, R> valueTransformer, String newColumnName) {
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnPos, newColumnName);
		T value = elementValue(columnPos);
		// The value transformer is given the old column name, not newColumnName, even though the
		// returned record carries the new name.
		R result = valueTransformer.transform(this, columnPos + 1, columnName, meta, value);
		List<Object> newValues = new WrappedUnmodifiableList<>(getValues(), columnPos, result);
		return new InMemoryRecord(metas, newColumnNames, newValues);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> transformer,
			MetaTransformer metaTransformer, String newColumnName) {
		// Each null argument means that part stays as it is, and the call is routed to the
		// narrowest overload that covers the others. For example, a null transformer, a given
		// metaTransformer and a null name go to transform(columnIndex, metaTransformer); if all
		// three are null, this same record is returned.
		if (transformer == null && metaTransformer == null && newColumnName == null) {
			return this;
		}
		if (transformer == null) {
			if (metaTransformer == null) {
				// Reaching here means newColumnName is non-null, because the all-null case has
				// already returned.
				return rename(columnIndex, newColumnName);
			}
			if (newColumnName == null) {
				return transform(columnIndex, metaTransformer);
			}
			return transform(columnIndex, metaTransformer, newColumnName);
		}
		if (metaTransformer == null) {
			return newColumnName == null ? transform(columnIndex, transformer)
					: transform(columnIndex, transformer, newColumnName);
		}
		if (newColumnName == null) {
			return transform(columnIndex, transformer, metaTransformer);
		}
		// Only when all three are given does this method check the range itself; the other
		// branches leave that to the overload they call.
		checkRange(columnIndex);
		return _transform(columnIndex - 1, transformer, metaTransformer, newColumnName);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer, String newColumnName) {
		// Same routing as the index version, but the column is resolved by name.
		if (valueTransformer == null && metaTransformer == null && newColumnName == null) {
			return this;
		}
		if (valueTransformer == null) {
			if (metaTransformer == null) {
				return rename(columnName, newColumnName);
			}
			if (newColumnName == null) {
				return transform(columnName, metaTransformer);
			}
			return transform(columnName, metaTransformer, newColumnName);
		}
		if (metaTransformer == null) {
			return newColumnName == null ? transform(columnName, valueTransformer)
					: transform(columnName, valueTransformer, newColumnName);
		}
		if (newColumnName == null) {
			return transform(columnName, valueTransformer, metaTransformer);
		}
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, valueTransformer, metaTransformer, newColumnName);
	}

	private <T, R> AbstractRecord _transform(int columnPos, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer, String newColumnName) {
		int columnIndex = columnPos + 1;
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnPos, newColumnName);
		T value = elementValue(columnPos);
		R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
		List<Object> newValues = new WrappedUnmodifiableList<>(getValues(), columnPos, result);
		// The meta transformer also receives the original name and meta, not the new name or the
		// transformed value.
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnPos, newMeta);
		return new InMemoryRecord(newMetas, newColumnNames, newValues);
	}

	@Override
	public AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer, String newColumnName) {
		checkRange(columnIndex);
		return _transform(columnIndex - 1, metaTransformer, newColumnName);
	}

	@Override
	public AbstractRecord transform(String columnName, MetaTransformer metaTransformer, String newColumnName) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, metaTransformer, newColumnName);
	}

	private AbstractRecord _transform(int columnPos, MetaTransformer metaTransformer, String newColumnName) {
		int columnIndex = columnPos + 1;
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnPos, newMeta);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnPos, newColumnName);
		return new InMemoryRecord(newMetas, newColumnNames, getValues());
	}

	@Override
	public AbstractRecord transform(MetaTransformer metaTransformer,
			ColumnNameTransformer columnNameTransformer) {
		int count = getColumnCount();
		List<String> newColumnNames = new ArrayList<>(count);
		List<Meta> newMetas = new ArrayList<>(count);
		// Both transformers receive the original name of column i + 1, so neither sees the other's
		// output.
		for (int i = 0; i < count; i++) {
			String columnName = columnNames.get(i);
			Meta meta = metas.get(i);
			Meta newMeta = metaTransformer.transform(i + 1, columnName, meta);
			Helper.validate(newMeta);
			String newColumnName = columnNameTransformer.transform(i + 1, columnName);
			Helper.validate(newColumnName);
			newMetas.add(newMeta);
			newColumnNames.add(newColumnName);
		}
		return new InMemoryRecord(newMetas, newColumnNames, getValues());
	}

	@Override
	public AbstractRecord remove(int[] columnIndexes, String[] columnNames) {
		// size counts each request, including a column asked for both by index and by name, so it
		// can exceed the number of distinct columns removed.
		final int size = columnIndexes.length + columnNames.length;
		int[] removedColumnIndexes = new int[size];
		int newIndex = 0;
		for (int index : columnIndexes) {
			removedColumnIndexes[newIndex++] = index;
		}
		for (String columnName : columnNames) {
			// Names are converted to one-based indexes so that both kinds of request can be
			// matched against i + 1 below.
			removedColumnIndexes[newIndex++] = getColumnIndex(columnName);
		}
		Arrays.sort(removedColumnIndexes);

		final int count = getColumnCount();
		// the same column may be named more than once, so the capacity hint must not go negative
		final int expectedSize = Math.max(0, count - size);
		ArrayList<String> newColumnNames = new ArrayList<>(expectedSize);
		ArrayList<Object> newValues = new ArrayList<>(expectedSize);
		ArrayList<Meta> newMetas = new ArrayList<>(expectedSize);

		for (int i = 0; i < count; i++) {
			// For example, with four columns, columnIndexes {2} and the name of column 4, the
			// removed set is {2, 4} and columns 1 and 3 are kept in order; an index outside
			// 1..count simply never matches.
			if (!ArrayUtils.contains(removedColumnIndexes, i + 1)) {
				newColumnNames.add(this.columnNames.get(i));
				newValues.add(elementValue(i));
				newMetas.add(metas.get(i));
			}
		}
		// When duplicate requests made the capacity hint too small, the lists grew past it;
		// trimming drops that spare capacity.
		newColumnNames.trimToSize();
		newValues.trimToSize();
		newMetas.trimToSize();
		return new InMemoryRecord(Collections.unmodifiableList(newMetas),
				Collections.unmodifiableList(newColumnNames), Collections.unmodifiableList(newValues));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected AbstractRecord _flatZip(Record... records) {
		// Each record contributes its meta, name and value lists at the same array index, so the
		// three combined lists are built from matching inputs in argument order.
		final int noOfRecords = records.length;
		final List<Meta>[] metasArrays = new List[noOfRecords];
		final List<String>[] columnNameArrays = new List[noOfRecords];
		final List<Object>[] valuesArrays = new List[noOfRecords];
		for (int i = 0; i < noOfRecords; i++) {
			metasArrays[i] = records[i].getMeta();
			columnNameArrays[i] = records[i].getColumnNames();
			valuesArrays[i] = records[i].getValues();
		}
		List<Meta> newMetas = new FlatZippedUnmodifiableList<>(metasArrays);
		List<String> newColumnNames = new FlatZippedUnmodifiableList<>(columnNameArrays);
		List<Object> newValues = new FlatZippedUnmodifiableList<>(valuesArrays);
		return new InMemoryRecord(newMetas, newColumnNames, newValues);
	}

	@Override
	public Map<String, Object> toMap() {
		int count = getColumnCount();
		Map<String, Object> map = new HashMap<>(count);
		// The loop runs from the last column to the first, so with duplicate names the first
		// column wins: names [a, b, a] with values [1, 2, 3] put a=3 and then overwrite it with
		// a=1.
		for (int i = count - 1; i >= 0; i--) {
			map.put(columnNames.get(i), elementValue(i));
		}
		// The map cannot be modified by callers.
		return Collections.unmodifiableMap(map);
	}

	@Override
	public <T> void forEach(@NonNull RecordValuesConsumer<T> consumer) {
		int count = getColumnCount();
		// Columns are visited in list order, with one-based indexes, and the consumer decides how
		// each value is typed.
		for (int i = 0; i < count; i++) {
			String columnName = columnNames.get(i);
			Meta meta = metas.get(i);
			T value = elementValue(i);
			consumer.accept(i + 1, columnName, meta, value);
		}
	}

	/**
	 * Cached hash, where -1 marks "not yet computed".
	 */
	private int hashCode = -1;

	@Override
	public int hashCode() {
		// A hash that really is -1 cannot be told apart from the unset marker, so in that case it
		// is recomputed on every call; the result is the same either way.
		if (hashCode == -1) {
			hashCode = Objects.hash(metas, getValues(), columnNames);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Only other in-memory records are compared through Records.equals; any other object,
		// including other Record kinds, gives false.
		if (obj instanceof AbstractInMemoryRecord) {
			Record record = (Record) obj;
			return Records.equals(this, record);
		}
		return false;
	}

	@Override
	public Type getType() {
		return Type.IN_MEMORY;
	}

	@Override
	public Record toType(Type type) {
		// Only IN_MEMORY is supported, and it returns this same record; any other type throws
		// UnsupportedOperationException.
		if (type == Type.IN_MEMORY) {
			return this;
		}
		throw new UnsupportedOperationException("Cannot convert to " + type);
	}
}
