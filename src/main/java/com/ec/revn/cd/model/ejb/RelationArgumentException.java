/*
 * Checked exception that carries only a message passed to Exception.
 */
package com.ec.revn.cd.model.ejb;

public class RelationArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public RelationArgumentException(String message) {
		
	    super(message);
	  }
}
