/*
 * Immutable registration pairing a Meta predicate with a priority and a ValueSupplier, built only
 * inside the package, with fluent getters and value-based equals, hashCode and toString.
 */
package com.zoho.mickey.ds;

import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class SqlRegister {
	@Getter Predicate<Meta> matcher;
	@Getter int priority;
	@Getter ValueSupplier<?, ?> valueSupplier;
}
