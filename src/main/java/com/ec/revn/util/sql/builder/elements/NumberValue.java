/*
 * Holds a numeric SQL literal as a Double, whatever type it is built from, and renders it with
 * Double.toString, or as the Null text when no number was given.
 */
package com.ec.revn.util.sql.builder.elements;

import java.math.BigDecimal;

public class NumberValue extends Value {

	private Double value;

	public NumberValue(Double value) {
		super();

		this.value = value;
	}

	public NumberValue(Integer value) {
		super();

		if (value != null) {
			// Integer and Long are widened to Double; a null argument leaves value null, so
			// getText returns the Null text.
			this.value = new Double(value.intValue());
		}
	}

	public NumberValue(Long value) {
		super();

		if (value != null) {
			this.value = new Double(value.longValue());
		}
	}

	public NumberValue(BigDecimal value) {
		super();

		if (value != null) {
			// doubleValue can drop digits of a BigDecimal that a double cannot hold exactly.
			this.value = value.doubleValue();
		}
	}

	@Override
	public String getText() {
		if (value == null) {
			return Null.Instance.getText();
		}

		// Double.toString renders 5 as "5.0" and 10,000,000 as "1.0E7".
		return value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		NumberValue that = (NumberValue) o;

		// Because all inputs become Double, NumberValue(5) and NumberValue(5.0) are equal and
		// share a hash.
		if (value != null ? !value.equals(that.value) : that.value != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}

}
