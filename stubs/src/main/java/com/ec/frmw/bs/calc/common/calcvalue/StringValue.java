// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * A text value. The second constructor argument is the value's unit (callers pass null or "").
 */
public class StringValue extends CalculationValue
{
    private final String value;
    private final String unit;

    public StringValue(String value, String unit)
    {
        this.value = value;
        this.unit = unit;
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
