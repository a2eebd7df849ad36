// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * A date value: an ISO date text (yyyy-MM-dd'T'HH:mm:ss) with its resolution (DAY, MTH, YR,
 * SUB_DAY).
 */
public class DateValue extends CalculationValue
{
    private final String isoDate;
    private final String resolution;

    private DateValue(String isoDate, String resolution)
    {
        this.isoDate = isoDate;
        this.resolution = resolution;
    }

    public static DateValue create(String isoDate, String resolution)
    {
        return new DateValue(isoDate, resolution);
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
