package com.zoho.mickey.ds;

import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Registers a value supplier together with a priority and a matcher
 * that decides, based on a value's {@link Meta}, whether the supplier applies.
 *
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
class QueryRegister {

	/**
	 * Lombok's fluent getters and equals/hashCode cover all three fields, so lambda matchers
	 * compare by identity.
	 */
	private Predicate<Meta> matcher;
	private int priority;
	private QueryValueSupplier<?, ?> valueSupplier;

	QueryRegister(Predicate<Meta> matcher, int priority, QueryValueSupplier<?, ?> valueSupplier) {
		this.matcher = matcher;
		this.priority = priority;
		this.valueSupplier = valueSupplier;
	}

}
