/*
 * Looks up a value in TV_SYSTEM_ATTRIBUTE for a calculation. It takes one string parameter that
 * packs an attribute type and one or two date-times joined by '$'. The execute method parses that
 * string, picks a point-in-time or a date-range query, binds the parts and returns the first row's
 * value. It falls back to the string "0" when the input is incomplete, no row matches or the query
 * fails, and it disconnects after every query.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class GetSystemAttributeValue extends SqlQueryFunction {

	private static final Logger log = Logger
			.getLogger(GetCurrentUserId.class);

	/**
	 * The bindings put date2 into the first two markers and date1 into the last two, so a row
	 * matches when date1 <= FROM_DATE < date2. A null FROM_DATE turns the test into date2 - 1 <
	 * date2 and date1 + 1 >= date1, so undated rows always match.
	 */
	private static final String getSystemAttValueQueryFormat_DatePeriod = "SELECT ATTRIBUTE_VALUE FROM TV_SYSTEM_ATTRIBUTE WHERE ATTRIBUTE_TYPE = ? AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') - 1) < TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) >= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ORDER BY FROM_DATE DESC";

	/**
	 * Rows dated on or before date1 match, and so do undated rows; only the first row in
	 * descending FROM_DATE order is read.
	 */
	private static final String getSystemAttValueQueryFormat_Daytime = "SELECT ATTRIBUTE_VALUE FROM TV_SYSTEM_ATTRIBUTE WHERE ATTRIBUTE_TYPE = ? AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') - 1) <= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ORDER BY FROM_DATE DESC";
	
	

	public void init(ExternalFunctionContext ctx) throws CalculationException {
		
	}

	public CalculationValue execute(CalculationValue paramlist) throws CalculationException {
		log.debug("Start executing function GetSystemAttributeValue");

		String parameters = null;
		try {
			// Any failure here, such as a value that is not a string, leaves parameters null and
			// ends in "0".
			parameters = ((StringValue) paramlist.toScalarValue()).getUnderlyingValue();
		} catch (Exception e) {
			// ignore.
		}
		// Java's split drops trailing empty parts, so "TYPE$D1$" gives two parts and selects the
		// point-in-time query.
		String[] parametersList = parameters == null ? new String[0] : parameters.split("\\$");

		String attributeType = parametersList.length > 0 ? parametersList[0] : null;
		String date1 = parametersList.length > 1 ? parametersList[1] : null;
		String date2 = parametersList.length > 2 ? parametersList[2] : null;

		log.debug("Param attributeType: " + attributeType);
		log.debug("Param date1" + date1);
		log.debug("Param date2" + date2);

		StringValue result = null;
		if (attributeType != null && date1 != null) {
			String sql = null;
			if (date2 == null) {
				sql = getSystemAttValueQueryFormat_Daytime;
			} else {
				sql = getSystemAttValueQueryFormat_DatePeriod;
			}

			PreparedStatement pstmt = null;
			ResultSet rs = null;

			log.debug("Executing SQL: " + sql);

			try {
				Connection con = connect();
				pstmt = con.prepareStatement(sql);
				if (date2 == null) {
					pstmt.setString(1, attributeType);
					pstmt.setString(2, date1);
					pstmt.setString(3, date1);
				} else {
					pstmt.setString(1, attributeType);
					pstmt.setString(2, date2);
					pstmt.setString(3, date2);
					pstmt.setString(4, date1);
					pstmt.setString(5, date1);
				}

				rs = pstmt.executeQuery();

				if (rs.next()) {
					result = new StringValue(rs.getString(1), null);
					log.debug("Got system attribute value: " + result.getUnderlyingValue());
				}
			} catch (Exception e) {
				log.fatal("Failed to get system attribute value, error: " + e.toString());
			} finally {
				ConnectionFactory.cleanUp(pstmt, rs);
				disconnect();
			}
		}
		if (result == null) {
			log.debug("No system attribute value found, use 0 instead.");
			result = new StringValue("0", null);
		}
		return result;
	}
}
