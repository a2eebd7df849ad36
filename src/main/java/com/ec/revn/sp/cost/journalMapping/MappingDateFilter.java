/*
 * Date filter choices, each carrying the code string that getCode returns; the ECCodeReference
 * annotation links the enum to the DATE_FILTER_TYPE code type.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

/**
 * Enum: MappingDateFilter
 * Package: com.ec.revn.sp.cost.journalMapping
 * 
 */ 
@ECCodeReference(codeType = "DATE_FILTER_TYPE")
public enum MappingDateFilter implements IHaveCode {

	NOFILTERING("ALL_MTH"),
	CURRENTMONTH("CURRENT_MTH"),
	ALLEXCEPTCURRENTMONTH("ALL_EXCEPT_CURR_MTH"),    
	CURRENTANDFUTUREMONTHS("CURR_FUTU_MTHS"),
	CURRENTANDPREVIOUSMONTHS("CURR_PREV_MTHS"),
	PREVIOUSMONTHS("PREV_MTHS"),
	FUTUREMONTHS("FUTU_MTHS"),
	NEXTMONTH("NEXT_MTH"),
	LASTMONTH("LAST_MTH");

	/**
	 * Set once per constant by the constructor and never changed afterwards.
	 */
	private String code;

	private MappingDateFilter(String code)
	{
		this.code = code;
	}
	
	@Override
	public String getCode()
	{
		return code;
	}
}
