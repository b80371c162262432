/*
 * Orders numbers of mixed boxed types through one shared comparator, with nulls first. compare
 * tries cheaper paths in turn: identity, nulls, the natural ordering of same-class values, then
 * long or double comparison chosen by Helper's classification, and BigDecimal last. The two
 * isComparable checks tell callers which values or classes take part.
 */
package com.zoho.mickey.ds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class NumberComparator implements Comparator<Number> {

	public static final NumberComparator INSTANCE = new NumberComparator();

	/**
	 * Matched exactly by isComparable(Class) through contains, so a subclass of a listed type is
	 * not accepted.
	 */
	private static final List<Class<?>> CLASSES = Arrays.asList(
			Integer.class,
			Long.class,
			Double.class,
			BigDecimal.class,
			Float.class,
			BigInteger.class,
			Short.class,
			Byte.class,
			AtomicInteger.class,
			AtomicLong.class
		);

	public static <T> boolean isComparable(T value) {
		if (value instanceof Number) {
			Number number = (Number) value;
			return Helper.isLong(number) || Helper.isDouble(number) || number instanceof BigDecimal || number instanceof BigInteger;
		}
		return false;
	}

	public static <T> boolean isComparable(Class<T> clazz) {
		return CLASSES.contains(clazz);
	}

	@Override
	public int compare(Number n1, Number n2) {
		if (n1 == n2) {
			return 0;
		}
		// A null sorts before any number; two nulls already returned 0 at the identity check.
		if (n1 == null) {
			return -1;
		} else if (n2 == null) {
			return 1;
		}
		if (n1 instanceof Comparable && n1.getClass().equals(n2.getClass())) {
			return ((Comparable) n1).compareTo(n2);
		}
		boolean isN1Long = Helper.isLong(n1);
		boolean isN2Long = Helper.isLong(n2);
		if (isN1Long && isN2Long) {
			return Long.compare(n1.longValue(), n2.longValue());
		}
		boolean isN1Double = Helper.isDouble(n1);
		boolean isN2Double = Helper.isDouble(n2);
		if (isN1Double && isN2Double) {
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		if ((isN1Long && isN2Double) || (isN1Double && isN2Long)) {
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		// Reached only when at least one side is neither long- nor double-classified by Helper, so
		// both sides are compared as BigDecimal.
		return Helper.toBigDecimal(n1).compareTo(Helper.toBigDecimal(n2));
	}

	private NumberComparator() {
	}

}
