/*
 * Takes one scalar StringValue parameter and returns, as a new StringValue, the text after its
 * last '|'. It keeps no state and needs no initialisation.
 */
package com.ec.revn.calc.extfn;

import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

public class GetDim2 implements ExternalFunction {
    
    public void init(final ExternalFunctionContext ctx) throws CalculationException {
        // No init.
    }

    @Override
    public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
        // Returns everything after the last '|', so "A|B|C" gives "C". Input without '|' gives
        // the whole string.
        String variable =  ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
        // The +1 skips the '|' itself, so a trailing '|' yields an empty string, while -1 + 1 = 0
        // keeps the whole input.
        String Dim2 =  variable.substring(variable.lastIndexOf('|') + 1);
      
        return new StringValue(Dim2, null);
    }

}
