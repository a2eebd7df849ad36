/*
 * Static helpers that substitute a fallback for null or empty text and join two to ten strings.
 * The concatString methods use plain Java concatenation, so a null part becomes the text "null".
 * The nonEmptyConcatString methods return an empty string when any part is null or empty.
 */
package com.ec.revn.vo.util.text;

import org.apache.log4j.Logger;

public class StringHelper {
	private static final Logger LOG = Logger.getLogger(StringHelper.class.getName());

	/**
	 * Returns sNotNullString when sTeststring is null or empty, and sTeststring otherwise. For
	 * example, ("", "n/a") gives "n/a", while (" ", "n/a") keeps the single space.
	 */
	public static String stringNotNull(String sTeststring, String sNotNullString) {
		String sResult;

		if (sTeststring == null || "".equals(sTeststring)) {
			sResult = sNotNullString;
		} else {
			sResult = sTeststring;
		}

		return sResult;
	}

	public static String concatString2(String s1, String s2) {
		return s1 + s2;
	}

	public static String concatString3(String s1, String s2, String s3) {
		return s1 + s2 + s3;
	}

	public static String concatString4(String s1, String s2, String s3, String s4) {
		return s1 + s2 + s3 + s4;
	}

	public static String concatString5(String s1, String s2, String s3, String s4, String s5) {
		return s1 + s2 + s3 + s4 + s5;
	}

	public static String concatString6(String s1, String s2, String s3, String s4, String s5, String s6) {
		return s1 + s2 + s3 + s4 + s5 + s6;
	}

	public static String concatString7(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
		return s1 + s2 + s3 + s4 + s5 + s6 + s7;
	}

	public static String concatString8(String s1, String s2, String s3, String s4, String s5, String s6,
			String s7,
			String s8) {
		return s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8;
	}

	public static String concatString9(String s1, String s2, String s3, String s4, String s5, String s6,
			String s7,
			String s8, String s9) {
		return s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9;
	}

	public static String concatString10(String s1, String s2, String s3, String s4, String s5, String s6,
			String s7,
			String s8, String s9, String s10) {
		return s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10;
	}

	/**
	 * The parts are logged, separated by "|", before the checks run. For example, ("ab", "")
	 * returns "" and ("ab", "c") returns "abc".
	 */
	public static String nonEmptyConcatString2(String s1, String s2) {
		LOG.debug("Concatinating: " + s1 + "|" + s2);
		if (s1 == null || s2 == null) {
			return "";
		} else {
			if (s1.equals("") || s2.equals("")) {
				return "";
			} else {
				return s1 + s2;
			}
		}
	}

	/**
	 * The same rule applies with three parts: a single null or empty part, such as ("a", null,
	 * "c"), makes the whole result "".
	 */
	public static String nonEmptyConcatString3(String s1, String s2, String s3) {
		LOG.debug("Concatinating: " + s1 + "|" + s2 + "|" + s3);
		if (s1 == null || s2 == null || s3 == null) {
			return "";
		} else {
			if (s1.equals("") || s2.equals("") || s3.equals("")) {
				return "";
			} else {
				return s1 + s2 + s3;
			}
		}
	}

}
