/*
 * Extracts the text after the last '|' of a scalar string parameter and returns it only when
 * DateHelper.toDate can parse it. Otherwise it returns an empty string. The formatted value is
 * discarded, so formatting acts purely as validation and the segment is returned unchanged.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GetDimensionDate implements ExternalFunction {
	
    // Static fields
    private static final String Day = "DAY";
    private static final String DayPattern = "yyyy-MM-dd'T'00:00:00";
    
    @Override
    public void init(ExternalFunctionContext ctx) throws CalculationException {
        // No init.
    }

    @Override
    public CalculationValue execute(CalculationValue paramlist) throws CalculationException {

        // Get variable
        String variable = ((StringValue) paramlist.toScalarValue()).getUnderlyingValue();

        // Get date part
        String FoundValue = variable.substring(variable.lastIndexOf('|') + 1);

        // Check if well formatted date
        try {
            // Try formatting - return empty if it fails
            new SimpleDateFormat(DayPattern).format(DateHelper.toDate(FoundValue));
        } catch (ParseException e) {
            // Only ParseException is caught. Any other exception from DateHelper.toDate or the
            // cast above propagates to the caller.
            FoundValue = "";
        }

        // Return string
        return new StringValue(FoundValue, "");
    }
}
