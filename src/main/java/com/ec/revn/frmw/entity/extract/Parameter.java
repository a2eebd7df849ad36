/*
 * A named, typed parameter entity that belongs to one DataFilter and is keyed by ParameterKey.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.Entity;

public final class Parameter extends Entity<ParameterKey> {

	private DataFilter filter;
	private String name;
	private ParameterDataType dataType;

	/**
	 * Links the filter directly, whereas the no-argument constructor leaves it null until
	 * setFilter is called.
	 */
	public Parameter(DataFilter filter, String name, ParameterDataType dataType) {
		this.filter = filter;
		this.name = name;
		this.dataType = dataType;
	}

	public Parameter() {}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParameterDataType getDataType() {
		return dataType;
	}

	public void setDataType(ParameterDataType dataType) {
		this.dataType = dataType;
	}

	public DataFilter getFilter() {
		return filter;
	}

	/**
	 * Protected, so code in this package such as ParameterCollection.create attaches the filter.
	 * ParameterCollection.put rejects a parameter whose filter is a different instance.
	 */
	protected void setFilter(DataFilter filter) {
		this.filter = filter;
	}

}
