package com.ec.revn.util.sql.builder;

/**
 * One piece of an SQL statement held by a builder: a keyword, raw text or a value.
 */
public abstract class Element {

	private ElementType type;

	protected Element(ElementType type) {
		this.type = type;
	}

	public ElementType getType() {
		return type;
	}

	/**
	 * @return The SQL text of this element.
	 */
	public abstract String getText();

}
