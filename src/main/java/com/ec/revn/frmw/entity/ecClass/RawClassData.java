package com.ec.revn.frmw.entity.ecClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object or row of an EC class: an id and its attribute values, keyed by attribute name.
 */
public class RawClassData {

	private String className;
	private String id;
	private Map<String, AttributeValue> attributeValues = new LinkedHashMap<String, AttributeValue>();

	public RawClassData() {
	}

	public RawClassData(String className) {
		this.className = className;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Replaces any earlier value of the same name.
	 */
	public void setAttributeValue(AttributeValue value) {
		attributeValues.put(value.getName(), value);
	}

	/**
	 * Returns null when the object has no attribute of that name.
	 */
	public AttributeValue getAttributeValue(String name) {
		return attributeValues.get(name);
	}

	/**
	 * With mustExist set, a missing attribute throws IllegalArgumentException instead of giving
	 * null.
	 */
	public AttributeValue getAttributeValue(String name, boolean mustExist) {
		AttributeValue value = getAttributeValue(name);
		if (value == null && mustExist) {
			throw new IllegalArgumentException(String.format(
					"Attribute \"%s\" does not exist on %s object \"%s\".", name, className, id));
		}
		return value;
	}
}
