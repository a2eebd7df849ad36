/*
 * Wraps a date as an SQL value whose text is a TO_DATE call filled with the ISO long string from
 * Dates, or the shared Null text when the date is null; equality and hash go by the wrapped date
 * alone.
 */
package com.ec.revn.util.sql.builder.elements;

import com.ec.revn.util.Dates;

import java.sql.Date;

public class DateValue extends Value {

	/**
	 * The %s slot receives the ISO long string, and the mask quotes the literal T that separates
	 * date from time.
	 */
	private static final String sqlFormat = "TO_DATE('%s', 'YYYY-MM-DD\"T\"HH24:MI:SS')";

	private java.sql.Date date;

	public DateValue(java.util.Date value) {
		super();

		// getTime is read without a null check, so a null java.util.Date throws here; only a null
		// java.sql.Date reaches getText as null.
		this.date = new java.sql.Date(value.getTime());
	}

	public DateValue(java.sql.Date value) {
		super();

		this.date = value;
	}

	@Override
	public String getText() {
		if (this.date == null) {
			return Null.Instance.getText();
		}

		String isoDate = Dates.getIsoLongString(date);
		return String.format(sqlFormat, isoDate);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DateValue dateValue = (DateValue) o;

		if (date != null ? !date.equals(dateValue.date) : dateValue.date != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return date != null ? date.hashCode() : 0;
	}

}
