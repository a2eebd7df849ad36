/*
 * Strips the last '|'-delimited segment from a scalar string parameter and returns the rest, so
 * "X|Y|Z" gives "X|Y".
 */
package com.ec.revn.calc.extfn;

import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

public class GetDimension implements ExternalFunction {
	
	  public void init(final ExternalFunctionContext ctx) throws CalculationException {
		    // No init.
		  }

	@Override
	public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
		String variable =  ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
		  
		// Input with no '|' gives lastIndexOf -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		return new StringValue(variable.substring(0, variable.lastIndexOf('|')), null);
	}

}
