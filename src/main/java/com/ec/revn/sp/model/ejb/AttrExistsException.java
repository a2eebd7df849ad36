/*
 * Unchecked IllegalArgumentException subtype built from a message alone.
 */
package com.ec.revn.sp.model.ejb;

public class AttrExistsException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public AttrExistsException(String s) {
		super(s);
	}

}
