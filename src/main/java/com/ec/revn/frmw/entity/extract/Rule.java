/*
 * One filter rule: an attribute compared by an operator against a value whose kind is given by a
 * ValueCategory, plus a rule number and a group number. Each rule is tied to one DataFilter, and
 * RuleCollection checks that link by identity before accepting the rule.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.Entity;

public final class Rule extends Entity<RuleKey> {

	private DataFilter filter;
	private Long ruleNumber;
	private String attributeName;
	private Operator operator;
	private ValueCategory valueCategory;
	/**
	 * Stored as text whatever the value category is.
	 */
	private String value;
	private Integer groupNumber;

	public Rule() {

	}

	/**
	 * The filter and rule number stay null here. RuleCollection.create sets the filter right after
	 * construction.
	 */
	public Rule(String attributeName, Operator operator, ValueCategory valueCategory, String value, Integer groupNumber) {
		this.attributeName = attributeName;
		this.operator = operator;
		this.valueCategory = valueCategory;
		this.value = value;
		this.groupNumber = groupNumber;
	}

	public Long getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(Long ruleNumber) {
		this.ruleNumber = ruleNumber;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public ValueCategory getValueCategory() {
		return valueCategory;
	}

	public void setValueCategory(ValueCategory valueCategory) {
		this.valueCategory = valueCategory;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(Integer groupNumber) {
		this.groupNumber = groupNumber;
	}

	public DataFilter getFilter() {
		return filter;
	}

	/**
	 * Protected so that RuleCollection in this package can attach its own filter. The collection's
	 * add, set and addAll reject rules whose filter is another instance.
	 */
	protected void setFilter(DataFilter filter) {
		this.filter = filter;
	}

}
