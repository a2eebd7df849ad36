/*
 * Keeps a DataFilter's parameters by name. It accepts only parameters whose filter is this exact
 * filter instance. The intended order is create to build a parameter attached to the filter, then
 * put to store it, since create does not store anything.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.extract.exceptions.DataFilterConflictException;
import com.ec.revn.util.Guard;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ParameterCollection implements Iterable<Parameter> {

	/**
	 * A Hashtable rejects null keys and values, so putting a parameter with a null name throws
	 * NullPointerException. Its iteration order is not defined.
	 */
	private Map<String, Parameter> parameters;
	private DataFilter dataFilter;

	public ParameterCollection(DataFilter dataFilter) {
		Guard.ensureArgumentIsNotNull("dataFilter", dataFilter);
		this.dataFilter = dataFilter;
		this.parameters = new Hashtable<String, Parameter>();
	}

	public int size() {
		return parameters.size();
	}

	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	public Parameter put(Parameter value) throws Exception {
		Guard.ensureArgumentIsNotNull("value", value);
		checkDataFilter(value);
		// A parameter with the same name replaces the stored one, and the old parameter is
		// returned; otherwise null is returned.
		return parameters.put(value.getName(), value);
	}

	/**
	 * Stops at the first rejected parameter, and the parameters put before it remain in the
	 * collection.
	 */
	public void putAll(Collection<Parameter> parameters) throws Exception {
		Guard.ensureArgumentIsNotNull("parameters", parameters);
		for (Parameter parameter : parameters) {
			put(parameter);
		}
	}

	public void clear() {
		parameters.clear();
	}

	@Override
	public Iterator<Parameter> iterator() {
		return parameters.values().iterator();
	}

	/**
	 * Checks the name only against stored parameters. Two create calls with the same name both
	 * succeed, and the second put then replaces the first.
	 */
	public Parameter create(String name) {
		if (parameters.containsKey(name)) {
			throw new IllegalArgumentException("Parameter name already exists.");
		}

		Parameter parameter = new Parameter();
		parameter.setFilter(dataFilter);
		parameter.setName(name);
		return parameter;
	}

	public Parameter create(String name, ParameterDataType dataType) {
		Parameter parameter = create(name);
		parameter.setDataType(dataType);
		return parameter;
	}

	public Parameter get(String name) {
		return parameters.get(name);
	}

	public Parameter remove(String name) {
		return parameters.remove(name);
	}

	private void checkDataFilter(Parameter parameter) throws Exception {
		// Uses identity (!=), so an equal but distinct DataFilter instance is still rejected.
		if (parameter.getFilter() != dataFilter) throw new DataFilterConflictException("Parameter belongs to another data filter. Make sure it is created by calling the create() method.");
	}

}
