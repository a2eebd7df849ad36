/*
 * Returns the part of a '|'-delimited string parameter before its last '|', so "A|B|C" gives "A|B"
 * as a new StringValue.
 */
package com.ec.revn.calc.extfn;

import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

public class GetDim1 implements ExternalFunction {
	
	public void init(final ExternalFunctionContext ctx) throws CalculationException {
	    // No init.
	}

    @Override
    public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
        String variable =  ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
        // Without any '|', lastIndexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. A leading lone '|' gives an empty string.
        String Dim1 =  variable.substring(0, variable.lastIndexOf('|'));
      
        return new StringValue(Dim1, null);
    }




}
