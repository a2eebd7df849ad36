// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * A text value. The second constructor argument is the value's unit (callers pass null or ""),
 * which the stand-in does not keep.
 */
public class StringValue extends CalculationValue
{
    private final String value;

    public StringValue(String value, String unit)
    {
        this.value = value;
    }

    public String getUnderlyingValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
