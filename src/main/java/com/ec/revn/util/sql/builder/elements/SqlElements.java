/*
 * Defines the fixed SQL keywords and operators as shared Element constants, and turns a piece of
 * text back into one of them by scanning these constants with reflection. parse is
 * case-insensitive and returns the same shared instance, so callers can compare the result by
 * identity.
 */
package com.ec.revn.util.sql.builder.elements;

import com.ec.revn.util.sql.builder.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;

public class SqlElements {

	/**
	 * Every static Element field here is a parse candidate, so a new keyword becomes parseable
	 * just by adding a field; each text must stay unique, or the one parse finds first depends on
	 * field order.
	 */
	public final static Element Select = new Keyword("SELECT");
	public final static Element Update = new Keyword("UPDATE");
	public final static Element Set = new Keyword("SET");
	public final static Element From = new Keyword("FROM");
	public final static Element Where = new Keyword("WHERE");
	public final static Element And = new Keyword("AND");
	public final static Element Or = new Keyword("OR");
	public final static Element OrderBy = new Keyword("ORDER BY");
	public final static Element GroupBy = new Keyword("GROUP BY");

	public final static Element As = new Keyword("AS");
	public final static Element Is = new Keyword("IS");
	public final static Element RightParentheses = new Keyword(")");
	public final static Element LeftParentheses = new Keyword("(");
	public final static Element Comma = new Keyword(",");
	public final static Element AllColumnSymbol = new Keyword("*");
	public final static Element EqualsOperator = new Keyword("=");
	public final static Element NotEqualsOperator = new Keyword("<>");
	public final static Element LessThanOperator = new Keyword("<");
	public final static Element LessThanEqualsToOperator = new Keyword("<=");

	public final static Element GreaterThanOperator = new Keyword(">");
	public final static Element GreaterThanEqualsToOperator = new Keyword(">=");
	public final static Element IsNullOperator = new Keyword("IS NULL");
	public final static Element IsNotNullOperator = new Keyword("IS NOT NULL");
	public final static Element NotOperator = new Keyword("NOT");
	public final static Element In = new Keyword("IN");
	public final static Element Like = new Keyword("LIKE");

	/**
	 * Example: parse("order by") matches the OrderBy text "ORDER BY" ignoring case and returns
	 * that constant; parse("between") matches nothing and throws ParseException.
	 */
	public static Element parse(String el) throws ParseException {

		Class<?> clazz = SqlElements.class;

		for (Field field : clazz.getDeclaredFields()) {
			field.setAccessible(true);

			// Instance fields are skipped because field.get(null) below needs a static field.
			if ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
				continue; // check static only
			}

			// validate field type
			if (field.getType() == Element.class) {

				Element staticElement = null;
				try {
					// Any exception from reading a field or from getText is swallowed, and the
					// scan moves on to the next field.
					staticElement = (Element) field.get(null);

					if (!staticElement.getText().equalsIgnoreCase(el)) {
						continue; // check internal text
					}
					return staticElement;

				} catch (Exception e) {
				}
			}
		}
		// The error offset is always 0, since the text is matched whole rather than scanned.
		throw new ParseException(String.format(
				"Cannot parse string \"%s\" to Element.", el), 0);
	}
}
