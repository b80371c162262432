package com.zoho.mickey.ds;

import com.adventnet.ds.query.Query;

import java.util.Objects;
import java.util.function.Function;

import lombok.NonNull;

/**
 * QueryValueSupplier supplies the transformed value once the raw value is extracted.
 *
 * Same as {@link ValueSupplier}, but this will provide additional
 * information about the query executed in {@link #get(Query, int, String, Meta, Object)}
 * this will be helpful if the value supplied is dependent on the query being executed.
 *
 */
@FunctionalInterface
public interface QueryValueSupplier<T, R> extends ValueSupplier<T, R> {
	/**
	 * Calls without a query pass null, so implementations must accept a null query.
	 */
	@Override
	default R get(int columnIndex, String columnName, Meta meta, T value) {
		return get(null, columnIndex, columnName, meta, value);
	}

	R get(Query query, int columnIndex, String columnName, Meta meta, T value);

	/**
	 * Returns null when no query is known.
	 */
	default String tableName(Query query, int columnIndex) {
		return query == null ? null : Helper.tableName(query, columnIndex);
	}

	static <T, R> QueryValueSupplier<T, R> from(@NonNull Function<T, R> queryValueSupplier) {
		Objects.requireNonNull(queryValueSupplier, "queryValueSupplier is marked non-null but is null");
		// The adapter ignores query, index, name and meta; only the value reaches the function.
		return (q, ci, cn, m, v) -> queryValueSupplier.apply(v);
	}
}
