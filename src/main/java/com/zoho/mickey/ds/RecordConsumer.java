package com.zoho.mickey.ds;

import java.util.function.Consumer;

/**
 * Represents an operation that accepts a single {@link Record} argument and
 * returns no result.
 *
 * @see Consumer
 */
@FunctionalInterface
public interface RecordConsumer extends Consumer<Record> {
}
