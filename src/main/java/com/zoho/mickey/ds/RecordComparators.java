package com.zoho.mickey.ds;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.BiFunction;

import lombok.NonNull;

public final class RecordComparators {

	/**
	 * <pre>
	 * List&lt;Record&gt; records = example.stream().sorted(orderBasedComparator("NAME", example)).collect(RecordCollectors.toReadOnlyList());
	 * </pre>
	 *
	 * @param columnName reads the values from row and compares the values based on the order in @param values
	 * @param values the order is used to resort the elements based on this order
	 * @return a comparator which compares the values based on @param values order
	 */
	public static <T> Comparator<Record> orderBasedComparator(String columnName, @NonNull Iterable<T> values) {
		Objects.requireNonNull(values, "values is marked non-null but is null");
		// columnName is not null-checked here.
		return new OrderBasedComparator<>(values, (r, c) -> r.getObject(columnName, c));
	}

	/**
	 * <pre>
	 * List&lt;Record&gt; records = example.stream().sorted(orderBasedComparator(1, example)).collect(RecordCollectors.toReadOnlyList());
	 * </pre>
	 *
	 * @param columnIndex reads the values from row and compares the values based on the order in @param values
	 * @param values the order is used to resort the elements based on this order
	 * @return a comparator which compares the values based on @param values order
	 */
	public static <T> Comparator<Record> orderBasedComparator(int columnIndex, @NonNull Iterable<T> values) {
		Objects.requireNonNull(values, "values is marked non-null but is null");
		return new OrderBasedComparator<>(values, (r, c) -> r.getObject(columnIndex, c));
	}

	private RecordComparators() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	private static class OrderBasedComparator<T> implements Comparator<Record> {

		/**
		 * The iterable is kept by reference, so later changes to it change later comparisons.
		 */
		private Iterable<T> values;
		private Class<T> clazz;
		private BiFunction<Record, Class<T>, T> function;

		OrderBasedComparator(Iterable<T> values, BiFunction<Record, Class<T>, T> function) {
			this.values = values;
			// The value class is taken from the order values and used to read each record's value.
			// A null result, such as when every value is null, is rejected.
			this.clazz = Objects.requireNonNull(Helper.getBaseClass(values), "All values provided cannot be null. Use Comparator.nullsFirst()");
			this.function = function;
		}

		@Override
		public int compare(Record r1, Record r2) {
			T v1 = function.apply(r1, clazz);
			T v2 = function.apply(r2, clazz);
			// Both indexes are 0 or more, so the subtraction cannot overflow: 0 -
			// Integer.MAX_VALUE is -2147483647.
			return indexOf(v1) - indexOf(v2);
		}

		// values not found in the order list are sorted last
		private int indexOf(T value) {
			int index = Helper.indexOf(values, value);
			return index == -1 ? Integer.MAX_VALUE : index;
		}

	}

}
