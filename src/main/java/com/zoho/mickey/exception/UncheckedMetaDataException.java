package com.zoho.mickey.exception;

import com.adventnet.db.persistence.metadata.MetaDataException;

import java.util.Objects;

/**
 * Wraps a {@link MetaDataException} with an unchecked exception, as
 * {@link java.io.UncheckedIOException} does for IOException.
 */
public class UncheckedMetaDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedMetaDataException(MetaDataException cause) {
		super(Objects.requireNonNull(cause));
	}

	@Override
	public synchronized MetaDataException getCause() {
		return (MetaDataException) super.getCause();
	}
}
