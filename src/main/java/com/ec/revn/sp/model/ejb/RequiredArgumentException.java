package com.ec.revn.sp.model.ejb;

/**
 * Create an object of this type if the input arguments
 * of a method f(x,y,z) does not match with the requirements
 * of this method.
 */
public class RequiredArgumentException extends Exception {

	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * create an exception object with a certain String as an
	 * error message.
	 * @param message the error message
	 */
	public RequiredArgumentException(String message) {
		// Carries only a message and no cause, so any context must go in the text.
		super(message);
	}

}
