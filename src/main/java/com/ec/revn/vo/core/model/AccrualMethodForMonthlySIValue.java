/*
 * Lists the accrual methods for monthly stream item values, each tied to the code stored under the
 * ACCRUAL_METHOD_MTH code type. parse turns a stored code back into its constant through
 * Codes.parse.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "ACCRUAL_METHOD_MTH")
public enum AccrualMethodForMonthlySIValue implements IHaveCode
{
    PreviousMonth("PREV_MTH"),
    DailySum("SUM_DAY"),
    ManualEntry("MANUAL_ENTRY");

    private String code;

    private AccrualMethodForMonthlySIValue(String code)
    {
        this.code = code;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    public static AccrualMethodForMonthlySIValue parse(String code)
    {
        return Codes.parse(AccrualMethodForMonthlySIValue.class, code);
    }
}
