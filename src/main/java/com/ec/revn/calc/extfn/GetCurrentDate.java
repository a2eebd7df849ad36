package com.ec.revn.calc.extfn;

import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * External function to retrieve the current date with format according to parameter (Day/Month/Year/SubDay or any date format as in SimpleDateFormat).
 * Implements ExternalFunction
 *
 */
public class GetCurrentDate implements ExternalFunction {
  
  // Static fields
  private static final String Day = "DAY";
  /**
   * Digits and colons are not pattern letters, so they are copied literally. DAY truncates to
   * midnight, MTH to the first of the month and YR to the first of January, all in the JVM default
   * time zone.
   */
  private static final String DayPattern = "yyyy-MM-dd'T'00:00:00";
  private static final String Month = "MTH";
  private static final String MonthPattern = "yyyy-MM-01'T'00:00:00";
  private static final String Year = "YR";
  private static final String YearPattern = "yyyy-01-01'T'00:00:00";
  private static final String SubDay = "SUB_DAY";
  /**
   * SSS prints milliseconds padded to three digits, after a dot. So 5 s and 42 ms give ":05.042".
   */
  private static final String SubDayPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  public void init(final ExternalFunctionContext ctx) throws CalculationException {
    // No init.
  }

  /**
   * Gets the current date and returns it according to the input parameter.
   */
  @Override
  public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
    // Get the input parameters
    String format = ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();

    String isoDate = "";

    // Return with correct format according to format option
    if (Day.equals(format)) {
      isoDate = new SimpleDateFormat(DayPattern).format(new Date());
      return DateValue.create(isoDate, Day);
    } else if (Month.equals(format)) {
      isoDate = new SimpleDateFormat(MonthPattern).format(new Date());
      return DateValue.create(isoDate, Month);
    } else if (Year.equals(format)) {
      isoDate = new SimpleDateFormat(YearPattern).format(new Date());
      return DateValue.create(isoDate, Year);
    } else if (SubDay.equals(format)) {
      isoDate = new SimpleDateFormat(SubDayPattern).format(new Date());
      return DateValue.create(isoDate, SubDay);
    } else {
      // Return formatted String
      String formattedDate = new SimpleDateFormat(format).format(new Date());
      // Any other option is used as a SimpleDateFormat pattern and returned as a string. An
      // invalid or null pattern throws from the SimpleDateFormat constructor.
      return new StringValue(formattedDate, null);
    }
  }
}
