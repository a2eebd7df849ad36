/*
 * Kinds of rule values, each with a code. Parameter, ParameterlessFunction and FixedValue are tied
 * to both the DATA_FILTER_RULE_VAL_CAT and DATA_FIL_RULE_VAL_CAT_W_LIST code types; ECCodeList and
 * ObjectList are tied only to the second. The annotations sit on the constants, not on the type.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.ECCodeReferences;
import com.ec.revn.frmw.entity.IHaveCode;

public enum ValueCategory implements IHaveCode {
	/**
	 * ECCodeReferences holds both annotations so that one constant can belong to two code types.
	 */
	@ECCodeReferences({
	@ECCodeReference(codeType = "DATA_FILTER_RULE_VAL_CAT"),
	@ECCodeReference(codeType = "DATA_FIL_RULE_VAL_CAT_W_LIST")
	})
	Parameter("PARAMETER"),

	@ECCodeReferences({
	@ECCodeReference(codeType = "DATA_FILTER_RULE_VAL_CAT"),
	@ECCodeReference(codeType = "DATA_FIL_RULE_VAL_CAT_W_LIST")
	})
	ParameterlessFunction("PARAMETERLESS_FUNCTION"),

	@ECCodeReferences({
	@ECCodeReference(codeType = "DATA_FILTER_RULE_VAL_CAT"),
	@ECCodeReference(codeType = "DATA_FIL_RULE_VAL_CAT_W_LIST")
	})
	FixedValue("FIXED_VALUE"),

	@ECCodeReference(codeType = "DATA_FIL_RULE_VAL_CAT_W_LIST")
	ECCodeList("EC_CODE_LIST"),

	@ECCodeReference(codeType = "DATA_FIL_RULE_VAL_CAT_W_LIST")
	ObjectList("OBJECT_LIST");

	String code;

	ValueCategory(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
