package com.ec.revn.frmw.entity.extract.exceptions;

/**
 * The database rejected a data filter parameter (application error 20001). Checked; the
 * constructor passes through to Exception.
 */
public class InvalidParameterException extends Exception {

	public InvalidParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
