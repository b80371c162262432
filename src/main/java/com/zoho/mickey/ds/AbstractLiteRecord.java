/*
 * Gives the lite record family its column operations by building wrapper records around this one
 * instead of copying values. Single-column changes pass the untouched list, a 0-based position and
 * a replacement to WrappedUnmodifiableList. The resulting lists go to TransformedLiteRecord, or to
 * ValueTransformedLiteRecord together with the column index and computed value. Removal builds a
 * new-to-old index mapping for TranspositionedLiteRecord, and flat zipping gathers each input
 * record's lists for FlatZippedLiteRecord. Public column numbers are 1-based and become 0-based
 * positions through columnIndex - 1 before metas or columnNames are read.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Base class for lite <code>Record</code> implementations. Transformations
 * return new records that wrap this one instead of copying its values.
 */
abstract class AbstractLiteRecord extends AbstractRecord {

	/**
	 * Constructs an instance of {@link AbstractLiteRecord}
	 * 
	 * @param metas
	 *            a list of metas. Must be non-null.
	 * @param columnNames
	 *            a list of columns names. Must be non-null.
	 */
	AbstractLiteRecord(List<Meta> metas, List<String> columnNames) {
		super(metas, columnNames);
	}

	@Override
	public <T> void forEach(@NonNull RecordValuesConsumer<T> consumer) {
		// Visits every column in order; a zero-column record calls the consumer zero times.
		int count = getColumnCount();
		int colNo = 0;
		for (int colPos = 0; colPos < count; ++colPos) {
			String columnName = columnNames.get(colPos);
			Meta meta = metas.get(colPos);
			// The pre-increment keeps colNo one ahead of colPos, so position 0 is reported and
			// read as column 1.
			T value = Helper.get(this, ++colNo);
			consumer.accept(colNo, columnName, meta, value);
		}
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer) {
		return transform(getColumnIndex(columnName), valueTransformer);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, @NonNull ValueTransformer<T, R> valueTransformer) {
		// Meta and name stay unchanged here, so the new record shares both original lists and only
		// carries the transformer's result for this column.
		T value = Helper.get(this, columnIndex);
		int colPos = columnIndex - 1;
		Meta meta = metas.get(colPos);
		String columnName = columnNames.get(colPos);
		R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
		return new ValueTransformedLiteRecord(metas, columnNames, this, columnIndex, result);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer) {
		return transform(getColumnIndex(columnName), valueTransformer, metaTransformer);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
			MetaTransformer metaTransformer) {
		int colPos = columnIndex - 1;
		Meta meta = metas.get(colPos);
		String columnName = columnNames.get(colPos);
		// The meta transformer runs and is validated before any value is read. An invalid meta
		// therefore stops the call before the value transformer runs. The value transformer still
		// receives the old meta, not newMeta.
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		T value = Helper.get(this, columnIndex);
		R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
		List<Meta> newMetaList = new WrappedUnmodifiableList<>(metas, colPos, newMeta);
		return new ValueTransformedLiteRecord(newMetaList, columnNames, this, columnIndex,
				result);
	}

	@Override
	public AbstractRecord rename(String columnName, @NonNull String newColumnName) {
		return rename(getColumnIndex(columnName), newColumnName);
	}

	@Override
	public AbstractRecord rename(int columnIndex, @NonNull String newColumnName) {
		// Only the name at this one position is replaced; the metas list is shared with this
		// record as is.
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnIndex - 1, newColumnName);
		return new TransformedLiteRecord(metas, newColumnNames, this);
	}

	@Override
	public AbstractRecord rename(@NonNull ColumnNameTransformer columnNameTransformer) {
		int count = getColumnCount();
		List<String> newColumnNames = new ArrayList<>(count);
		int colNo = 0;
		for (int colPos = 0; colPos < count; ++colPos) {
			String columnName = columnNames.get(colPos);
			// The transformer receives the 1-based column number. Each new name is validated
			// before it is added, so one rejected name aborts the rename before any record is
			// built.
			String newColumnName = columnNameTransformer.transform(++colNo, columnName);
			Helper.validate(newColumnName);
			newColumnNames.add(newColumnName);
		}
		return new TransformedLiteRecord(metas, newColumnNames, this);
	}

	@Override
	public AbstractRecord transform(String columnName, MetaTransformer metaTransformer) {
		return transform(getColumnIndex(columnName), metaTransformer);
	}

	@Override
	public AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer) {
		int colPos = columnIndex - 1;
		Meta meta = metas.get(colPos);
		String columnName = columnNames.get(colPos);
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		// Replaces only this column's meta; names are shared unchanged with the parent.
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnIndex - 1, newMeta);
		return new TransformedLiteRecord(newMetas, columnNames, this);
	}

	@Override
	public AbstractRecord transform(MetaTransformer metaTransformer) {
		int count = getColumnCount();
		List<Meta> newMetas = new ArrayList<>(count);
		int colNo = 0;
		for (int colPos = 0; colPos < count; ++colPos) {
			String columnName = columnNames.get(colPos);
			Meta meta = metas.get(colPos);
			Meta newMeta = metaTransformer.transform(++colNo, columnName, meta);
			Helper.validate(newMeta);
			newMetas.add(newMeta);
		}
		// Wrapped so the new record's meta list cannot be changed through this reference.
		newMetas = Collections.unmodifiableList(newMetas);
		return new TransformedLiteRecord(newMetas, columnNames, this);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer,
			String newColumnName) {
		return transform(getColumnIndex(columnName), valueTransformer, newColumnName);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
			String newColumnName) {
		int colPos = columnIndex - 1;
		Meta meta = metas.get(colPos);
		String columnName = columnNames.get(colPos);
		T value = Helper.get(this, columnIndex);
		R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnIndex - 1, newColumnName);
		return new ValueTransformedLiteRecord(metas, newColumnNames, this, columnIndex,
				result);
	}

	@Override
	public <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> transformer,
			MetaTransformer metaTransformer, String newColumnName) {
		return transform(getColumnIndex(columnName), transformer, metaTransformer, newColumnName);
	}

	@Override
	public <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> transformer,
			MetaTransformer metaTransformer, String newColumnName) {
		// With nothing to apply, the same instance comes back rather than a wrapper.
		if (transformer == null && metaTransformer == null && newColumnName == null) {
			return this;
		}
		// Dispatches to the narrower overloads by which arguments are null. For example, a null
		// value transformer and a null meta transformer become a plain rename. Only when all three
		// are given does execution fall through to the combined path below.
		if (transformer == null) {
			if (metaTransformer == null) {
				return rename(columnIndex, newColumnName);
			}
			if (newColumnName == null) {
				return transform(columnIndex, metaTransformer);
			}
			return transform(columnIndex, metaTransformer, newColumnName);
		}
		if (metaTransformer == null) {
			return newColumnName == null //
					? transform(columnIndex, transformer)
					: transform(columnIndex, transformer, newColumnName);
		}
		if (newColumnName == null) {
			return transform(columnIndex, transformer, metaTransformer);
		}
		// In this combined path the value transformer runs before the meta transformer, which is
		// the reverse of the two-transformer overload. Both transformers see the original meta and
		// name.
		int colPos = columnIndex - 1;
		Meta meta = metas.get(colPos);
		String columnName = columnNames.get(colPos);
		T value = Helper.get(this, columnIndex);
		R result = transformer.transform(this, columnIndex, columnName, meta, value);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, colPos, newColumnName);
		Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, colPos, newMeta);
		return new ValueTransformedLiteRecord(newMetas, newColumnNames, this, columnIndex,
				result);
	}

	@Override
	public AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer, String newColumnName) {
		// The index variant range-checks the 1-based number and converts it. The name variant gets
		// a 0-based position directly from validateAndGetColumnIndexInList, so both variants share
		// _transform.
		checkRange(columnIndex);
		return _transform(columnIndex - 1, metaTransformer, newColumnName);
	}

	@Override
	public AbstractRecord transform(String columnName, MetaTransformer metaTransformer, String newColumnName) {
		int columnPos = validateAndGetColumnIndexInList(columnName);
		return _transform(columnPos, metaTransformer, newColumnName);
	}

	private AbstractRecord _transform(int columnPos, MetaTransformer metaTransformer, String newColumnName) {
		String columnName = columnNames.get(columnPos);
		Meta meta = metas.get(columnPos);
		// The position is turned back into a 1-based column number for the transformer.
		Meta newMeta = metaTransformer.transform(columnPos + 1, columnName, meta);
		Helper.validate(newMeta);
		List<Meta> newMetas = new WrappedUnmodifiableList<>(metas, columnPos, newMeta);
		List<String> newColumnNames = new WrappedUnmodifiableList<>(columnNames, columnPos, newColumnName);
		return new TransformedLiteRecord(newMetas, newColumnNames, this);
	}

	@Override
	public AbstractRecord transform(MetaTransformer metaTransformer, ColumnNameTransformer columnNameTransformer) {
		// Both transformers run once per column and both see the original column name. Each result
		// is validated before being added, so a failure part way leaves no record created.
		int count = getColumnCount();
		List<String> newColumnNames = new ArrayList<>(count);
		List<Meta> newMetas = new ArrayList<>(count);
		int colNo = 0;
		for (int colPos = 0; colPos < count; ++colPos) {
			String columnName = columnNames.get(colPos);
			Meta meta = metas.get(colPos);
			Meta newMeta = metaTransformer.transform(++colNo, columnName, meta);
			Helper.validate(newMeta);
			String newColumnName = columnNameTransformer.transform(colNo, columnName);
			Helper.validate(newColumnName);
			newMetas.add(newMeta);
			newColumnNames.add(newColumnName);
		}
		return new TransformedLiteRecord(newMetas, newColumnNames, this);
	}

	@Override
	public AbstractRecord remove(int[] columnIndexes, String[] columnNames) {
		// Indexes and names are merged into one array of 1-based column numbers; the same column
		// may appear several times.
		int size = columnIndexes.length + columnNames.length;
		int[] removedColumnIndexes = new int[size];
		int newIndex = 0;
		for (int index : columnIndexes) {
			removedColumnIndexes[newIndex++] = index;
		}
		for (String columnName : columnNames) {
			removedColumnIndexes[newIndex++] = getColumnIndex(columnName);
		}

		int count = getColumnCount();
		// the same column may be named more than once, so the capacity hint must not go negative
		int expectedSize = Math.max(0, count - size);
		List<String> originalColumnNames = getColumnNames();
		ArrayList<String> newColumnNames = new ArrayList<>(expectedSize);
		ArrayList<Meta> newMetas = new ArrayList<>(expectedSize);
		ArrayList<NewIndexVsOldIndex> newIndexVsOldIndices = new ArrayList<>(expectedSize);
		newIndex = 1;
		// Keeps, in order, every column not named for removal and numbers the survivors from 1.
		// For example, with 4 columns and {2} removed, old 1, 3 and 4 become new 1, 2 and 3.
		// ArrayUtils.contains scans linearly, so the cost grows with count times size.
		for (int i = 1; i <= count; ++i) {
			if (!ArrayUtils.contains(removedColumnIndexes, i)) {
				newMetas.add(metas.get(i - 1));
				newColumnNames.add(originalColumnNames.get(i - 1));
				newIndexVsOldIndices.add(new NewIndexVsOldIndex(newIndex, i));
				++newIndex;
			}
		}
		// The capacity hint can exceed the survivors when indexes repeat or fall outside 1..count,
		// so spare capacity is released.
		newMetas.trimToSize();
		newColumnNames.trimToSize();
		newIndexVsOldIndices.trimToSize();
		return new TranspositionedLiteRecord(Collections.unmodifiableList(newMetas), this,
				Collections.unmodifiableList(newColumnNames), Collections.unmodifiableList(newIndexVsOldIndices));
	}

	@Override
	protected AbstractRecord _flatZip(Record... records) {
		// Collects each argument record's metas and names in argument order. The records
		// themselves are handed on, so their values are not copied.
		int noOfRecords = records.length;
		// Java cannot create arrays of a generic type, so raw List arrays are used, which is an
		// unchecked conversion.
		List<Meta>[] metasArrays = new List[noOfRecords];
		List<String>[] columnNameArrays = new List[noOfRecords];
		for (int i = 0; i < noOfRecords; ++i) {
			metasArrays[i] = records[i].getMeta();
			columnNameArrays[i] = records[i].getColumnNames();
		}
		List<Meta> newMetas = new FlatZippedUnmodifiableList<>(metasArrays);
		List<String> newColumnNames = new FlatZippedUnmodifiableList<>(columnNameArrays);
		return new FlatZippedLiteRecord(newMetas, newColumnNames, records);
	}

	@Override
	public List<Object> getValues() {
		int count = getColumnCount();
		List<Object> values = new ArrayList<>(count);
		// Takes a snapshot of every value through the 1-based getObject at call time and returns
		// it read-only.
		for (int i = 1; i <= count; ++i) {
			values.add(getObject(i));
		}
		return Collections.unmodifiableList(values);
	}

	@Override
	public Map<String, Object> toMap() {
		int count = getColumnCount();
		Map<String, Object> map = new HashMap<>(count);
		// Filled from the last column to the first, so if two columns share a name the
		// lower-numbered one wins. For example, with columns "a" and "a", column 2 is put first
		// and then replaced by column 1.
		for (int i = count; i > 0; --i) {
			map.put(getColumnName(i), getObject(i));
		}
		return Collections.unmodifiableMap(map);
	}

	@Override
	public Type getType() {
		return Type.LITE;
	}

	@Override
	public Record toType(Type type) {
		if (type == Type.IN_MEMORY) {
			// IN_MEMORY receives a snapshot of the values and the same meta and name lists. LITE
			// returns this instance, and any other type is rejected.
			return new InMemoryRecord(metas, columnNames, getValues());
		}
		if (type == Type.LITE) {
			return this;
		}
		throw new IllegalArgumentException("Cannot convert to " + type);
	}

}
