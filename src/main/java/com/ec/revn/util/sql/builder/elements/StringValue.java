package com.ec.revn.util.sql.builder.elements;

/**
 * Renders a string as an SQL string literal, with single quotes doubled. A null string renders as
 * the shared Null text.
 */
public class StringValue extends Value {

	private String value;

	public StringValue(String value) {
		super();

		this.value = value;
	}

	@Override
	public String getText() {
		if (value == null) {
			return Null.Instance.getText();
		}

		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		StringValue that = (StringValue) o;

		if (value != null ? !value.equals(that.value) : that.value != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}

}
