package com.ec.revn.frmw.entity.extract.exceptions;

/**
 * Checked exception; the constructors only pass their arguments on to Exception.
 */
public class DataFilterConflictException extends Exception {

	public DataFilterConflictException() {
	}

	/**
	 * @param message
	 */
	public DataFilterConflictException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DataFilterConflictException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public DataFilterConflictException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public DataFilterConflictException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		// Passing false for writableStackTrace skips capturing the stack trace.
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	
}
