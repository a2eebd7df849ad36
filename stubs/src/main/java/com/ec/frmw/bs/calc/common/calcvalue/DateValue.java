// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * A date value: an ISO date text (yyyy-MM-dd'T'HH:mm:ss). The second argument of create is its
 * resolution (DAY, MTH, YR, SUB_DAY), which the stand-in does not keep.
 */
public class DateValue extends CalculationValue
{
    private final String isoDate;

    private DateValue(String isoDate)
    {
        this.isoDate = isoDate;
    }

    public static DateValue create(String isoDate, String resolution)
    {
        return new DateValue(isoDate);
    }

    public String getUnderlyingValue()
    {
        return isoDate;
    }

    @Override
    public String toString()
    {
        return isoDate;
    }
}
