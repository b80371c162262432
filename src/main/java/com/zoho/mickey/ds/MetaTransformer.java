package com.zoho.mickey.ds;

import java.util.Objects;
import java.util.function.Function;

import lombok.NonNull;

/**
 * Maps the meta of one column to a new meta. The column index is 1-based, and the result must not
 * be null.
 */
@FunctionalInterface
public interface MetaTransformer {

	Meta transform(int columnIndex, String columnName, Meta meta);

	/**
	 * Adapts a plain Function that needs only the meta. The index and name are ignored.
	 */
	static MetaTransformer from(@NonNull Function<Meta, Meta> metaTransformer) {
		Objects.requireNonNull(metaTransformer, "metaTransformer is marked non-null but is null");
		return (columnIndex, columnName, meta) -> metaTransformer.apply(meta);
	}
}
