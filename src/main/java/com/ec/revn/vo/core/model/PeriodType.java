/*
 * Lists the period granularities with their stored codes. parse maps a code back to its constant
 * through Codes.parse. Period.next steps both month types by one calendar month.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.IHaveCode;

public enum PeriodType implements IHaveCode
{
    Day("DAY"),
    Month("MTH"),
    ForecastMonth("FCST_MTH");

    private String code;

    private PeriodType(String code)
    {
        this.code = code;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    public static PeriodType parse(String code)
    {
        return Codes.parse(PeriodType.class, code);
    }
}
