package com.zoho.mickey.ds;

import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record.Type;
import com.zoho.mickey.ds.Record.Zip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Contains predefined implementation of {@link Transformer} that implements various flavours of {@link Record} transformations.
 *
 */
public final class Transformers
{
    private static <T, R> R getValue(Record record, int columnIndex, String columnName, Meta meta, ValueTransformer<T, R> valueTransformer)
    {
        T value = Helper.<T>get(record, columnIndex);
        return valueTransformer.transform(record, columnIndex, columnName, meta, value);
    }

    /**
     * Creates a {@link Transformer} which transforms the value of the specified column index of a {@link Record}.
     * @param columnIndex the column index to transform the value of.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of a column of a {@link Record}.
     * @see Record#transform(int, ValueTransformer)
     */
    public static <T, R> Transformer transform(int columnIndex, @NonNull ValueTransformer<T, R> valueTransformer)
    {
        // State comes from the first record seen, and every later record is handled with it. One
        // instance therefore serves one stream whose records share one structure, and its fields
        // are plain, unsynchronized and order-dependent.
        class StreamColumnIndexValueTransformer implements Transformer
        {
            ValueTransformedLiteRecord prevRecord;
            String columnName;
            Meta meta;

            @Override
            public Record apply(Record record)
            {
                // For Type.LITE input, one ValueTransformedLiteRecord is built on the first call
                // and returned by every later call with only newValue replaced. A caller that
                // keeps an earlier result sees the latest value once the next record is applied.
                if(record.getType() == Type.LITE)
                {
                    if(prevRecord == null)
                    {
                        columnName = record.getColumnName(columnIndex);
                        meta = record.getMeta(columnIndex);
                        R result = getValue(record, columnIndex, columnName, meta, valueTransformer);
                        // The wrapper keeps the metas, column names and base record of this first
                        // record; later LITE records contribute only the transformed value.
                        prevRecord = new ValueTransformedLiteRecord(record.getMeta(), record.getColumnNames(), record, columnIndex, result);
                    }
                    else prevRecord.newValue = getValue(record, columnIndex, columnName, meta, valueTransformer);
                    return prevRecord;
                }
                // Other record types go through Record.transform and get a separate result for
                // each record.
                return record.transform(columnIndex, valueTransformer);
            }
        }
        return new StreamColumnIndexValueTransformer();
    }

    /**
     * Creates a {@link Transformer} which transforms the value of the specified column name of a {@link Record}.
     * @param columnName the column name to transform the value of.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of a column of a {@link Record}.
     * @see Record#transform(String, ValueTransformer)
     */
    public static <T, R> Transformer transform(String columnName, @NonNull ValueTransformer<T, R> valueTransformer)
    {
        class StreamColumnNameValueTransformer implements Transformer
        {
            /**
             * 0 marks the index as not yet resolved; column indexes are 1-based, so 0 is never a
             * real index.
             */
            int columnIndex = 0;
            ValueTransformedLiteRecord prevRecord;
            Meta meta;
            @Override
            public Record apply(Record record)
            {
                if(record.getType() == Type.LITE)
                {
                    if(prevRecord == null)
                    {
                        // The name is resolved against the first record only, and that index is
                        // used for every later record.
                        columnIndex = record.getColumnIndex(columnName);
                        meta = record.getMeta(columnIndex);
                        R result = getValue(record, columnIndex, columnName, meta, valueTransformer);
                        prevRecord = new ValueTransformedLiteRecord(record.getMeta(), record.getColumnNames(), record, columnIndex, result);
                    }
                    else prevRecord.newValue = getValue(record, columnIndex, columnName, meta, valueTransformer);
                    return prevRecord;
                }
                // Resolved once from the first non-LITE record; later records are assumed to have
                // the column at the same position.
                if(columnIndex == 0) columnIndex = record.getColumnIndex(columnName);

                return record.transform(columnIndex, valueTransformer);
            }
        }
        return new StreamColumnNameValueTransformer();
    }

    /**
     * Creates a {@link Transformer} which transforms the value of the specified column index of a {@link Record}.
     * @param columnIndex the column index to transform the value of.
     * @param valueTransformer {@link Function} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of a column of a {@link Record}.
     * @see Record#transform(int, Function)
     */
    public static <T, R> Transformer transform(int columnIndex, @NonNull Function<T, R> valueTransformer)
    {
        // Adapts the plain Function, so this overload behaves exactly like the ValueTransformer
        // one, including the LITE reuse.
        return transform(columnIndex, ValueTransformer.from(valueTransformer));
    }

    /**
     * Creates a {@link Transformer} which transforms the value of the specified column name of a {@link Record}.
     * @param columnName the column name to transform the value of.
     * @param valueTransformer {@link Function} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of a column of a {@link Record}.
     * @see Record#transform(String, Function)
     */
    public static <T, R> Transformer transform(String columnName, @NonNull Function<T, R> valueTransformer)
    {
        return transform(columnName, ValueTransformer.from(valueTransformer));
    }

    /**
     * Creates a {@link Transformer} which transforms the values of a {@link Record}.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of a column of a {@link Record}.
     * @see Record#transform(ValueTransformer)
     */
    public static <T, R> Transformer transform(@NonNull ValueTransformer<T, R> valueTransformer)
    {
        // Holds no state; each record is transformed on its own.
        return record -> record.transform(valueTransformer);
    }

    /**
     * Creates a {@link Transformer} which transforms the values that matches the meta passed.
     * The value transformer is applied on the value of the column whose {@link Meta} is matching the <code>meta</code>
     * passed.
     * @param meta to filter columns to transform.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of the columns matching the <code>meta</code>.
     * @see #transform(Meta, ValueTransformer, Meta)
     * @see Record#transform(Meta, ValueTransformer)
     */
    public static <T, R> Transformer transform(@NonNull Meta meta, @NonNull ValueTransformer<T, R> valueTransformer)
    {
        return transform(valueTransformer(meta, valueTransformer));
    }

    /**
     * Creates a {@link Transformer} which transforms the values that matches the meta passed.
     * The value transformer is applied on the value of the column whose {@link Meta} is matching the <code>meta</code>
     * passed.
     * After transforming the value, the column's {@link Meta} with matching the <code>meta</code> is replaced with the
     * <code>newMeta</code>.
     * @param meta to filter columns to transform.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param newMeta to replace with the matching columns
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of the columns matching the <code>meta</code>.
     * @see #transform(Meta, ValueTransformer)
     * @see Record#transform(Meta, ValueTransformer, Meta)
     */
    public static <T, R> Transformer transform(@NonNull Meta meta, @NonNull ValueTransformer<T, R> valueTransformer, @NonNull Meta newMeta)
    {
        return transform
        (
            valueTransformer(meta, valueTransformer),
            (columnIndex, columnName, currentMeta) -> meta.equals(currentMeta) ? newMeta : currentMeta
        );
    }

    /**
     * Creates a {@link Transformer} which transforms the values that matches the meta passed.
     * The value transformer is applied on the value of the column whose {@link Meta} is matching the <code>meta</code>
     * passed.
     * @param meta to filter columns to transform.
     * @param valueTransformer {@link Function} which transforms the value of a cell of a {@link Record}.
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of the columns matching the <code>meta</code>.
     * @see #transform(Meta, ValueTransformer)
     * @see #transform(Meta, Function, Meta)
     */
    public static <T, R> Transformer transform(@NonNull Meta meta, @NonNull Function<T, R> valueTransformer)
    {
        return transform(meta, ValueTransformer.from(valueTransformer));
    }

    /**
     * Creates a {@link Transformer} which transforms the values that matches the meta passed.
     * The value transformer is applied on the value of the column whose {@link Meta} is matching the <code>meta</code>
     * passed. After transforming the value, the column's {@link Meta} with matching the <code>meta</code> is replaced
     * with the <code>newMeta</code>. The result type should be the {@link Meta#type()} of the <code>newMeta</code>
     * passed.
     * @param meta to filter columns to transform.
     * @param valueTransformer {@link Function} which transforms the value of a cell of a {@link Record}.
     * @param newMeta to replace with the matching columns
     * @param <T> input datatype of the value
     * @param <R> output datatype of the value
     * @return {@link Transformer} that transforms the value of the columns matching the <code>meta</code>.
     * @see #transform(Meta, ValueTransformer, Meta)
     * @see #transform(Meta, Function)
     */
    public static <T, R> Transformer transform(@NonNull Meta meta, @NonNull Function<T, R> valueTransformer, @NonNull Meta
    newMeta)
    {
        return transform(meta, ValueTransformer.from(valueTransformer), newMeta);
    }

    /*
     * Creates a new {@link ValueTransformer} which applies on the passed <code>meta</code> is matching the column's
     * <code>meta</code> of the value being transformed.
     */
    private static <T, R> ValueTransformer<T, R> valueTransformer(Meta meta, ValueTransformer<T, R> valueTransformer)
    {
        return (currentRecord, columnIndex, columnName, currentMeta, value) ->
        {
            // Columns whose meta is not equal to meta pass through with the value cast to R
            // unchecked. Nothing converts them, so a type mismatch shows only where the value is
            // later used as R.
            if(currentMeta.equals(meta))
                    return valueTransformer.transform(currentRecord, columnIndex, columnName, currentMeta, value);
            return (R) value;
        };
    }

    /**
     * Internal method.
     * Creates a {@link Transformer} which transforms the value of a column of a {@link Record} at the specified index.
     * The {@link ValueTransformer} transforms the value of the cell and the column's {@link Meta} is transformed using
     * the {@link MetaTransformer} and the column's name is transformed (if column's index matches the <code>columnIndex
     * </code>) to the <code>newColumnName</code> passed.
     * @param columnIndex the column index to transform the value, {@link Meta} and name of the column.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param metaTransformer {@link MetaTransformer} which transforms the {@link Meta} of a column of a {@link Record}.
     * @param newColumnName the new column name of the transformed column.
     * @param <T> the datatype of the value transformation input
     * @param <R> the datatype of the value transformation output.
     * @return {@link Transformer} which transforms the value of a column, {@link Meta} of a column and the name of the
     * column of a {@link Record} at the specified column index.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> Transformer transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
                                               MetaTransformer metaTransformer, String newColumnName)
    {
        // The three optional parts select a specialized transformer. All null gives identity, and
        // any other mix of nulls goes to the overload that handles exactly the non-null parts, so
        // the combined class below runs only when all three are given.
        if(valueTransformer == null && metaTransformer == null && newColumnName == null)
            return Transformer.identity();

        if(valueTransformer == null)
        {
            if(metaTransformer == null) return rename(columnIndex, newColumnName);
            if(newColumnName == null) return transform(columnIndex, metaTransformer);
            return transform(columnIndex, metaTransformer, newColumnName);
        }

        if(metaTransformer == null)
            return newColumnName == null ? transform(columnIndex, valueTransformer) : transform(columnIndex, valueTransformer, newColumnName);

        if(newColumnName == null) return transform(columnIndex, valueTransformer, metaTransformer);

        class StreamColumnIndexTransformerMetaTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                // The first record gets the full transform. Later records get only the value
                // transform and take metas and names from that first result, so metaTransformer
                // and newColumnName run once per instance. Whatever metas or names a later record
                // carries are overwritten with the first record's.
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, metaTransformer, newColumnName);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                // The fields are assigned directly, so the result of transform(int,
                // ValueTransformer) must be an AbstractRecord whose metas and columnNames can be
                // replaced.
                newRecord.metas = prevRecord.getMeta();
                newRecord.columnNames = prevRecord.getColumnNames();
                return newRecord;
            }
        }
        return new StreamColumnIndexTransformerMetaTransformerNewColumnName();

    }

    /**
     * Internal method.
     * Creates a {@link Transformer} which transforms the value of a column of a {@link Record} at the specified column
     * name.
     * The {@link ValueTransformer} transforms the value of the cell and the column's {@link Meta} is transformed using
     * the {@link MetaTransformer} and the column's name is transformed (if column's name matches the <code>columnName
     * </code>) to the <code>newColumnName</code> passed.
     * @param columnName the column name to transform the value, {@link Meta} and name of the column.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param metaTransformer {@link MetaTransformer} which transforms the {@link Meta} of a column of a {@link Record}.
     * @param newColumnName the new column name of the transformed column.
     * @param <T> the datatype of the value transformation input
     * @param <R> the datatype of the value transformation output.
     * @return {@link Transformer} which transforms the value of a column, {@link Meta} of a column and the name of the
     * column of a {@link Record} at the specified column name.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> Transformer transform(String columnName, ValueTransformer<T, R> valueTransformer,
                                               MetaTransformer metaTransformer, String newColumnName)
    {
        if(valueTransformer == null && metaTransformer == null && newColumnName == null)
            return Transformer.identity();

        if(valueTransformer == null)
        {
            if(metaTransformer == null) return rename(columnName, newColumnName);
            if(newColumnName == null) return transform(columnName, metaTransformer);
            return transform(columnName, metaTransformer, newColumnName);
        }

        if(metaTransformer == null)
            return newColumnName == null ? transform(columnName, valueTransformer) :
                   transform(columnName, valueTransformer, newColumnName);

        if(newColumnName == null) return transform(columnName, valueTransformer, metaTransformer);

        class StreamColumnNameTransformerMetaTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            int columnIndex;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    // The column name is resolved against the first record only; later records are
                    // transformed at the same index.
                    columnIndex = record.getColumnIndex(columnName);
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, metaTransformer, newColumnName);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                newRecord.metas = prevRecord.getMeta();
                newRecord.columnNames = prevRecord.getColumnNames();
                return newRecord;
            }
        }
        return new StreamColumnNameTransformerMetaTransformerNewColumnName();
    }

    /**
     * Internal method.
     * Creates a {@link Transformer} which transforms the values of a {@link Record}.
     * The result type of the value transformer should match the result type of the {@link Meta} transformer.
     * @param valueTransformer {@link ValueTransformer} which transforms the value of a cell of a {@link Record}.
     * @param metaTransformer {@link MetaTransformer} which transforms the {@link Meta} of a column of a {@link Record}.
     * @param columnNameTransformer {@link ColumnNameTransformer} which transforms the name and alias of a column of a
     * {@link Record}.
     * @param <T> the datatype of the value transformation input
     * @param <R> the datatype of the value transformation output.
     * @return {@link Transformer} which transforms the values of a {@link Record}.
     * @see Record#transform(ValueTransformer)
     * @see Record#transform(MetaTransformer)
     * @see Record#rename(ColumnNameTransformer)
     * @see #transform(Meta, ValueTransformer)
     * @see #transform(Meta, ValueTransformer, Meta)
     * @see #transform(MetaTransformer)
     * @see #transform(MetaTransformer, ColumnNameTransformer)
     * @see #rename(ColumnNameTransformer)
     */
    public static <T, R> Transformer transform(ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer,
                                               ColumnNameTransformer columnNameTransformer)
    {
        if(valueTransformer == null && metaTransformer == null && columnNameTransformer == null)
            return Transformer.identity();

        if(valueTransformer == null)
        {
            if(metaTransformer == null) return rename(columnNameTransformer);

            if(columnNameTransformer == null) return transform(metaTransformer);

            return transform(metaTransformer, columnNameTransformer);
        }

        class StreamRowTransformerMetaTransformerColumnAliasTransformer implements Transformer
        {
            private AbstractRecord prevRecord;

            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(valueTransformer, metaTransformer, columnNameTransformer);
                    return prevRecord;
                }
                // The cast requires record.transform(ValueTransformer) to return an InMemoryRecord
                // for every record after the first; any other type fails here with a
                // ClassCastException.
                InMemoryRecord inMemoryRecord = (InMemoryRecord) record.transform(valueTransformer);
                // Names and metas are copied from the first result, so columnNameTransformer and
                // metaTransformer run only once per instance.
                inMemoryRecord.columnNames = prevRecord.columnNames;
                inMemoryRecord.metas = prevRecord.metas;

                return inMemoryRecord;
            }
        }
        return new StreamRowTransformerMetaTransformerColumnAliasTransformer();
    }

    private static Transformer transform(int columnIndex, MetaTransformer metaTransformer)
    {
        class StreamColumnIndexMetaTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, metaTransformer);
                    return prevRecord;
                }
                // For LITE records the first result is returned again unchanged. For other types a
                // new InMemoryRecord takes the metas of the first result with the current record's
                // names and values.
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(prevRecord.getMeta(), record.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnIndexMetaTransformer();
    }

    private static Transformer transform(String columnName, MetaTransformer metaTransformer)
    {
        class StreamColumnNameMetaTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnName, metaTransformer);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(prevRecord.getMeta(), record.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnNameMetaTransformer();
    }

    private static <T, R> Transformer transform(int columnIndex, ValueTransformer<T, R> valueTransformer,
            MetaTransformer metaTransformer)
    {
        class StreamColumnIndexTransformerMetaTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, metaTransformer);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                newRecord.metas = prevRecord.getMeta();
                return newRecord;
            }
        }
        return new StreamColumnIndexTransformerMetaTransformer();
    }

    private static <T, R> Transformer transform(String columnName, ValueTransformer<T, R> valueTransformer,
            MetaTransformer metaTransformer)
    {
        class StreamColumnNameTransformerMetaTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            int columnIndex;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    columnIndex = record.getColumnIndex(columnName);
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, metaTransformer);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                newRecord.metas = prevRecord.getMeta();
                return newRecord;
            }
        }
        return new StreamColumnNameTransformerMetaTransformer();
    }

    private static Transformer transform(MetaTransformer metaTransformer)
    {
        class StreamMetaTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(metaTransformer);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(prevRecord.getMeta(), record.getColumnNames(), record.getValues());
            }
        }
        return new StreamMetaTransformer();
    }

    private static <T, R> Transformer transform(ValueTransformer<T, R> valueTransformer, MetaTransformer metaTransformer)
    {
        return transform(valueTransformer, metaTransformer, null);
    }

    /**
     * Creates a {@link Transformer} which renames the column name of a {@link Record} at the specified column index.
     * @param columnIndex the column index of the column to rename the column name of.
     * @param newColumnName the new column name of the column.
     * @return {@link Transformer} which renames a column name.
     * @see Record#rename(int, String)
     */
    public static Transformer rename(int columnIndex, @NonNull String newColumnName)
    {
        class StreamColumnIndexNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = (AbstractRecord) record.rename(columnIndex, newColumnName);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                // A rename keeps each record's own metas and values and takes only the column
                // names of the first result.
                return new InMemoryRecord(record.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnIndexNewColumnName();
    }

    /**
     * Creates a {@link Transformer} which renames the column name of a {@link Record} at the specified column name.
     * @param columnName the column name of the column to rename the column name of.
     * @param newColumnName the new column name of the column.
     * @return {@link Transformer} which renames a column name.
     * @see Record#rename(String, String)
     */
    public static Transformer rename(String columnName, @NonNull String newColumnName)
    {
        class StreamColumnNameNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = (AbstractRecord) record.rename(columnName, newColumnName);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(record.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnNameNewColumnName();
    }

    private static <T, R> Transformer transform(int columnIndex, ValueTransformer<T, R> valueTransformer, String newColumnName)
    {
        class StreamColumnIndexTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, newColumnName);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                newRecord.columnNames = prevRecord.columnNames;
                return newRecord;
            }
        }
        return new StreamColumnIndexTransformerNewColumnName();
    }

    private static <T, R> Transformer transform(String columnName, ValueTransformer<T, R> valueTransformer, String newColumnName)
    {
        class StreamColumnNameTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            int columnIndex;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    columnIndex = record.getColumnIndex(columnName);
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer, newColumnName);
                    return prevRecord;
                }
                AbstractRecord newRecord = ((AbstractRecord) record).transform(columnIndex, valueTransformer);
                newRecord.columnNames = prevRecord.columnNames;
                return newRecord;
            }
        }
        return new StreamColumnNameTransformerNewColumnName();
    }

    /**
     * Creates a {@link Transformer} which renames the column name and alias using the transformer passed.
     * The transformer updates the column name and alias for all columns using the same {@link ColumnNameTransformer}
     * passed.
     * @param columnNameTransformer {@link ColumnNameTransformer} which transforms name and alias.
     * @return {@link Transformer} which renames the column name and alias of the columns.
     * @see Record#rename(ColumnNameTransformer)
     */
    public static Transformer rename(@NonNull ColumnNameTransformer columnNameTransformer)
    {
        class StreamColumnAliasTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = (AbstractRecord) record.rename(columnNameTransformer);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(record.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnAliasTransformer();
    }

    private static Transformer transform(MetaTransformer metaTransformer, ColumnNameTransformer columnAliasTransformer)
    {
        class StreamMetaTransformerColumnAliasTransformer implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(metaTransformer, columnAliasTransformer);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                // Both metas and names come from the first result; only the values come from the
                // current record.
                return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamMetaTransformerColumnAliasTransformer();
    }

    private static Transformer transform(int columnIndex, MetaTransformer metaTransformer, String newColumnName)
    {
        class StreamColumnIndexMetaTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnIndex, metaTransformer, newColumnName);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnIndexMetaTransformerNewColumnName();
    }

    private static Transformer transform(String columnName, MetaTransformer metaTransformer, String newColumnName)
    {
        class StreamColumnNameMetaTransformerNewColumnName implements Transformer
        {
            AbstractRecord prevRecord;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).transform(columnName, metaTransformer, newColumnName);
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), record.getValues());
            }
        }
        return new StreamColumnNameMetaTransformerNewColumnName();
    }

    /**
     * Creates a {@link Transformer} which removes the columns whose column index matches the passed <code>
     * columnIndexes</code>.
     * @param columnIndexes of the columns to be removed.
     * @return {@link Transformer} which removes the columns whose column index matches the passed <code>
     * columnIndexes</code>.
     * @see Record#remove(int...)
     */
    public static Transformer remove(@NonNull int... columnIndexes)
    {
        // The empty name array selects nothing, so only the given indexes are removed.
        return remove(columnIndexes, ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Creates a {@link Transformer} which removes the columns whose column name matches the passed <code>columnNames
     * </code>.
     * @param columnNames of the columns to be removed. If there are more than one column with the same name as described
     *                    in {@link Record#getColumnNames()}, the behaviour is not taken care of.
     * @return {@link Transformer} which removes the columns whose column name matches the passed <code>columnNames
     * </code>
     * @see Record#remove(String...)
     */
    public static Transformer remove(@NonNull String... columnNames)
    {
        // The empty index array selects nothing, so only the given names are removed.
        return remove(ArrayUtils.EMPTY_INT_ARRAY, columnNames);
    }

    private static Transformer remove(int[] columnIndexes, String[] columnNames)
    {
        class StreamRemove implements Transformer
        {
            AbstractRecord prevRecord;
            int[] indicesToGet;
            int newCount;
            @Override
            public Record apply(Record record)
            {
                if(prevRecord == null)
                {
                    prevRecord = ((AbstractRecord) record).remove(columnIndexes, columnNames);
                    // indicesToGet and newCount are filled only when the first result is
                    // IN_MEMORY. LITE input takes the early return further down and never reads
                    // them.
                    if(prevRecord.getType() == Type.IN_MEMORY)
                    {
                        // Builds, once, the 0-based positions of the columns to keep, so later
                        // rows are copied by position without resolving names again. Example: five
                        // columns, columnIndexes {2} and a name found at column 4 give the removal
                        // set [2, 4], kept 1-based columns 1, 3 and 5, and indicesToGet [0, 2, 4].
                        int size = columnIndexes.length + columnNames.length;
                        int[] newColumnIndexes = new int[size];
                        int newIndex = 0;
                        for(int index : columnIndexes) newColumnIndexes[newIndex++] = index;
                        for(String columnName : columnNames)
                        {
                            // Names are resolved against the first record only.
                            newColumnIndexes[newIndex++] = record.getColumnIndex(columnName);
                        }
                        Arrays.sort(newColumnIndexes);
                        // newCount comes from the removed result and sizes indicesToGet, so it
                        // must equal the number of columns outside the removal set.
                        newCount = prevRecord.getColumnCount();
                        indicesToGet = new int[newCount];
                        int newArrayIndex = 0;
                        for(int i = 1; i <= record.getColumnCount(); i++)
                        {
                            // Columns are 1-based; i - 1 is the matching position in getValues.
                            if(!ArrayUtils.contains(newColumnIndexes, i))
                                indicesToGet[newArrayIndex++] = i - 1;
                        }
                    }
                    return prevRecord;
                }
                if(record.getType() == Type.LITE) return prevRecord;
                List<Object> values = record.getValues();
                List<Object> newValues = new ArrayList<>(newCount);
                for(int index : indicesToGet)
                {
                    newValues.add(values.get(index));
                }
                // Each later row gets its own unmodifiable list built from the precomputed
                // positions.
                newValues = Collections.unmodifiableList(newValues);
                return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
            }
        }
        return new StreamRemove();
    }

    /**
     * Merges the columns of secondRecord into the accumulated lists in place. A column goes to the
     * slot of an exact name match, otherwise to the slot of a case-insensitive match, otherwise to
     * a new slot at the end. For each column of secondRecord, in column order, its 0-based slot is
     * appended to newIndicesForRecord. Later rows use those slots instead of looking names up
     * again. Example: accumulated [ID, Name] and secondRecord [name, Age] give slots [1, 2], three
     * merged columns, and slot 1 keeps the name "Name".
     */
    private static void addRecordValuesForZipMerge(Record secondRecord, List<String> newColumnNames,
                                                   List<Integer> newIndicesForRecord, List<Meta> newMetas,
                                                   List<Object> newValues)
    {
        secondRecord.forEach((columnIndex, columnName, meta, value) ->
        {
            int indexOf = newColumnNames.indexOf(columnName);
            if(indexOf < 0)
            {
                int ignoreCaseIndex = Helper.indexOfIgnoreCase(newColumnNames, columnName);
                if(ignoreCaseIndex >= 0)
                {
                    String matchedColumnName = newColumnNames.get(ignoreCaseIndex);
                    // The case-insensitive match is taken only when the matched name is not itself
                    // a column of secondRecord. Otherwise, with "Name" already merged from
                    // secondRecord, its own "name" column would be written into the same slot and
                    // overwrite it.
                    if(!secondRecord.getColumnNames().contains(matchedColumnName))
                    {
                        indexOf = ignoreCaseIndex;
                        // The name already in the merged list is kept, so that slot's name does
                        // not take on the casing used by secondRecord.
                        columnName = matchedColumnName;
                    }
                }
            }
            if(indexOf >= 0)
            {
                // On a match, secondRecord's meta and value replace the earlier entry at that
                // slot, so for shared names the later record wins.
                newIndicesForRecord.add(indexOf);
                newColumnNames.set(indexOf, columnName);
                newMetas.set(indexOf, meta);
                newValues.set(indexOf, value);
            }
            else
            {
                newIndicesForRecord.add(newColumnNames.size());
                newColumnNames.add(columnName);
                newMetas.add(meta);
                newValues.add(value);
            }
        });
    }

    /**
     * Zips the records based on the passed <code>zip</code> and returns a {@link Stream} which ends when the
     * <code>primaryStream</code> or of the <code>streams</code> ends.
     * For eg, zip 3 streams s1, s2 and s3 which contains 3, 4 and 5 records respectively, by flat zipping, will create
     * a new record with 4 columns (because primary stream contains one column and secondary streams contain 3 columns)
     * and there will only be 3 records in the new stream created after zipping.
     * If the Zip is {@link Zip#FLAT} the column in the zipped record name may not be unique and if groupby is to be
     * performed with column names, then the column name should be retrieved using index.
     * @param zip to zip based on the passed value.
     * @param primaryStream the primary stream containing the record that has to be zipped.
     * @param streams secondary streams containing the record that has to be zipped.
     * @return a new {@link Stream} containing the zipped record whose length will be the least of all the streams.
     * @see Record#zipFlat(Record...)
     * @see Record#zip(Record...)
     */
    @SuppressWarnings("unchecked")
    public static Stream<Record> zip(@NonNull Zip zip, @NonNull Stream<Record> primaryStream,
                                     @NonNull Stream<Record>... streams)
    {
        // Base spliterator for zipping streams. Each step takes one record from the primary and
        // one from each secondary, and it stops as soon as any of them is exhausted. Remaining
        // records of longer streams are never consumed.
        abstract class AbstractStreamTrimmedZip extends Spliterators.AbstractSpliterator<Record>
        {
            int noOfRecords = streams.length;
            Iterator<Record> firstIterator = primaryStream.iterator();
            Iterator<Record>[] iterators = new Iterator[noOfRecords];
            /**
             * records is reused on every step; next() refills it in place and returns the same
             * array.
             */
            Record[] records = new Record[noOfRecords];
            /**
             * Slot 0 holds the primary record and slots 1..n the secondaries, which is the column
             * order of a flat zipped row.
             */
            Record[] newRecords = new Record[noOfRecords + 1];
            AbstractRecord prevRecord;

            protected AbstractStreamTrimmedZip()
            {
                // Long.MAX_VALUE reports the size as unknown.
                super(Long.MAX_VALUE, Spliterator.IMMUTABLE | Spliterator.NONNULL);
                for(int i = 0; i < noOfRecords; i++)
                    iterators[i] = Objects.requireNonNull(streams[i], "Stream to be Zip cannot be null").iterator();
            }

            public boolean hasNext()
            {
                // Every iterator is checked before any is advanced, so no record is consumed in a
                // step that emits nothing.
                if(!firstIterator.hasNext()) return false;
                for(Iterator<Record> iterator : iterators)
                {
                    if(!iterator.hasNext()) return false;
                }
                return true;
            }

            public Record[] next()
            {
                for(int i = 0; i < noOfRecords; i++)
                {
                    records[i] = iterators[i].next();
                }
                return records;
            }

        }

        Objects.requireNonNull(zip, "zip is marked non-null but is null");
        Objects.requireNonNull(primaryStream, "primaryStream is marked non-null but is null");
        Objects.requireNonNull(streams, "streams is marked non-null but is null");
        // Closing the zipped stream closes the primary stream and every secondary stream.
        Runnable close = () ->
        {
            Helper.close(primaryStream);
            Helper.close(streams);
        };
        switch(zip)
        {
            case FLAT:
            {
                class StreamTrimmedFlatZip extends AbstractStreamTrimmedZip
                {
                    @Override
                    public boolean tryAdvance(Consumer<? super Record> action)
                    {
                        if(!hasNext()) return false;
                        Record record = firstIterator.next();
                        if(prevRecord == null)
                        {
                            // next() returns the records field itself, so this assignment leaves
                            // it unchanged.
                            records = next();
                            prevRecord = ((AbstractRecord) record).zipFlat(records);
                            action.accept(prevRecord);
                        }
                        else
                        {
                            Record[] records = next();
                            newRecords[0] = record;
                            System.arraycopy(records, 0, newRecords, 1, noOfRecords);
                            // If the first result is IN_MEMORY, later rows join the value lists of
                            // all records under the first row's metas and names. Otherwise the
                            // first result is emitted again.
                            if(prevRecord.getType() == Type.IN_MEMORY)
                            {
                                // A new array of value lists is built for each row, so a row
                                // already emitted does not see values from later steps.
                                List<Object>[] valuesArrays = new List[newRecords.length];
                                for(int i = 0; i < newRecords.length; i++)
                                    valuesArrays[i] = newRecords[i].getValues();
                                List<Object> newValues = new FlatZippedUnmodifiableList<>(valuesArrays);
                                InMemoryRecord newRecord = new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
                                action.accept(newRecord);
                            }
                            else action.accept(prevRecord);
                        }
                        return true;
                    }
                }
                return StreamSupport.stream(new StreamTrimmedFlatZip(), false).onClose(close);
            }
            case MERGE:
            {
                class StreamTrimmedMergeZip extends AbstractStreamTrimmedZip
                {
                    /**
                     * One slot list per secondary stream. zipMerge fills them on the first row and
                     * every later row reads them.
                     */
                    private List<List<Integer>> newIndicesForRecords = new ArrayList<>(noOfRecords);

                    protected StreamTrimmedMergeZip()
                    {
                        super();
                        for(int i = 0; i < noOfRecords; i++) newIndicesForRecords.add(new ArrayList<>());
                    }

                    private AbstractRecord zipMerge(Record record1, Record[] otherRecords)
                    {
                        // mergedCount is an upper bound because columns that match an earlier name
                        // share a slot; trimToSize drops the spare capacity afterwards.
                        int mergedCount = record1.getColumnCount();
                        for(Record record : otherRecords)
                            mergedCount +=
                            Objects.requireNonNull(record, "Record to be merge cannot be null").getColumnCount();

                        ArrayList<String> newColumnNames = new ArrayList<>(mergedCount);
                        newColumnNames.addAll(record1.getColumnNames());
                        ArrayList<Meta> newMetas = new ArrayList<>(mergedCount);
                        newMetas.addAll(record1.getMeta());
                        ArrayList<Object> newValues = new ArrayList<>(mergedCount);
                        newValues.addAll(record1.getValues());


                        for(int j = 0; j < noOfRecords; j++)
                        {
                            Record record = otherRecords[j];
                            List<Integer> newIndicesForRecord = newIndicesForRecords.get(j);
                            Transformers.addRecordValuesForZipMerge(record, newColumnNames, newIndicesForRecord, newMetas, newValues);
                        }
                        newMetas.trimToSize();
                        newColumnNames.trimToSize();
                        newValues.trimToSize();
                        // The merged lists are wrapped unmodifiable before they become the first
                        // record's metas, names and values.
                        return new InMemoryRecord(Collections.unmodifiableList(newMetas), Collections.unmodifiableList(newColumnNames), Collections.unmodifiableList(newValues));
                    }

                    @Override
                    public boolean tryAdvance(Consumer<? super Record> action)
                    {
                        if(!hasNext()) return false;
                        Record record = firstIterator.next();
                        if(prevRecord == null)
                        {
                            records = next();
                            prevRecord = zipMerge(record, records);
                            action.accept(prevRecord);
                        }
                        else
                        {
                            // Later rows reuse the first row's merged layout. Starting from
                            // newFilledList, each secondary value is written to the slot recorded
                            // for its column on the first row. Names are not matched again, so
                            // each secondary must keep its column order and count.
                            List<Object> newValues = Helper.newFilledList(prevRecord.getColumnCount(), record.getValues());
                            records = next();
                            for(int j = 0; j < noOfRecords; j++)
                            {
                                Record recordToMerge = records[j];
                                List<Integer> newIndicesForRecord = newIndicesForRecords.get(j);
                                // record column indexes are 1-based, the stored merge indexes are 0-based
                                for(int i = 0; i < recordToMerge.getColumnCount();)
                                {
                                    // Example: with slots [1, 2], column 1 of the secondary goes
                                    // to position 1 and column 2 to position 2.
                                    int index = newIndicesForRecord.get(i);
                                    newValues.set(index, recordToMerge.getObject(++i));
                                }
                            }
                            newValues = Collections.unmodifiableList(newValues);
                            InMemoryRecord newRecord = new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
                            action.accept(newRecord);
                        }
                        return true;
                    }
                }
                return StreamSupport.stream(new StreamTrimmedMergeZip(), false).onClose(close);
            }
            default:
                // Any Zip constant other than FLAT and MERGE fails with the exception from
                // Helper.unknownZip.
                throw Helper.unknownZip(zip);
        }

    }

    /**
     * Creates a {@link Transformer} which zips each records with the corresponding record from the supplied stream.
     * Each record of the <code>recordStream</code> corresponds with the records of the stream where transformation is to
     * be performed for the particular {@link Zip} passed.
     * If the number of records inside the <code>recordStream</code> is less than the records inside the stream where
     * zipping is to be performed, the <code>defaultRecord</code> is used. The structure of the record inside the
     * <code>recordStream</code> and <code>defaultRecord</code> should be same, else an exception is thrown.
     * If the Zip is {@link Zip#FLAT} the column in the zipped record name may not be unique and if groupby is to be
     * performed with column names, then the column name should be retrieved using index.
     * @param zip to zip based on the passed value.
     * @param recordStream stream containing the records with which corresponding record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the value if number of records inside <code>recordStream</code> is not enough
     *                      to zip all the records inside the stream where transformation is to be performed.
     * @return {@link Transformer} which zips each records with the corresponding record from the supplied stream.
     * @see Record#zipFlat(Record...)
     * @see Record#zip(Record...)
     */
    public static Transformer zip(@NonNull Zip zip, @NonNull Stream<Record> recordStream, Record defaultRecord)
    {
        Objects.requireNonNull(zip, "zip is marked non-null but is null");
        Objects.requireNonNull(recordStream, "recordStream is marked non-null but is null");
        switch(zip)
        {
            case FLAT:
            {
                class StreamFlatZipper extends AbstractStreamZipper
                {
                    /**
                     * The iterator over recordStream is taken when the transformer is created,
                     * before any record is applied.
                     */
                    private Iterator<Record> iterator = recordStream.iterator();
                    private AbstractRecord prevRecord;

                    StreamFlatZipper(Record defaultRecord)
                    {
                        super(defaultRecord);
                    }

                    @Override
                    public Record apply(Record record)
                    {
                        if(prevRecord == null)
                        {
                            if(iterator.hasNext())
                            {
                                Record recordToZip = iterator.next();
                                // With no defaultRecord, validateWithDefault builds one from this
                                // record's metas and names. From then on defaultRecord is
                                // non-null, and later shortfalls are filled from it.
                                validateWithDefault(recordToZip);
                                prevRecord = ((AbstractRecord) record).zipFlat(recordToZip);
                                return prevRecord;
                            }
                            // With an empty recordStream and no default, the record is returned
                            // unchanged and prevRecord stays null, so the next call takes this
                            // first-call path again. Records passed through this way are not
                            // zipped.
                            if(defaultRecord == null) return record;
                            prevRecord = ((AbstractRecord) record).zipFlat(defaultRecord);
                            return prevRecord;
                        }
                        // Each call consumes at most one record of recordStream; once it runs out,
                        // the default's values are used.
                        if(iterator.hasNext())
                        {
                            Record recordToMerge = iterator.next();
                            if(prevRecord.getType() == Type.IN_MEMORY)
                            {
                                List<Object> newValues = new FlatZippedUnmodifiableList<>(record.getValues(),
                                                                                          recordToMerge.getValues());
                                return new InMemoryRecord(prevRecord.getMeta(),
                                                          prevRecord.getColumnNames(), newValues);
                            }
                            // A first result that is not IN_MEMORY is returned again for every
                            // record.
                            return prevRecord;
                        }
                        // prevRecord can be set only when a defaultRecord was given or
                        // validateWithDefault built one, so defaultRecord is not null here.
                        List<Object> newValues = new FlatZippedUnmodifiableList<>(record.getValues(),
                                                                                  defaultRecord.getValues());
                        return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames()
                                , newValues);
                    }
                }
                return new StreamFlatZipper(defaultRecord);
            }
            case MERGE:
            {
                class StreamMergeZipper extends AbstractStreamMergeZipper
                {
                    private Iterator<Record> iterator = recordStream.iterator();
                    private AbstractRecord prevRecord;

                    StreamMergeZipper(Record defaultRecord)
                    {
                        super(defaultRecord);
                    }

                    @Override
                    public Record apply(Record record)
                    {
                        if(prevRecord == null)
                        {
                            if(iterator.hasNext())
                            {
                                Record recordToZip = iterator.next();
                                validateWithDefault(recordToZip);
                                prevRecord = zipMerge(record, recordToZip);
                                return prevRecord;
                            }
                            if(defaultRecord == null) return record;
                            prevRecord = zipMerge(record, defaultRecord);
                            return prevRecord;
                        }
                        // Same layout reuse as the stream zip: values go to the slots recorded in
                        // newIndicesForRecord2 on the first record.
                        List<Object> newValues = Helper.newFilledList(prevRecord.getColumnCount(), record.getValues());
                        Record recordToMerge = next();
                        if(recordToMerge != null)
                        {
                            for(int i = 0; i < recordToMerge.getColumnCount();)
                            {
                                int index = newIndicesForRecord2.get(i);
                                newValues.set(index, recordToMerge.getObject(++i));
                            }
                        }
                        newValues = Collections.unmodifiableList(newValues);
                        return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
                    }

                    private Record next()
                    {
                        // Once recordStream is exhausted, defaultRecord fills in for every
                        // remaining record.
                        return iterator.hasNext() ? iterator.next() : defaultRecord;
                    }
                }
                return new StreamMergeZipper(defaultRecord);
            }
            default:
                throw Helper.unknownZip(zip);
        }

    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the stream used for zipping, the record which has column with same column index and value as the
     * column with index from the list and value of the record in the stream is used for zipping.
     * @param zip to zip based on the passed value.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param streamColumnIndices indices of the record in the stream whose value is to be compared with the value
     *                               of the record inside <code>recordList</code> at <code>
     *                               listColumnIndices</code>
     * @param listColumnIndices indices of the record inside <code>recordList</code> whose value is to be
     *                                   compared with the value of the record inside the stream at <code>
     *                                   streamColumnIndices</code>
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(Zip, List, Record, String[], String[])
     */
    public static Transformer zip(@NonNull Zip zip, @NonNull List<Record> recordList, Record defaultRecord,
                                  @NonNull int[] streamColumnIndices, @NonNull int[] listColumnIndices)
    {
        Objects.requireNonNull(zip, "zip is marked non-null but is null");
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(streamColumnIndices, "streamColumnIndices is marked non-null but is null");
        Objects.requireNonNull(listColumnIndices, "listColumnIndices is marked non-null but is null");
        // The matcher below reads both arrays at the same position, so they are paired by index.
        Helper.validateNumberOfColumnsUnequal(streamColumnIndices, listColumnIndices);
        return _zip
        (
            zip, recordList, defaultRecord,
            (record1, record2) ->
            {
                // Objects.equals matches null with null and applies no type coercion, so an
                // Integer 1 does not match a Long 1. The loop runs over the stream-side array and
                // reads the list side at the same position.
                for(int i = 0; i < streamColumnIndices.length; i++)
                    if(!Objects.equals(record1.getObject(streamColumnIndices[i]),
                            record2.getObject(listColumnIndices[i])))
                        return false;
                return true;
            }
        );
    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the stream used for zipping, the record which has column with same column name and value as the
     * column with name from the list and value of the record in the stream is used for zipping.
     * @param zip to zip based on the passed value.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param streamColumnNames column names of the record in the stream whose value is to be compared with
     *                                         the value of the record inside <code>recordList</code> at <code>
     *                                         listColumnNames</code>
     * @param listColumnNames column names of the record inside <code>recordList</code> whose value is to
     *                                       be compared with the value of the record inside the stream at <code>
     *                                       streamColumnNames</code>
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(Zip, List, Record, int[], int[])
     */
    public static Transformer zip(@NonNull Zip zip, @NonNull List<Record> recordList, Record defaultRecord,
                                  @NonNull String[] streamColumnNames, @NonNull String[] listColumnNames)
    {
        Objects.requireNonNull(zip, "zip is marked non-null but is null");
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(streamColumnNames, "streamColumnNames is marked non-null but is null");
        Objects.requireNonNull(listColumnNames, "listColumnNames is marked non-null but is null");
        Helper.validateNumberOfColumnsUnequal(streamColumnNames, listColumnNames);
        return _zip
        (
            zip, recordList, defaultRecord,
            (record1, record2) ->
            {
                // Same rule by name: nulls match each other, and equal values of different types
                // do not.
                for(int i = 0; i < streamColumnNames.length; i++)
                    if(!Objects.equals(
                            record1.getObject(streamColumnNames[i]),
                            record2.getObject(listColumnNames[i])
                    ))
                        return false;
                return true;
            }
        );
    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the list used for zipping, the record which passes the {@link BiPredicate} is used for zipping.
     * If there are multiple columns to match, then the {@link BiPredicate} should test against all the columns.
     * @param zip to zip based on the passed value.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param matcher tests whether a record of the stream matches a record of the list.
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(Zip, List, Record, int[], int[])
     */
    public static Transformer zip(@NonNull Zip zip, @NonNull List<Record> recordList, Record defaultRecord,
                                  @NonNull BiPredicate<Record, Record> matcher)
    {
        Objects.requireNonNull(zip, "zip is marked non-null but is null");
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(matcher, "matcher is marked non-null but is null");
        return _zip(zip, recordList, defaultRecord, matcher);
    }

    private static Transformer _zip(Zip zip, List<Record> recordList, Record defaultRecord,
                                    BiPredicate<Record, Record> matcher)
    {
        switch(zip)
        {
            case FLAT:
            {
                class StreamFlatZipRecordListMatches extends AbstractStreamZipper
                {
                    private List<Record> recordList;
                    private AbstractRecord prevRecord;

                    StreamFlatZipRecordListMatches(List<Record> recordList, Record defaultRecord)
                    {
                        super(defaultRecord);
                        // The list is copied, so removing matched records leaves the caller's list
                        // untouched.
                        this.recordList = new ArrayList<>(recordList);
                    }

                    @Override
                    public Record apply(Record record)
                    {
                        if(prevRecord == null)
                        {
                            if(!this.recordList.isEmpty())
                            {
                                // Structure is checked against the list's first record, not the
                                // matched one. With no defaultRecord, one is built from that first
                                // record, so stream records that match nothing get it later.
                                validateWithDefault(this.recordList.get(0));
                                Record recordToZip = getRecordToZipWith(record);
                                prevRecord = ((AbstractRecord) record).zipFlat(recordToZip);
                                return prevRecord;
                            }
                            // With an empty list and no default, the record is returned unchanged
                            // and prevRecord stays null, so the next call takes this path again.
                            if(defaultRecord == null) return record;
                            prevRecord = ((AbstractRecord) record).zipFlat(defaultRecord);
                            return prevRecord;
                        }
                        Record recordToMerge = getRecordToZipWith(record);
                        // Same rule as the stream zip: an IN_MEMORY first result gives joined
                        // value lists, anything else is returned again.
                        if(prevRecord.getType() == Type.IN_MEMORY)
                        {
                            List<Object> newValues = new FlatZippedUnmodifiableList<>(record.getValues(),
                                    recordToMerge.getValues());
                            return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
                        }
                        return prevRecord;
                    }

                    /**
                     * The first list record accepted by matcher wins and is removed, so each list
                     * record is zipped at most once. Each call scans the remaining list in order
                     * and returns defaultRecord when nothing matches.
                     */
                    private Record getRecordToZipWith(Record record)
                    {
                        // recordList here is the copied field, which shadows the parameter of
                        // _zip, so the scan and the removal work on the same copy.
                        for(int i = 0; i < recordList.size(); i++)
                        {
                            Record recordToZipWith = recordList.get(i);
                            boolean matched = matcher.test(record, recordToZipWith);
                            if(matched)
                            {
                                this.recordList.remove(i);
                                return recordToZipWith;
                            }
                        }
                        return defaultRecord;
                    }
                }
                return new StreamFlatZipRecordListMatches(recordList, defaultRecord);
            }
            case MERGE:
            {
                class StreamMergeZipRecordListMatches extends AbstractStreamMergeZipper
                {
                    private List<Record> recordList;
                    private AbstractRecord prevRecord;

                    StreamMergeZipRecordListMatches(List<Record> recordList, Record defaultRecord)
                    {
                        super(defaultRecord);
                        this.recordList = new ArrayList<>(recordList);
                    }

                    @Override
                    public Record apply(Record record)
                    {
                        if(prevRecord == null)
                        {
                            if(!this.recordList.isEmpty())
                            {
                                validateWithDefault(this.recordList.get(0));
                                Record recordToZip = getRecordToZipWith(record);
                                prevRecord = zipMerge(record, recordToZip);
                                return prevRecord;
                            }
                            if(defaultRecord == null) return record;
                            prevRecord = zipMerge(record, defaultRecord);
                            return prevRecord;
                        }
                        List<Object> newValues = Helper.newFilledList(prevRecord.getColumnCount(), record.getValues());
                        // When no list record matches, the default's values fill the secondary
                        // slots.
                        Record recordToMerge = getRecordToZipWith(record);
                        if(recordToMerge != null)
                        {
                            for(int i = 0; i < recordToMerge.getColumnCount();)
                            {
                                int index = newIndicesForRecord2.get(i);
                                newValues.set(index, recordToMerge.getObject(++i));
                            }
                        }
                        newValues = Collections.unmodifiableList(newValues);
                        return new InMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), newValues);
                    }

                    private Record getRecordToZipWith(Record record)
                    {
                        for(int i = 0; i < recordList.size(); i++)
                        {
                            Record recordToZipWith = recordList.get(i);
                            boolean matched = matcher.test(record, recordToZipWith);
                            if(matched)
                            {
                                this.recordList.remove(i);
                                return recordToZipWith;
                            }
                        }
                        return defaultRecord;
                    }
                }
                return new StreamMergeZipRecordListMatches(recordList, defaultRecord);
            }
            default:
                throw Helper.unknownZip(zip);
        }
    }

    /**
     * Creates a {@link Transformer} which zips each record with the corresponding record from the supplied stream
     * using the <code>recordZipper</code>.
     * If the number of records inside the <code>recordStream</code> is less than the records inside the stream where
     * zipping is to be performed, the <code>defaultRecord</code> is used.
     * @param recordStream stream containing the records with which corresponding record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record used when <code>recordStream</code> has no more records.
     * @param recordZipper function which creates the zipped record from the two records.
     * @return {@link Transformer} which zips each records with the corresponding record from the supplied stream.
     * @see #zip(List, Record, BiFunction, String[], String[])
     */
    public static Transformer zip(@NonNull Stream<Record> recordStream, Record defaultRecord,
                                  @NonNull BiFunction<Record, Record, Record> recordZipper)
    {
        Objects.requireNonNull(recordStream, "recordStream is marked non-null but is null");
        Objects.requireNonNull(recordZipper, "recordZipper is marked non-null but is null");
        // Unlike the Zip-based variants, validateWithDefault here only checks structure and never
        // builds a default. If no defaultRecord was given, recordZipper receives null once
        // recordStream is exhausted.
        class StreamZipperRecordZipper implements Transformer
        {
            private Iterator<Record> iterator = recordStream.iterator();
            private boolean isFirst = true;

            @Override
            public Record apply(Record record)
            {
                if(isFirst)
                {
                    // isFirst is cleared before the stream is checked, so structure validation
                    // runs at most once per instance.
                    isFirst = false;
                    if(iterator.hasNext())
                    {
                        Record recordToZip = iterator.next();
                        validateWithDefault(recordToZip);
                        Record newRecord = recordZipper.apply(record, recordToZip);
                        // Every zipped record goes through Helper.validateZipped, and andThen adds
                        // validateStructure behind it.
                        return Helper.validateZipped(newRecord);
                    }
                    Record newRecord = recordZipper.apply(record, defaultRecord);
                    return Helper.validateZipped(newRecord);
                }
                Record recordToZip = next();
                Record newRecord = recordZipper.apply(record, recordToZip);
                return Helper.validateZipped(newRecord);
            }

            private Record next()
            {
                return iterator.hasNext() ? iterator.next() : defaultRecord;
            }

            private void validateWithDefault(Record recordToZip)
            {
                if(defaultRecord != null) Helper.validateStructure(recordToZip, defaultRecord);
            }
        }
        // The validateStructure step is built once here, so its consumer sees every record this
        // transformer returns.
        return new StreamZipperRecordZipper().andThen(validateStructure());
    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the list used for zipping, the record which has column with same column index and value as the
     * column with index from the list and value of the record in the stream is used for zipping.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param recordZipper function which creates the zipped record from the two records.
     * @param streamColumnIndices indices of the record in the stream whose value is to be compared with the value
     *                               of the record inside <code>recordList</code> at <code>
     *                               listColumnIndices</code>
     * @param listColumnIndices indices of the record inside <code>recordList</code> whose value is to be
     *                                   compared with the value of the record inside the stream at <code>
     *                                   streamColumnIndices</code>
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(List, Record, BiFunction, String[], String[])
     */
    public static Transformer zip(@NonNull List<Record> recordList, Record defaultRecord, @NonNull BiFunction<Record, Record, Record> recordZipper, @NonNull int[] streamColumnIndices, @NonNull int[] listColumnIndices)
    {
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(recordZipper, "recordZipper is marked non-null but is null");
        Objects.requireNonNull(streamColumnIndices, "streamColumnIndices is marked non-null but is null");
        Objects.requireNonNull(listColumnIndices, "listColumnIndices is marked non-null but is null");
        Helper.validateNumberOfColumnsUnequal(streamColumnIndices, listColumnIndices);
        return _zip
        (
            recordList, defaultRecord, recordZipper,
            (record1, record2) ->
            {
                for(int i = 0; i < streamColumnIndices.length; i++)
                    if(!Objects.equals(record1.getObject(streamColumnIndices[i]), record2.getObject(listColumnIndices[i])))
                        return false;
                return true;
            }
        );
    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the stream used for zipping, the record which has column with same column name and value as the
     * column with name from the list and value of the record in the stream is used for zipping.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param recordZipper function which creates the zipped record from the two records.
     * @param streamColumnNames column names of the record in the stream whose value is to be compared with
     *                                         the value of the record inside <code>recordList</code> at <code>
     *                                         listColumnNames</code>
     * @param listColumnNames column names of the record inside <code>recordList</code> whose value is to
     *                                       be compared with the value of the record inside the stream at <code>
     *                                       streamColumnNames</code>
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(List, Record, BiFunction, int[], int[])
     */
    public static Transformer zip(@NonNull List<Record> recordList, Record defaultRecord, @NonNull BiFunction<Record, Record, Record> recordZipper, @NonNull String[] streamColumnNames, @NonNull String[] listColumnNames)
    {
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(recordZipper, "recordZipper is marked non-null but is null");
        Objects.requireNonNull(streamColumnNames, "streamColumnNames is marked non-null but is null");
        Objects.requireNonNull(listColumnNames, "listColumnNames is marked non-null but is null");
        Helper.validateNumberOfColumnsUnequal(streamColumnNames, listColumnNames);
        return _zip
        (
            recordList, defaultRecord, recordZipper,
            (record1, record2) ->
            {
                for(int i = 0; i < streamColumnNames.length; i++)
                    if(!Objects.equals(
                            record1.getObject(streamColumnNames[i]),
                            record2.getObject(listColumnNames[i])
                    ))
                        return false;
                return true;
            }
        );
    }

    /**
     * Creates a {@link Transformer} which zips each records with matching records from the list.
     * For a record from the list used for zipping, the record which passes the {@link BiPredicate} is used for zipping.
     * If there are multiple columns to match, then the {@link BiPredicate} should test against all the columns.
     * @param recordList list of records with which matching record inside the stream has to be
     *                     zipped.
     * @param defaultRecord record to fill the values if a matching record is not found for a record in the
     *                      stream.
     * @param recordZipper function which creates the zipped record from the two records.
     * @param matcher tests whether a record of the stream matches a record of the list.
     * @return {@link Transformer} which zips each records with matching records from the list.
     * @see #zip(List, Record, BiFunction, int[], int[])
     */
    public static Transformer zip(@NonNull List<Record> recordList, Record defaultRecord, @NonNull  BiFunction<Record, Record, Record> recordZipper, @NonNull  BiPredicate<Record, Record> matcher)
    {
        Objects.requireNonNull(recordList, "recordList is marked non-null but is null");
        Objects.requireNonNull(recordZipper, "recordZipper is marked non-null but is null");
        Objects.requireNonNull(matcher, "matcher is marked non-null but is null");
        return _zip(recordList, defaultRecord, recordZipper, matcher);
    }

    private static Transformer _zip(List<Record> recordList, Record defaultRecord, BiFunction<Record, Record, Record> recordZipper, BiPredicate<Record, Record> matcher)
    {
        class StreamRecordListRecordMatcher implements Transformer
        {
            private List<Record> recordList;
            private boolean isFirst = true;

            StreamRecordListRecordMatcher(List<Record> recordList)
            {
                this.recordList = new ArrayList<>(recordList);
            }

            @Override
            public Record apply(Record record)
            {
                if(isFirst)
                {
                    isFirst = false;
                    // Validation runs only on the first call and only when the list is non-empty.
                    // With an empty list, every record is zipped with defaultRecord, which may be
                    // null.
                    if(!this.recordList.isEmpty())
                    {
                        validateWithDefault(this.recordList.get(0));
                        Record recordToZip = getRecordToZipWith(record);
                        Record newRecord = recordZipper.apply(record, recordToZip);
                        return Helper.validateZipped(newRecord);
                    }
                    Record newRecord = recordZipper.apply(record, defaultRecord);
                    return Helper.validateZipped(newRecord);
                }
                Record recordToMerge = getRecordToZipWith(record);
                Record newRecord = recordZipper.apply(record, recordToMerge);
                return Helper.validateZipped(newRecord);
            }

            /**
             * Same matching rule as the Zip-based variants: first match wins and is removed,
             * otherwise defaultRecord.
             */
            private Record getRecordToZipWith(Record record)
            {
                for(int i = 0; i < recordList.size(); i++)
                {
                    Record recordToZipWith = recordList.get(i);
                    boolean matched = matcher.test(record, recordToZipWith);
                    if(matched)
                    {
                        this.recordList.remove(i);
                        return recordToZipWith;
                    }
                }
                return defaultRecord;
            }

            private void validateWithDefault(Record recordToZip)
            {
                if(defaultRecord != null) Helper.validateStructure(recordToZip, defaultRecord);
            }

        }
        return new StreamRecordListRecordMatcher(recordList).andThen(validateStructure());
    }

    private static Transformer validateStructure()
    {
        // One consumer is created per transformer and shared by all records that pass through it.
        RecordConsumer consumer = Consumers.validateStructure();
        return record -> { consumer.accept(record); return record; };
    }

    /**
     * Creates a {@link ValueSupplier} based on the {@link Meta} of a column to transform a String value of the cell of
     * a column to supported datatype value.
     * The column {@link Meta} does not need to match with a supported datatype.
     * In case the Meta does not match with Mickey supported datatype, it is assumed that there will be a matching JDBC
     * SQLType corresponding to the value passed.
     * If the dataType of the {@link Meta} is empty, the value is returned as it is.
     * @return {@link ValueSupplier} based on the {@link Meta} of a column.
     * @see #mickeyMetaBasedValueSupplier()
     * @see #sqlMetaBasedValueSupplier()
     */
    public static ValueSupplier<String, Object> metaBasedValueSupplier()
    {
        // Order of checks: a null or empty dataType returns the string unchanged, and a dataType
        // known to DataTypeManager uses the Mickey conversion. Anything else is treated as an SQL
        // type name together with meta.type().
        return (columnIndex, columnName, meta, value) ->
        {
            String dataType = meta.dataType();
            if(StringUtils.isEmpty(dataType)) return value;
            if(DataTypeManager.isDataTypeSupported(dataType))
                return Helper.valueFromMickeyDataType(dataType, value);
            return Helper.valueFromSQLType(dataType, meta.type(), value);
        };
    }

    /**
     * Creates a {@link ValueSupplier} based on the {@link Meta} of a column to transform a String value of the cell of
     * a column to supported datatype value where the dataType of the {@link Meta} is a Mickey datatype.
     * @return {@link ValueSupplier} based on the {@link Meta} of a column.
     * @see #metaBasedValueSupplier()
     * @see #sqlMetaBasedValueSupplier()
     */
    public static ValueSupplier<String, Object> mickeyMetaBasedValueSupplier()
    {
        return (columnIndex, columnName, meta, value) ->
        {
            // No empty-type check here, so dataType goes to the Mickey conversion as it is.
            return Helper.valueFromMickeyDataType(meta.dataType(), value);
        };
    }

    /**
     * Creates a {@link ValueSupplier} based on the {@link Meta} of a column to transform a String value of the cell of
     * a column to supported datatype value where the dataType of the {@link Meta} is SQLType.
     * @return {@link ValueSupplier} based on the {@link Meta} of a column.
     * @see #mickeyMetaBasedValueSupplier()
     * @see #metaBasedValueSupplier()
     */
    public static ValueSupplier<String, Object> sqlMetaBasedValueSupplier()
    {
        return (columnIndex, columnName, meta, value) ->
                Helper.valueFromSQLType(meta.dataType(), meta.type(), value);
    }

    /**
     * Converts all the {@link Record}s passed by the Stream to {@link Record}s of {@link Type#IN_MEMORY} so as to
     * create a chain of {@link Transformer}s.
     * @return {@link Transformer} to convert chain of {@link Record}s to in memory {@link Record}.
     * @see Record#toType(Type)
     * @see Type
     * @see Stream#map(Function)
     */
    public static Transformer toInMemory()
    {
        // Holds no state; each record is converted on its own.
        return record -> record.toType(Type.IN_MEMORY);
    }

    /**
     * Creates a function which converts a {@link Record} to {@link JSONObject}.
     * @return function to convert record to JSON.
     */
    public static Function<Record, JSONObject> toJSONObject()
    {
        return record ->
        {
            JSONObject jsonObject = new JSONObject();
            /**
             * JSONObject.put replaces an earlier value under the same key, so with duplicate
             * column names the last column wins. A null value removes the key, so null cells are
             * absent from the result.
             */
            record.forEach((columnIndex, columnName, meta, value) -> jsonObject.put(columnName, value));
            return jsonObject;
        };
    }

    public static Function<Record, Row> recordToRow(@NonNull String tableName)
    {
        Objects.requireNonNull(tableName, "tableName is marked non-null but is null");
        return record ->
        {
            Row row = new Row(tableName);
            record.forEach((columnIndex, columnName, meta, value) -> row.set(columnName, value));
            /**
             * The checked DataAccessException from validate is wrapped so the function can be used
             * where checked exceptions are not allowed, such as Stream.map.
             */
            try {row.validate(); return row;}
            catch(DataAccessException e) {throw new RuntimeException(e);}
        };
    }

    public static Function<Row, Record> rowToRecord()
    {
        // Metas and column names are read from the first row only and reused for every later row,
        // so all rows must have the same columns in the same order.
        class StreamRowToRecord implements Function<Row, Record>
        {
            private Record prevRecord;
            @Override
            public Record apply(Row row)
            {
                if(prevRecord == null)
                {
                    // unmodifiableList wraps the row's column list without copying it.
                    List<String> columnNames = Collections.unmodifiableList(row.getColumns());
                    int size = columnNames.size();
                    List<Meta> metas = new ArrayList<>(size);
                    // Row column positions are 1-based here.
                    for(int i = 1; i <= size; i++)
                    {
                        Meta meta = Meta.of(row.getColumnType(i), row.getSQLType(i));
                        metas.add(meta);
                    }
                    metas = Collections.unmodifiableList(metas);
                    // toArray returns a new array, so the record does not share storage with the
                    // row's value list.
                    Object[] values = row.getValues().toArray();
                    prevRecord = new ArrayedInMemoryRecord(metas, columnNames, values);
                    return prevRecord;
                }
                Object[] values = row.getValues().toArray();
                return new ArrayedInMemoryRecord(prevRecord.getMeta(), prevRecord.getColumnNames(), values);
            }
        }
        return new StreamRowToRecord();
    }

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private Transformers() {throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");}

    private abstract static class AbstractStreamZipper implements Transformer
    {
        Record defaultRecord;

        AbstractStreamZipper(Record defaultRecord)
        {
            this.defaultRecord = defaultRecord;
        }

        final void validateWithDefault(Record recordToZip)
        {
            // The built default has the metas and names of the first zipped record, with values
            // from newFilledList. If a default was given, the zipped record must match its
            // structure.
            if(defaultRecord == null)
                defaultRecord = new InMemoryRecord(recordToZip.getMeta(), recordToZip.getColumnNames(),
                                                   Helper.newFilledList(recordToZip.getColumnCount()));
            else {Helper.validateStructure(recordToZip, defaultRecord);}
        }
    }

    private abstract static class AbstractStreamMergeZipper extends AbstractStreamZipper
    {
        /**
         * Filled by the single zipMerge call on the first record; a second call would append
         * another set of slots after the first.
         */
        List<Integer> newIndicesForRecord2 = new ArrayList<>();

        AbstractStreamMergeZipper(Record defaultRecord)
        {
            super(defaultRecord);
        }

        /**
         * Must run once per instance, because it appends to newIndicesForRecord2 instead of
         * replacing it.
         */
        final AbstractRecord zipMerge(Record record1, Record record2)
        {
            int mergedCount = record1.getColumnCount() + record2.getColumnCount();
            ArrayList<String> newColumnNames = new ArrayList<>(mergedCount);
            newColumnNames.addAll(record1.getColumnNames());
            ArrayList<Meta> newMetas = new ArrayList<>(mergedCount);
            newMetas.addAll(record1.getMeta());
            ArrayList<Object> newValues = new ArrayList<>(mergedCount);
            newValues.addAll(record1.getValues());

            addRecordValuesForZipMerge(record2, newColumnNames, newIndicesForRecord2, newMetas, newValues);

            // Trimming releases the capacity reserved for names that merged into existing slots.
            newMetas.trimToSize(); newColumnNames.trimToSize(); newValues.trimToSize();
            return new InMemoryRecord(Collections.unmodifiableList(newMetas),
                                      Collections.unmodifiableList(newColumnNames),
                                      Collections.unmodifiableList(newValues));
        }
    }
}
