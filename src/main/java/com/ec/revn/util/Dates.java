/*
 * Static date helpers: a shared ISO-style pattern and formatter, sentinel Max and Min dates,
 * midnight date builders and a month-start truncation, plus parsing and java.sql.Date conversion.
 * Calendars use the default time zone unless a TimeZone is passed in.
 */
package com.ec.revn.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Dates {
	private Dates() {}
	
	public static String IsoFormatLongString = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * SimpleDateFormat keeps mutable state, which is why the two ISO methods below synchronize on
	 * this instance; any other use of this public field needs the same lock.
	 */
	public static DateFormat IsoFormatLong = new SimpleDateFormat(IsoFormatLongString);
	
	/**
	 * Both are built at class load through getDate, so they are midnight in the default time zone
	 * in effect at that time.
	 */
	public static Date Max = getDate(9999, Month.December, 31);
	public static Date Min = getDate(1, Month.January, 1);
	
	public static long getFirstOfMonthMillis(Date date) { return getFirstOfMonthMillis(date.getTime()); }
	/**
	 * Keeps the year and month and zeroes everything below them: an instant on the 17th at 14:30
	 * becomes the 1st at 00:00:00.000 in the default zone.
	 */
	public static long getFirstOfMonthMillis(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	public static Date getDate(int year, Month month, int day)
	{
		Calendar defaultCalendar = Calendar.getInstance();
		defaultCalendar.set(year, month.getMonthConstant(), day, 0, 0, 0);
		defaultCalendar.set(Calendar.MILLISECOND, 0);
		// Calendar.set(...) leaves the millisecond at the current time taken by getInstance, so it
		// has to be cleared separately; hour zero was already set by the six-argument call.
		defaultCalendar.set(Calendar.HOUR_OF_DAY, 0);
		return new Date(defaultCalendar.getTimeInMillis());
	}
	
	public static Date getDate(int year, int month, int day)
	{
		return getDate(year, Month.fromInt(month), day);
	}
	
	public static Date getDate(int year, Month month, int day, TimeZone timeZone)
	{
		Calendar defaultCalendar = Calendar.getInstance(timeZone);
		defaultCalendar.set(year, month.getMonthConstant(), day, 0, 0, 0);
		defaultCalendar.set(Calendar.MILLISECOND, 0);
		defaultCalendar.set(Calendar.HOUR_OF_DAY, 0);
		return new Date(defaultCalendar.getTimeInMillis());
	}

	public static String getIsoLongString(Date date) { 
		synchronized (IsoFormatLong) {
			return IsoFormatLong.format(date); 
		}
	}
	
	public static Date parseIsoLongString(String date) throws ParseException { 
		synchronized (IsoFormatLong) {
			return IsoFormatLong.parse(date); 
		}
	}
	
	/**
	 * A new formatter on each call needs no locking. DateFormat.parse reads from the start of the
	 * text and may ignore trailing characters.
	 */
	public static Date parse(String date, String format) throws ParseException { 
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.parse(date); 
	}
	
	/**
	 * A null date gives null.
	 */
	public static java.sql.Date toSqlDate(Date date) {
		if(date!=null)
			return new java.sql.Date(date.getTime());	
		return null;
	}
}
