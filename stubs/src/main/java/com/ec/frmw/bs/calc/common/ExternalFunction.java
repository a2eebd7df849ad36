// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * A function the calculation engine creates by name: init once, then execute with the argument
 * value (a scalar, or a set of values).
 */
public interface ExternalFunction
{
    void init(ExternalFunctionContext ctx) throws CalculationException;

    CalculationValue execute(CalculationValue params) throws CalculationException;
}
