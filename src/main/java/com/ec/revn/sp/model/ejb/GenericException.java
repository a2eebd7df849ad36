package com.ec.revn.sp.model.ejb;

/**
 * Unchecked, so callers need not declare it. It carries a message and, optionally, a cause.
 */
public class GenericException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public GenericException(String message) {
          super(message);
    }

	public GenericException(String message, Throwable cause) {
		super(message, cause);
	}
}
