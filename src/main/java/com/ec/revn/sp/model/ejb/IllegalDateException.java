/*
 * Unchecked IllegalArgumentException subtype that carries only a message, never a cause.
 */
package com.ec.revn.sp.model.ejb;

public class IllegalDateException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalDateException(String message) {
          super(message);
    }
}
