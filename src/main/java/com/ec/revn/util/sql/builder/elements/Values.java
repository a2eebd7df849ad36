/*
 * Maps a plain Java object to the matching Value subclass, with null becoming the shared Null
 * instance.
 */
package com.ec.revn.util.sql.builder.elements;

import java.math.BigDecimal;
import java.util.Date;

public final class Values {

	/**
	 * Generates correct value based on current obj type.
	 */
	public static Value toValue(final Object obj) {

		if (obj == null) {
			return Null.Instance;
		}

		if (obj instanceof String) {
			return new StringValue((String) obj);
		} else if (obj instanceof Integer) {
			return new NumberValue((Integer) obj);
		} else if (obj instanceof Long) {
			return new NumberValue((Long) obj);
		} else if (obj instanceof Double) {
			return new NumberValue((Double) obj);
		} else if (obj instanceof BigDecimal) {
			return new NumberValue((BigDecimal) obj);
		} else if (obj instanceof Date) {
			return new DateValue((Date) obj);
		}

		// Types outside this list, such as Short or Float, are rejected here.
		throw new IllegalArgumentException("The object '" + obj
				+ "' is not supported");
	}

}
