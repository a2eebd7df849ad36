/*
 * Lists the eight operators a source mapping may apply, each with a fixed code string and the type
 * annotated with the CM_SRC_OPERATOR code type; SourceMapping.buildCondition switches on them and
 * quotes the EQUALS and LIKE codes in its error messages.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "CM_SRC_OPERATOR")
public enum SourceMappingOperator implements IHaveCode
{
    Equals("EQUALS"),
    In("IN"),
    IsNotNull("IS_NOT_NULL"),
    IsNull("IS_NULL"),
    Like("LIKE"),
    NotEquals("NOT_EQUALS"),
    NotIn("NOT_IN"),
    NotLike("NOT_LIKE")
    ;

    private String code;

    SourceMappingOperator(String code)
	{
		this.code = code;
	}

	@Override
	public String getCode()
	{
		return code;
	}

} // end of SourceMappingOperator enum
