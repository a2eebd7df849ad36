package com.ec.revn.sp.model.ejb;

/**
 * Unchecked, so callers need not declare it. It carries only a message.
 */
public class GenericException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public GenericException(String message) {
          super(message);
    }
}
