/*
 * Carries one parameter value as text, addressed by parameter name, with an optional format
 * string. toMap exports the three fields under fixed keys.
 */
package com.ec.revn.frmw.entity.extract;

import java.util.HashMap;
import java.util.Map;

public class ParameterValue {

	String name;
	String valueString;
	String overwriteFormat;

	public ParameterValue(String name, String valueString) {
		// The format is left null.
		this(name, valueString, null);
	}

	public ParameterValue(String name, String valueString, String overwriteFormat) {
		this.name = name;
		this.valueString = valueString;
		this.overwriteFormat = overwriteFormat;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public String getOverwriteFormat() {
		return overwriteFormat;
	}

	public void setOverwriteFormat(String overwriteFormat) {
		this.overwriteFormat = overwriteFormat;
	}

	/**
	 * Always puts all three keys. A HashMap stores null values, so an unset field appears as a key
	 * mapped to null rather than as a missing key.
	 */
	public Map<String, String> toMap() {
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		attributeMap.put("PARAMETER_NAME", getName());
		attributeMap.put("PARAMETER_VAL_STRING", getValueString());
		attributeMap.put("PARAMETER_VAL_FORMAT", getOverwriteFormat());
		return attributeMap;
	}

}
