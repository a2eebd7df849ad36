/*
 * Lists the accrual methods for daily stream item values, each tied to the code stored under the
 * ACCRUAL_METHOD_DAY code type. parse turns a stored code back into its constant through
 * Codes.parse.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "ACCRUAL_METHOD_DAY")
public enum AccrualMethodForDailySIValue implements IHaveCode
{
    AverageActual("AVG_ACTUAL"),
    LastActual("LAST_ACTUAL"),
    ManualEntry("MANUAL_ENTRY");

    private String code;

    private AccrualMethodForDailySIValue(String code)
    {
        this.code = code;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    public static AccrualMethodForDailySIValue parse(String code)
    {
        return Codes.parse(AccrualMethodForDailySIValue.class, code);
    }
}
