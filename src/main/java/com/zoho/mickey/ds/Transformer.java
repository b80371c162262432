package com.zoho.mickey.ds;

import java.util.Objects;
import java.util.function.Function;

import lombok.NonNull;

/**
 * Represents an operation that accepts a single {@link Record} argument and
 * produces a new {@link Record} result.
 *
 * <p>
 * This is a functional interface whose functional method is
 * {@link #apply(Object)}.
 *
 * @see Function
 */
@FunctionalInterface
public interface Transformer extends Function<Record, Record> {

	/**
	 * Returns a composed function that first applies the {@code before} function
	 * to its input, and then applies this function to the result. If evaluation of
	 * either function throws an exception, it is relayed to the caller of the
	 * composed function.
	 *
	 * @param before the function to apply before this function is applied
	 * @return a composed function that first applies the {@code before} function
	 *         and then applies this function
	 * @throws NullPointerException if before is null
	 *
	 * @see #andThen(Transformer)
	 */
	default Transformer compose(@NonNull Transformer before) {
		// Checked when composing, so a null before fails here rather than when the composed
		// transformer first runs.
		Objects.requireNonNull(before, "before is marked non-null but is null");
		// before runs first, and this transformer sees only its result. Any exception from either
		// one reaches the caller.
		return (Record r) -> apply(before.apply(r));
	}

	/**
	 * Returns a composed function that first applies this function to its input,
	 * and then applies the {@code after} function to the result. If evaluation of
	 * either function throws an exception, it is relayed to the caller of the
	 * composed function.
	 *
	 * @param after the function to apply after this function is applied
	 * @return a composed function that first applies this function and then applies
	 *         the {@code after} function
	 * @throws NullPointerException if after is null
	 *
	 * @see #compose(Transformer)
	 */
	default Transformer andThen(@NonNull Transformer after) {
		// Checked when composing, so a null after fails here rather than on first use.
		Objects.requireNonNull(after, "after is marked non-null but is null");
		// This transformer runs first, and after receives its result.
		return (Record r) -> after.apply(apply(r));
	}

	/**
	 * Returns a function that always returns its input argument.
	 *
	 * @return a function that always returns its input argument
	 */
	static Transformer identity() {
		// Returns the very same Record object it receives, not a new one.
		return r -> r;
	}
}
