/*
 * Describes how entity versions are chosen during extraction: a handling method plus optional
 * start and end attribute names, each paired with a bound value and the category of that value.
 * DataFilterRepository builds one with the no-argument constructor and setters when reading a row,
 * and writes each field to its own VER_ column on insert. No field is checked here, so any of them
 * may be null.
 */
package com.ec.revn.frmw.entity.extract;

public class VersionRule {
	/**
	 * Indicates all entities will be extracted
	 */
	public static final VersionRule All = new VersionRule(VersionHandlingMethod.All);

	/**
	 * Written to VER_RULE as its code; insertRecord reads it without a null check, so a rule being
	 * saved needs one.
	 */
	private VersionHandlingMethod handlingMethod;

	/**
	 * Start version
	 */
	private String versionStartAttribute;

	private String versionEndAttribute;

	/**
	 * Each category qualifies the value of the same side and is stored as its code in
	 * VER_RULE_VAL_CATE or VER_RULE_END_VAL_CATE, or as NULL when unset.
	 */
	private ValueCategory versionFromValueCategory;
	private ValueCategory versionToValueCategory;

	private String versionFromValue;
	private String versionToValue;

	public VersionRule(VersionHandlingMethod theHandlingMethod) {
		setHandlingMethod(theHandlingMethod);
	}
	
	/**
	 * The argument order differs from the field order: each category comes just before the value
	 * it qualifies, and the from side comes before the to side.
	 */
	public VersionRule(VersionHandlingMethod handlingMethod, String versionStartAttribute,
			String versionEndAttribute, ValueCategory versionFromValueCat, String versionFromValue,
			ValueCategory versionToValueCat, String versionToValue) {
		this.handlingMethod = handlingMethod;
		this.versionStartAttribute = versionStartAttribute;
		this.versionEndAttribute = versionEndAttribute;
		this.versionFromValueCategory = versionFromValueCat;
		this.versionToValueCategory = versionToValueCat;
		this.versionFromValue = versionFromValue;
		this.versionToValue = versionToValue;
		
	}

	/**
	 * Leaves every field null; readRecord relies on this and fills the fields one by one through
	 * the setters.
	 */
	public VersionRule() {

	}

	public VersionHandlingMethod getHandlingMethod() {
		return handlingMethod;
	}

	public void setHandlingMethod(VersionHandlingMethod handlingMethod) {
		this.handlingMethod = handlingMethod;
	}

	
	public String getVersionStartAttribute() {
		return versionStartAttribute;
	}

	public void setVersionStartAttribute(String versionStartAttribute) {
		this.versionStartAttribute = versionStartAttribute;
	}

	public String getVersionEndAttribute() {
		return versionEndAttribute;
	}

	public void setVersionEndAttribute(String versionEndAttribute) {
		this.versionEndAttribute = versionEndAttribute;
	}

	public ValueCategory getVersionFromValueCategory() {
		return versionFromValueCategory;
	}

	public void setVersionFromValueCategory(ValueCategory versionFromValueCategory) {
		this.versionFromValueCategory = versionFromValueCategory;
	}

	public ValueCategory getVersionToValueCategory() {
		return versionToValueCategory;
	}

	public void setVersionToValueCategory(ValueCategory versionToValueCategory) {
		this.versionToValueCategory = versionToValueCategory;
	}

	public String getVersionFromValue() {
		return versionFromValue;
	}

	public void setVersionFromValue(String versionFromValue) {
		this.versionFromValue = versionFromValue;
	}

	public String getVersionToValue() {
		return versionToValue;
	}

	public void setVersionToValue(String versionToValue) {
		this.versionToValue = versionToValue;
	}
	
	
}
