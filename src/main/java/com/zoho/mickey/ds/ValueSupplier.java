package com.zoho.mickey.ds;

import java.util.Objects;
import java.util.function.Function;

import lombok.NonNull;

/**
 * ValueSupplier supplies the transformed value once the raw value is extracted. The column index
 * is 1-based.
 */
@FunctionalInterface
public interface ValueSupplier<T, R> {

	R get(int columnIndex, String columnName, Meta meta, T value);

	static <T, R> ValueSupplier<T, R> from(@NonNull Function<T, R> valueSupplier) {
		Objects.requireNonNull(valueSupplier, "valueSupplier is marked non-null but is null");
		// The adapter ignores index, name and meta; only the value reaches the function.
		return (ci, cn, m, v) -> valueSupplier.apply(v);
	}
}
