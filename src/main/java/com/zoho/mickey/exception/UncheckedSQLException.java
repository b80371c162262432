package com.zoho.mickey.exception;

import java.sql.SQLException;
import java.util.Objects;

/**
 * Wraps an {@link SQLException} with an unchecked exception, as {@link java.io.UncheckedIOException}
 * does for IOException.
 */
public class UncheckedSQLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedSQLException(SQLException cause) {
		super(Objects.requireNonNull(cause));
	}

	@Override
	public synchronized SQLException getCause() {
		return (SQLException) super.getCause();
	}
}
