// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.calcvalue;

import java.util.Arrays;
import java.util.List;

/**
 * A value of the calculation engine: a scalar (StringValue, DateValue) or a set of values.
 */
public abstract class CalculationValue
{
    /**
     * A scalar is its own scalar value; a set of one value gives that value.
     */
    public CalculationValue toScalarValue()
    {
        return this;
    }

    /**
     * A set is its own set value; a scalar gives a set holding only itself.
     */
    public SetValue toSetValue()
    {
        return new SetValue(this);
    }

    /**
     * An ordered set of values, e.g. the argument list of a function with several arguments.
     */
    public static class SetValue extends CalculationValue
    {
        private final List<CalculationValue> values;

        public SetValue(CalculationValue... values)
        {
            this.values = Arrays.asList(values);
        }

        public CalculationValue getValue(int index)
        {
            return values.get(index);
        }

        @Override
        public CalculationValue toScalarValue()
        {
            if (values.size() != 1)
            {
                throw new IllegalStateException("A set of " + values.size() + " values is not a scalar value");
            }
            return values.get(0);
        }

        @Override
        public SetValue toSetValue()
        {
            return this;
        }
    }
}
