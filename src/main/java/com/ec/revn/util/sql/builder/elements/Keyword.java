package com.ec.revn.util.sql.builder.elements;

import com.ec.revn.util.sql.builder.Element;
import com.ec.revn.util.sql.builder.ElementType;

/**
 * An SQL keyword or operator. The shared instances are in SqlElements.
 */
public class Keyword extends Element {

	private String text;

	public Keyword(String text) {
		super(ElementType.Keyword);

		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

}
