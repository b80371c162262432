/*
 * Defines a per-value transformation that receives the record, column index, column name and
 * column meta along with the value. from adapts a plain Function that only needs the value.
 * Builder collects transformers keyed by column index and by column name in paired lists, where a
 * second registration for the same key replaces the first. build() returns one transformer that
 * tries the index match first, then the name match, and otherwise returns the value unchanged.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Function;

import lombok.NonNull;

@FunctionalInterface
public interface ValueTransformer<T, R> {

    /**
     *
     * @param currentRecord Current record
     * @param columnIndex Current column index
     * @param columnName Current column name
     * @param meta Current column meta
     * @param value existing value
     * @return value if transformed or value itself
     */
    R transform(Record currentRecord, int columnIndex, String columnName, Meta meta,
        T value);

    /**
     * The returned lambda ignores the record, index, name and meta and applies the function to the
     * value alone.
     */
    public static <T, R> ValueTransformer<T, R> from(
        @NonNull Function<T, R> valueTransformer) {
        Objects.requireNonNull(valueTransformer, "valueTransformer is marked non-null but is null");
        return (currentRecord, columnIndex, columnName, meta, value) -> {
            return valueTransformer.apply(value);
        };
    }

    public static <T, R> Builder<T, R> builder() {
        return new Builder<>();
    }

    public static class Builder<T, R> {

        /**
         * Paired lists: the transformer at position i in columnIndexFunctions belongs to the index
         * at position i in columnIndexes; both are created together on first use.
         */
        private ArrayList<Integer> columnIndexes;
        private ArrayList<ValueTransformer<T, R>> columnIndexFunctions;

        private ArrayList<String> columnNames;
        private ArrayList<ValueTransformer<T, R>> columnNameFunctions;

        public Builder<T, R> with(int columnIndex,
            @NonNull ValueTransformer<? extends T, ? extends R> valueTransformer) {
            Objects.requireNonNull(valueTransformer,
                "valueTransformer is marked non-null but is null");
            if (this.columnIndexes == null) {
                this.columnIndexes = new ArrayList<>();
                this.columnIndexFunctions = new ArrayList<>();
            }
            // The int is boxed and matched by equals, so an equal index already registered is
            // found and its transformer replaced rather than duplicated.
            int index = this.columnIndexes.indexOf(columnIndex);
            if (index == -1) {
                this.columnIndexes.add(columnIndex);
                // Unchecked cast from the wildcard type; it lets transformers of narrower input
                // and output types sit in one list.
                this.columnIndexFunctions.add((ValueTransformer<T, R>) valueTransformer);
            } else {
                this.columnIndexFunctions.set(index, (ValueTransformer<T, R>) valueTransformer);
            }
            return this;
        }

        public Builder<T, R> with(int columnIndex,
            @NonNull Function<? extends T, ? extends R> valueTransformer) {
            Objects.requireNonNull(valueTransformer,
                "valueTransformer is marked non-null but is null");
            return with(columnIndex, ValueTransformer.from(valueTransformer));
        }

        public Builder<T, R> with(String columnName,
            @NonNull ValueTransformer<? extends T, ? extends R> valueTransformer) {
            Objects.requireNonNull(valueTransformer,
                "valueTransformer is marked non-null but is null");
            if (this.columnNames == null) {
                this.columnNames = new ArrayList<>();
                this.columnNameFunctions = new ArrayList<>();
            }
            // ArrayList.indexOf matches null by identity, so a null column name is stored and
            // later matches a null columnName at call time.
            int index = this.columnNames.indexOf(columnName);
            if (index == -1) {
                this.columnNames.add(columnName);
                this.columnNameFunctions.add((ValueTransformer<T, R>) valueTransformer);
            } else {
                this.columnNameFunctions.set(index, (ValueTransformer<T, R>) valueTransformer);
            }
            return this;
        }

        public Builder<T, R> with(String columnName,
            @NonNull Function<? extends T, ? extends R> valueTransformer) {
            Objects.requireNonNull(valueTransformer,
                "valueTransformer is marked non-null but is null");
            return with(columnName, ValueTransformer.from(valueTransformer));
        }

        public ValueTransformer<T, R> build() {
            if (this.columnNames == null && this.columnIndexes == null) {
                // With nothing registered, the identity transformer is returned and the builder's
                // lists are never consulted.
                return (currentRecord, columnIndex, columnName, meta, value) -> (R) value;
            }
            if (this.columnNames != null) {
                // Trimming only shrinks the backing arrays; the registered contents are unchanged.
                this.columnNames.trimToSize();
                this.columnNameFunctions.trimToSize();
            }
            if (this.columnIndexes != null) {
                this.columnIndexes.trimToSize();
                this.columnIndexFunctions.trimToSize();
            }
            // The lambda reads the builder's fields at each call rather than copies, so with()
            // calls made after this build() also take effect; lookup is a linear indexOf per call.
            return (currentRecord, columnIndex, columnName, meta, value) -> {
                // Index rules win over name rules: with with(2, f) and with("amount", g), a value
                // at index 2 named "amount" runs only f.
                if (this.columnIndexes != null) {
                    int index = this.columnIndexes.indexOf(columnIndex);
                    if (index >= 0) {
                        ValueTransformer<T, R> transformer = this.columnIndexFunctions.get(index);
                        return transformer.transform(currentRecord, columnIndex, columnName, meta,
                            value);
                    }
                }
                if (this.columnNames != null) {
                    int index = this.columnNames.indexOf(columnName);
                    if (index >= 0) {
                        ValueTransformer<T, R> transformer = this.columnNameFunctions.get(index);
                        return transformer.transform(currentRecord, columnIndex, columnName, meta,
                            value);
                    }
                }
                // No rule matched, so the value passes through, cast unchecked to R.
                return (R) value;
            };
        }
    }

}
