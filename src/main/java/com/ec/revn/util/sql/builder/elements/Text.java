package com.ec.revn.util.sql.builder.elements;

import com.ec.revn.util.sql.builder.Element;
import com.ec.revn.util.sql.builder.ElementType;

/**
 * Raw SQL text, such as a column name, an expression or a whole statement, written as given.
 */
public class Text extends Element {

	private String text;

	public Text(String text) {
		super(ElementType.CommonText);

		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

}
