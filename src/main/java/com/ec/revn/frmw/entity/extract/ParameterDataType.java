/*
 * Parameter data types whose codes belong to the DATA_FILTER_PARAM_DT code type. Each is paired
 * with a SimpleDataType.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.frmw.entity.SimpleDataType;

@ECCodeReference(codeType = "DATA_FILTER_PARAM_DT")
public enum ParameterDataType implements IHaveCode {
	/**
	 * Constant names such as String and Date are fields, not types, so the String type of the code
	 * field still means java.lang.String.
	 */
	String("STRING", SimpleDataType.String),
	Number("NUMBER", SimpleDataType.Number),
	Date("DATE", SimpleDataType.Date),
	Boolean("BOOLEAN", SimpleDataType.Boolean);

	String code;
	SimpleDataType simpleDataType;

	ParameterDataType(String code, SimpleDataType simpleDataType) {
		this.simpleDataType = simpleDataType;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	;

	public SimpleDataType getSimpleDataType() {
		return this.simpleDataType;
	}

}
