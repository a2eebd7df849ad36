/*
 * Comparison operators for data filter rules. The annotation ties each getCode value to the
 * DATA_FILTER_RULE_OPERATOR code type.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "DATA_FILTER_RULE_OPERATOR")
public enum Operator implements IHaveCode {
	Equals("EQUALS"),
	NotEquals("NOT_EQUALS"),
	GreaterThan("GREATER_THAN"),
	LessThan("LESS_THAN"),
	GreaterThanOrEuqalsTo("GREATER_THAN_EQUALS"),
	LessThanOrEqualsTo("LESS_THAN_EQUALS"),
	IsNull("IS_NULL"),
	IsNotNull("IS_NOT_NULL"),
	In("IN"),
	NotIn("NOT_IN"),
	Like("LIKE"),
	NotLike("NOT_LIKE");

	/**
	 * The code, not the constant name, is the value that IHaveCode exposes.
	 */
	String code;

	Operator(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
