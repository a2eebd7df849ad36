package com.ec.revn.frmw.entity.extract.exceptions;

/**
 * The database rejected a data filter rule (application error 20002). Checked; the constructor
 * passes through to Exception.
 */
public class InvalidRuleException extends Exception {

	public InvalidRuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
