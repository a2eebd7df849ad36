/*
 * Builds an optional SQL WHERE fragment that limits field_id to objects set up in a given field
 * group on or before a given daytime. When no group is supplied, it returns an always-true
 * condition instead.
 */
package com.ec.revn.fc.model.util;

/*
 * Description: Forecast utility class
 * 
 */
public class ForecastQueryHelper {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(ForecastQueryHelper.class);

	public static String buildOptionalFieldGroupArg(String strToTest, String strDaytime) {
		LOG.debug("buildOptionalFieldGroupArg: - strToTest: " + strToTest);
		// Returning 1=1 lets callers AND the result into a query without checking for it first.
		if (strToTest == null || strToTest.length() == 0) {
			LOG.debug("buildOptionalFieldGroupArg - Null or empty string, returning '1=1'.");
			return "1=1";
		} else {
			LOG.debug("Builds field group part of where clause.");
			// strDaytime must match the pattern YYYY-MM-DD, a literal T, then HH24:MI:SS, or
			// to_date fails when the query runs.
			return " field_id IN (SELECT fgsx.object_id "
					            + "              FROM field_group_setup fgsx "
					            + "              WHERE fgsx.field_group_id = '" + escapeSqlLiteral(strToTest) + "'"
					            + "              AND fgsx.daytime <= to_date('"+ escapeSqlLiteral(strDaytime) + "','YYYY-MM-DD\"T\"HH24:MI:SS'))";
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// For example, O'Neil becomes O''Neil; a null value is returned as null and concatenates
		// as the text "null".
		return value == null ? null : value.replace("'", "''");
	}
}
