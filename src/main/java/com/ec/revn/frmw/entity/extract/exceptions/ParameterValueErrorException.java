/*
 * Checked exception adding nothing to Exception beyond constructors taking an optional message and
 * cause.
 */
package com.ec.revn.frmw.entity.extract.exceptions;

public class ParameterValueErrorException extends Exception {

	
	public ParameterValueErrorException() {
		super();
	}

	public ParameterValueErrorException(String message) {
		super(message);
	}

	public ParameterValueErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
