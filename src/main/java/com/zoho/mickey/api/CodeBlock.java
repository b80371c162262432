package com.zoho.mickey.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.concurrent.TimeUnit;

/**
 * Runs a block of code, in one new transaction when asked: committed when the block ends
 * normally, rolled back when it throws, or when it ran past the timeout (in seconds).
 */
public final class CodeBlock {

	private int timeout;
	private boolean newTransaction;

	private CodeBlock() {
	}

	public static CodeBlock newBlock() {
		return new CodeBlock();
	}

	/**
	 * Seconds the transaction may take; 0, the default, means no limit.
	 */
	public CodeBlock timeout(int seconds) {
		this.timeout = seconds;
		return this;
	}

	public CodeBlock withNewTransaction() {
		this.newTransaction = true;
		return this;
	}

	/**
	 * The new transaction is bound to this thread, so the data access calls of the block run in
	 * it. The block's exception is rethrown after the rollback.
	 */
	public <E extends Exception> void execute(Block<E> block) throws E, DataAccessException {
		if (!newTransaction) {
			block.run();
			return;
		}
		long start = System.nanoTime();
		DataAccess.begin();
		try {
			block.run();
		} catch (Exception | Error e) {
			DataAccess.rollback();
			throw e;
		}
		if (timeout > 0 && System.nanoTime() - start > TimeUnit.SECONDS.toNanos(timeout)) {
			DataAccess.rollback();
			throw new IllegalStateException("Transaction rolled back: it took longer than " + timeout + " seconds.");
		}
		DataAccess.commit();
	}

	/**
	 * A block of code that may throw a checked exception.
	 */
	@FunctionalInterface
	public interface Block<E extends Exception> {
		void run() throws E;
	}
}
