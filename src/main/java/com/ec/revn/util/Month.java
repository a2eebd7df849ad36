package com.ec.revn.util;

import java.util.Calendar;

/**
 * Months of the year, each tied to its java.util.Calendar month constant.
 */
public enum Month {
	January(Calendar.JANUARY),
	February(Calendar.FEBRUARY),
	March(Calendar.MARCH),
	April(Calendar.APRIL),
	May(Calendar.MAY),
	June(Calendar.JUNE),
	July(Calendar.JULY),
	August(Calendar.AUGUST),
	September(Calendar.SEPTEMBER),
	October(Calendar.OCTOBER),
	November(Calendar.NOVEMBER),
	December(Calendar.DECEMBER);

	private int monthConstant;

	private Month(int monthConstant) {
		this.monthConstant = monthConstant;
	}

	/**
	 * The Calendar month constant: 0 for January to 11 for December.
	 */
	public int getMonthConstant() {
		return monthConstant;
	}

	/**
	 * Takes the month number as people count it, 1 for January to 12 for December.
	 */
	public static Month fromInt(int month) {
		if (month < 1 || month > 12)
			throw new IllegalArgumentException(String.format("Month %d is out of the range 1 to 12.", month));
		return values()[month - 1];
	}
}
