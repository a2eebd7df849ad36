/*
 * Plain checked exception whose three constructors pass an optional message and cause straight to
 * Exception.
 */
package com.ec.revn.frmw.entity.extract.exceptions;

public class InvalidDataFilterException extends Exception {
	
	public InvalidDataFilterException() {
		super();
	}

	public InvalidDataFilterException(String message) {
		super(message);
	}

	public InvalidDataFilterException(String message, Throwable cause) {
		super(message, cause);
	}
}
