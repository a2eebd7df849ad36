package com.ec.revn.util.sql.builder.elements;

/**
 * The SQL NULL literal. Use the shared Instance.
 */
public class Null extends Value {

	public static final Null Instance = new Null();

	private Null() {
		super();
	}

	@Override
	public String getText() {
		return "NULL";
	}

}
