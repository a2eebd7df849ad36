// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.date;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * EC's text dates ("ISO dates"): yyyy-MM-dd'T'HH:mm:ss in local time, e.g. 2020-01-31T00:00:00.
 */
public class DateHelper
{
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private DateHelper()
    {
    }

    private static SimpleDateFormat isoFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT);
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date and time of the text (text after the seconds is ignored), null for null
     */
    public static java.sql.Date toDate(String isoDate) throws ParseException
    {
        if (isoDate == null)
        {
            return null;
        }
        return new java.sql.Date(isoFormat().parse(isoDate).getTime());
    }

    public static String toIsoDate(Date date)
    {
        return date == null ? null : isoFormat().format(new Date(date.getTime()));
    }

    public static Calendar toCalendar(String isoDate) throws ParseException
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(isoFormat().parse(isoDate));
        return cal;
    }

    public static boolean validateIso(String isoDate)
    {
        if (isoDate == null)
        {
            return false;
        }
        ParsePosition pos = new ParsePosition(0);
        Date date = isoFormat().parse(isoDate, pos);
        return date != null && pos.getIndex() == isoDate.length();
    }

    public static String getNow()
    {
        return toIsoDate(new Date());
    }

    public static String getToday()
    {
        return toIsoDate(midnight(Calendar.getInstance()).getTime());
    }

    public static String getTomorrow()
    {
        Calendar cal = midnight(Calendar.getInstance());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return toIsoDate(cal.getTime());
    }

    /**
     * @return the given day plus one day, same time of day
     */
    public static String getTomorrow(String isoDate) throws ParseException, IOException
    {
        Calendar cal = toCalendar(isoDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return toIsoDate(cal.getTime());
    }

    public static String getFirstOfMonth(String isoDate) throws ParseException
    {
        Calendar cal = midnight(toCalendar(isoDate));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return toIsoDate(cal.getTime());
    }

    /**
     * @param year  the year as decimal text
     * @param month the month number as decimal text, 1 to 12
     */
    public static String getFirstOfMonth(String year, String month)
    {
        Calendar cal = midnight(Calendar.getInstance());
        cal.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, 1);
        return toIsoDate(cal.getTime());
    }

    public static String getFirstOfNextMonth(String isoDate) throws ParseException
    {
        Calendar cal = midnight(toCalendar(isoDate));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        return toIsoDate(cal.getTime());
    }

    /**
     * @return 31 December of the year of the date
     */
    public static String getLastOfYear(String isoDate) throws ParseException
    {
        Calendar cal = midnight(toCalendar(isoDate));
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return toIsoDate(cal.getTime());
    }

    private static Calendar midnight(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
