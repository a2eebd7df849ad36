/*
 * Identifies a parameter by its data filter ID and parameter name.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.EntityKey;

public class ParameterKey extends EntityKey {

	private static final int classNameHashCode = ParameterKey.class.getName().hashCode();

	private String dataFilterID;
	private String parameterName;

	/**
	 * Neither argument is checked. Because equals and hashCode dereference both fields, a key
	 * built with a null throws NullPointerException when it is hashed or compared.
	 */
	public ParameterKey(String dataFilterID, String parameterName) {
		this.dataFilterID = dataFilterID;
		this.parameterName = parameterName;
	}

	public String getDataFilterID() {
		return dataFilterID;
	}

	public String getParameterName() {
		return parameterName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ParameterKey that = (ParameterKey) o;

		if (!dataFilterID.equals(that.dataFilterID)) return false;
		if (!parameterName.equals(that.parameterName)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Seeding with the class name keeps these hashes apart from other EntityKey subclasses
		// with the same field values.
		int result = classNameHashCode;
		result = 31 * result + dataFilterID.hashCode();
		result = 31 * result + parameterName.hashCode();
		return result;
	}

}
