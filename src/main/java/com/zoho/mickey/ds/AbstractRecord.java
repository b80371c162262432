/*
 * Implements the column-lookup and transformation side of an immutable record over parallel lists
 * of metas and column names, and leaves value access to subclasses. Public column indexes are
 * 1-based, so index lookups check the range and subtract one, while name lookups go through Helper
 * to a 0-based list position. Every transform, merge or with call builds a new record, mostly an
 * InMemoryRecord, instead of changing this one. Transforms visit columns in order through forEach
 * and gather values, metas and names into fresh lists wrapped unmodifiable.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents an immutable record.
 *
 */
abstract class AbstractRecord implements Record {
  /**
   * Parallel to columnNames: position i of both lists describes the same column, and its size is
   * the column count.
   */
  protected List<Meta>   metas;
  protected List<String> columnNames;

  /**
   * The lists are stored as given, without a copy, so a later change to them by the caller shows
   * through this record.
   */
  AbstractRecord(List<Meta> metas, List<String> columnNames) {
    this.metas = metas;
    this.columnNames = columnNames;
  }

  @Override
  public int getColumnCount() {
    return metas.size();
  }

  @Override
  public List<Meta> getMeta() {
    return metas;
  }


  @Override
  public Meta getMeta(String columnName) {
    // The name resolves to a 0-based list position, so no range check or minus one is needed here.
    return _meta(validateAndGetColumnIndexInList(columnName));
  }

  @Override
  public Meta getMeta(int columnIndex) {
    // columnIndex is 1-based: with three columns only 1 to 3 pass the check, and index 1 reads
    // list position 0.
    checkRange(columnIndex);
    return _meta(columnIndex - 1);
  }

  /**
   * Takes a 0-based list position, unlike the public 1-based getMeta(int).
   */
  private Meta _meta(int columnPos) {
    return metas.get(columnPos);
  }

  @Override
  public List<String> getColumnNames() {
    return columnNames;
  }

  /**
   * Returns the 0-based position in columnNames; getColumnIndex adds one to expose it as a column
   * index.
   */
  int validateAndGetColumnIndexInList(String columnName) {
    return Helper.validateAndGetColumnIndexInList(columnNames, columnName);
  }

  void checkRange(int columnIndex) {
    Helper.validateRange(columnIndex, getColumnCount());
  }

  @Override
  public int getColumnIndex(String columnName) {
    // For example, a name stored at list position 0 yields column index 1.
    return validateAndGetColumnIndexInList(columnName) + 1;
  }

  @Override
  public String getColumnName(int columnIndex) {
    checkRange(columnIndex);
    return columnNames.get(columnIndex - 1);
  }

  @Override
  public boolean hasColumnName(String columnName) {
    // A negative position gives false here instead of going through the validating lookup.
    return Helper.indexOfIgnoreCase(columnNames, columnName) >= 0;
  }

  @Override
  public String getActualColumnName(String columnName) {
    //validate first
    int indexInList = validateAndGetColumnIndexInList(columnName);
    // Returns the spelling held in columnNames rather than the argument as passed.
    return columnNames.get(indexInList);
  }

  @Override
  public abstract <T, R> AbstractRecord transform(int columnIndex, @NonNull ValueTransformer<T, R> valueTransformer);

  @Override
  public abstract <T, R> AbstractRecord transform(String columnName, @NonNull ValueTransformer<T, R> valueTransformer);

  @Override
  public abstract <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, String newColumnName);

  @Override
  public abstract <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, String newColumnName);

  protected abstract AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer);

  protected abstract AbstractRecord transform(String columnName, MetaTransformer metaTransformer);

  protected abstract AbstractRecord transform(MetaTransformer metaTransformer);

  protected abstract <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer, String newColumnName);

  protected abstract <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer, String newColumnName);

  protected abstract AbstractRecord transform(MetaTransformer metaTransformer, ColumnNameTransformer columnNameTransformer);

  protected abstract AbstractRecord transform(int columnIndex, MetaTransformer metaTransformer, String newColumnName);

  protected abstract AbstractRecord transform(String columnName, MetaTransformer metaTransformer, String newColumnName);

  protected abstract <T, R> AbstractRecord transform(int columnIndex, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer);

  protected abstract <T, R> AbstractRecord transform(String columnName, ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer);

  @Override
  public <T, R> AbstractRecord transform(@NonNull ValueTransformer<T, R> valueTransformer) {
    // Values are added in column order, so position i of the result lines up with the reused metas
    // and columnNames.
    List<Object> newValues = new ArrayList<>(getColumnCount());
    this.<T>forEach((columnIndex, columnName, meta, value) -> {
      R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
      newValues.add(result);
    });

    return new InMemoryRecord(metas, columnNames, Collections.unmodifiableList(newValues));
  }

  /**
   * Both transformers run once per column in column order; each new meta passes Helper.validate
   * before it is kept, and the original column names are shared.
   */
  public <T, R> AbstractRecord transform(ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer) {
    int count = getColumnCount();
    List<Object> newValues = new ArrayList<>(count);
    List<Meta> newMetas = new ArrayList<>(count);
    this.<T>forEach((columnIndex, columnName, meta, value) -> {
      R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
      Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
      Helper.validate(newMeta);
      newValues.add(result);
      newMetas.add(newMeta);
    });
    return new InMemoryRecord(Collections.unmodifiableList(newMetas), columnNames, Collections.unmodifiableList(newValues));
  }

  /**
   * Like the meta variant, but names are rewritten and validated per column while metas are
   * shared.
   */
  public <T, R> AbstractRecord transform(ValueTransformer<T, R> valueTransformer, ColumnNameTransformer columnNameTransformer) {
    int count = getColumnCount();
    List<Object> newValues = new ArrayList<>(count);
    List<String> newColumnNames = new ArrayList<>(count);
    this.<T>forEach((columnIndex, columnName, meta, value) -> {
      R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
      String newColumnName = columnNameTransformer.transform(columnIndex, columnName);
      Helper.validate(newColumnName);
      newValues.add(result);
      newColumnNames.add(newColumnName);
    });
    return new InMemoryRecord(metas, Collections.unmodifiableList(newColumnNames), Collections.unmodifiableList(newValues));
  }

  @Override
  public <T, R> AbstractRecord transform(ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer, ColumnNameTransformer columnNameTransformer) {
    // With nothing to apply, the record itself is returned.
    if (valueTransformer == null && metaTransformer == null && columnNameTransformer == null) {
      return this;
    }
    // When one or two transformers are null, the call goes to the overload that rebuilds only the
    // parts that change, so unchanged lists are shared.
    if (valueTransformer == null) {
      if (metaTransformer == null) {
        return (AbstractRecord) rename(columnNameTransformer);
      } else if (columnNameTransformer == null) {
        return transform(metaTransformer);
      } else {
        return transform(metaTransformer, columnNameTransformer);
      }
    } else if (metaTransformer == null) {
      return columnNameTransformer == null ? transform(valueTransformer) : transform(valueTransformer, columnNameTransformer);
    } else if (columnNameTransformer == null) {
      return transform(valueTransformer, metaTransformer);
    }
    // All three transformers are set, so values, names and metas are rebuilt together in a single
    // pass.
    int count = getColumnCount();
    List<Object> newValues = new ArrayList<>(count);
    List<Meta> newMetas = new ArrayList<>(count);
    List<String> newColumnNames = new ArrayList<>(count);
    this.<T>forEach((columnIndex, columnName, meta, value) -> {
      // The name and meta transformers receive the original name and meta, never the renamed or
      // remapped ones.
      R result = valueTransformer.transform(this, columnIndex, columnName, meta, value);
      String newColumnName = columnNameTransformer.transform(columnIndex, columnName);
      Helper.validate(newColumnName);
      Meta newMeta = metaTransformer.transform(columnIndex, columnName, meta);
      Helper.validate(newMeta);
      newMetas.add(newMeta);
      newValues.add(result);
      newColumnNames.add(newColumnName);
    });
    return new InMemoryRecord(Collections.unmodifiableList(newMetas), Collections.unmodifiableList(newColumnNames), Collections.unmodifiableList(newValues));
  }

  /**
   * Applies valueTransformer only to columns whose meta equals the given meta; other values pass
   * through, and metas and names are kept.
   */
  protected <T, R> Record transform(Meta meta, ValueTransformer<T, R> valueTransformer) {
    return transform(valueTransformer(meta, valueTransformer));
  }

  @Override
  public <T, R> Record transform(@NonNull Meta meta, @NonNull ValueTransformer<T, R> valueTransformer, Meta newMeta) {
    if (newMeta == null) {
      return transform(meta, valueTransformer);
    }
    // Same value filter, plus a meta transformer that swaps every meta equal to meta for newMeta;
    // two columns sharing meta m both end up with newMeta, the rest untouched.
    return transform(valueTransformer(meta, valueTransformer), ((columnIndex, columnName, currentMeta) -> meta.equals(currentMeta) ? newMeta : currentMeta));
  }

  @Override
  public <T, R> Record transform(int columnIndex, @NonNull Function<T, R> valueTransformer) {
    return transform(columnIndex, ValueTransformer.from(valueTransformer));
  }

  @Override
  public <T, R> Record transform(String columnName, @NonNull Function<T, R> valueTransformer) {
    return transform(columnName, ValueTransformer.from(valueTransformer));
  }

  @Override
  public <T, R> Record transform(@NonNull Meta meta, @NonNull Function<T, R> valueTransformer, Meta newMeta) {
    return transform(meta, ValueTransformer.from(valueTransformer), newMeta);
  }

  @Override
  public <T, R> Record transform(int columnIndex, Function<T, R> valueTransformer, Function<Meta, Meta> metaTransformer, String newColumnName) {
    // A null Function is passed on as a null transformer rather than wrapped.
    ValueTransformer<T, R> newValueTransformer = valueTransformer == null ? null : ValueTransformer.from(valueTransformer);
    MetaTransformer newMetaTransformer = metaTransformer == null ? null : MetaTransformer.from(metaTransformer);
    return transform(columnIndex, newValueTransformer, newMetaTransformer, newColumnName);
  }

  @Override
  public <T, R> Record transform(String columnName, Function<T, R> valueTransformer, Function<Meta, Meta> metaTransformer, String newColumnName) {
    ValueTransformer<T, R> newValueTransformer = valueTransformer == null ? null : ValueTransformer.from(valueTransformer);
    MetaTransformer newMetaTransformer = metaTransformer == null ? null : MetaTransformer.from(metaTransformer);
    return transform(columnName, newValueTransformer, newMetaTransformer, newColumnName);
  }

  @Override
  public Record zip(@NonNull Record recordToZipWith, @NonNull BiFunction<Record, Record, Record> recordZipper) {
    // The zipper builds the result from this record and the other; Helper.validateZipped checks it
    // before it is returned.
    Record newRecord = recordZipper.apply(this, recordToZipWith);
    return Helper.validateZipped(newRecord);
  }

  private <T, R> ValueTransformer<T, R> valueTransformer(Meta meta, ValueTransformer<T, R> valueTransformer) {
    // Metas are compared with equals per column, so a column carrying an equal but distinct Meta
    // is transformed too.
    return (currentRecord, columnIndex, columnName, currentMeta, value) -> {
      if (meta.equals(currentMeta)) {
        return valueTransformer.transform(currentRecord, columnIndex, columnName, currentMeta, value);
      }
      // Unchecked cast: untouched values keep their original type even though declared as R.
      return (R) value;
    };
  }

  @Override
  public String toString() {
    // Prints each column name paired with its meta, not its value.
    ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
    for (int i = 0; i < metas.size(); i++) {
      toStringBuilder.append(columnNames.get(i), metas.get(i));
    }
    return toStringBuilder.build();
  }

  @Override
  public AbstractRecord remove(@NonNull int... columnIndexes) {
    // An empty name array lets the combined remove see only the indexes.
    return remove(columnIndexes, ArrayUtils.EMPTY_STRING_ARRAY);
  }

  @Override
  public AbstractRecord remove(@NonNull String... columnNames) {
    return remove(ArrayUtils.EMPTY_INT_ARRAY, columnNames);
  }

  public abstract AbstractRecord remove(int[] columnIndexes, String[] columnNames);

  @Override
  public Record zip(@NonNull Zip zip, @NonNull Record... records) {
    // FLAT hands the records to _flatZip; MERGE folds their columns together by name.
    switch (zip) {
      case FLAT:
        return zipFlat(records);
      case MERGE:
        return zipMerge(records);
    }
    throw Helper.unknownZip(zip);
  }

  protected AbstractRecord zipFlat(Record... records) {
    // The first InMemoryRecord among the arguments, if any, performs the zip; otherwise this
    // record does. Arguments up to that one are null-checked here.
    InMemoryRecord inMemoryRecord = null;
    for (Record r : records) {
      if (Objects.requireNonNull(r, "Record to be Zip cannot be null") instanceof InMemoryRecord) {
        inMemoryRecord = (InMemoryRecord) r;
        break;
      }
    }
    // This record goes first, so its columns lead the zipped result, followed by the arguments in
    // order.
    Record[] newRecords = new Record[records.length + 1];
    newRecords[0] = this;
    System.arraycopy(records, 0, newRecords, 1, records.length);
    return inMemoryRecord == null ? _flatZip(newRecords) : inMemoryRecord._flatZip(newRecords);
  }

  protected abstract AbstractRecord _flatZip(Record... records);

  /**
   * Later records overwrite earlier columns with a matching name, and new names are appended at
   * the end.
   */
  protected AbstractRecord zipMerge(Record... records) {
    // The sum of all column counts is an upper bound, used only to size the lists; trimToSize
    // drops the slack once duplicates collapse.
    int mergedCount = getColumnCount();
    for (Record r : records) {
      mergedCount += Objects.requireNonNull(r, "Record to be merge cannot be null").getColumnCount();
    }
    ArrayList<String> newColumnNames = new ArrayList<>(mergedCount);
    newColumnNames.addAll(columnNames);
    ArrayList<Meta> newMetas = new ArrayList<>(mergedCount);
    newMetas.addAll(metas);
    ArrayList<Object> newValues = new ArrayList<>(mergedCount);
    newValues.addAll(getValues());
    for (Record record : records) {
      record.forEach((columnIndex, columnName, meta, value) -> {
        // Exact match first, then a case-insensitive match. Example: this has [Id, Name], the
        // other has [name, Age]; "name" takes slot 1 keeping the spelling Name, Age is appended,
        // giving [Id, Name, Age].
        int indexOf = newColumnNames.indexOf(columnName);
        if (indexOf < 0) {
          int ignoreCaseIndex = Helper.indexOfIgnoreCase(newColumnNames, columnName);
          if (ignoreCaseIndex >= 0) {
            String matchedColumnName = newColumnNames.get(ignoreCaseIndex);
            // If the incoming record also holds the matched spelling, that column overwrites it
            // exactly, so this one is appended instead of claiming the same slot.
            if (!record.getColumnNames().contains(matchedColumnName)) {
              indexOf = ignoreCaseIndex;
              columnName = matchedColumnName;
            }
          }
        }
        if (indexOf >= 0) {
          // Name, meta and value are set at the same slot so the three lists stay aligned.
          newColumnNames.set(indexOf, columnName);
          newMetas.set(indexOf, meta);
          newValues.set(indexOf, value);
        } else {
          newColumnNames.add(columnName);
          newMetas.add(meta);
          newValues.add(value);
        }
      });
    }
    newMetas.trimToSize();
    newColumnNames.trimToSize();
    newValues.trimToSize();
    return new InMemoryRecord(Collections.unmodifiableList(newMetas), Collections.unmodifiableList(newColumnNames),
        Collections.unmodifiableList(newValues));
  }

  @Override
  public Record with(@NonNull Object... values) {
    // Helper checks the number of values against the column count.
    Helper.validateNumberOfValuesUnequal(getColumnCount(), values.length);
    // The array is copied, so later writes to the caller's array do not reach the new record,
    // which shares this record's metas and names.
    return new ArrayedInMemoryRecord(getMeta(), getColumnNames(), Arrays.copyOf(values, values.length));
  }

  @Override
  public Record with(@NonNull Collection<Object> values) {
    Helper.validateNumberOfValuesUnequal(getColumnCount(), values.size());
    // The collection is copied into a new list in its iteration order before being wrapped
    // unmodifiable.
    return new InMemoryRecord(getMeta(), getColumnNames(), Collections.unmodifiableList(new ArrayList<>(values)));
  }
}
