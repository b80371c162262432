package com.zoho.mickey.ds;

/**
 * Receives the columns of a record one by one, in column order. The column index is 1-based.
 *
 * @see Record#forEach(RecordValuesConsumer)
 */
@FunctionalInterface
public interface RecordValuesConsumer<T> {

	void accept(int columnIndex, String columnName, Meta meta, T value);
}
