/*
 * Reformats a date into a caller-chosen pattern for the calculation engine. execute reads a set
 * whose first element is a DateValue and whose second is a StringValue holding a SimpleDateFormat
 * pattern. It turns the date text into a Date with DateHelper.toDate, formats it, and returns the
 * text as a StringValue.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FormatDate implements ExternalFunction {

  public void init(final ExternalFunctionContext ctx) throws CalculationException {
    // No init.
  }

  public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
    // Retrieve the parameters
    String date = ((DateValue) paramlist.toSetValue().getValue(0)).getUnderlyingValue();
    String format = ((StringValue) paramlist.toSetValue().getValue(1)).getUnderlyingValue();

    // A ParseException from DateHelper.toDate becomes a DataAccessException. A malformed pattern
    // makes SimpleDateFormat throw IllegalArgumentException, which is not caught here.
    try {
      // Convert to other format
      String formattedDate = new SimpleDateFormat(format).format(DateHelper.toDate(date));
      return new StringValue(formattedDate, null);
    } catch (ParseException e) {
      throw new DataAccessException("Could not parse input date - it must be an ISO date string", e);
    }
  }

}
