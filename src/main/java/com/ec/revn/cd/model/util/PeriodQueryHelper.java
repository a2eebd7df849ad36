package com.ec.revn.cd.model.util;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PeriodQueryHelper {

	private static final Logger LOG = Logger
			.getLogger(PeriodQueryHelper.class);
	
	private static SimpleDateFormat isoFormatShort = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");

	/**
	 * getCurrOpenPeriod - Get the current open period. Makes call to DB procedure
	 * (ecdp_fin_period.GetCurrOpenPeriod(sysdate)).
	 * @return java.lang.String
	 */
	public static String getCurrOpenPeriod() throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Date result=null;
		try {
			conn = ConnectionFactory.getConnection();
			ps = conn
					.prepareStatement("select ecdp_fin_period.GetCurrOpenPeriod(sysdate) from dual");
			rs = ps.executeQuery();
			if (rs.next())
				result = rs.getDate(1);
			LOG.debug("Date is "+result);
			
		} catch (NamingException ex) {
			throw new SQLException(ex);
		} catch (java.sql.SQLException ex) {
			throw ex;
		} finally {
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		synchronized (isoFormatShort) {
			return isoFormatShort.format(result);
		}
	}

	/**
	 * getCurrentOpenPeriod - Get the current open period for the given country, company and booking area.
	 * Makes call to DB procedure (ecdp_fin_period.GetCurrentOpenPeriod).
	 * @param String countryId, String companyId, String bookingAreaCode
	 * @return java.lang.String
	 */
	public static String getCurrentOpenPeriod(String countryId, String companyId, String bookingAreaCode) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Date result=null;
		try {
			conn = ConnectionFactory.getConnection();
			ps = conn
					.prepareStatement("select ecdp_fin_period.GetCurrentOpenPeriod(?, ?, ?) from dual");
			ps.setString(1, countryId);
			ps.setString(2, companyId);
			ps.setString(3, bookingAreaCode);
			rs = ps.executeQuery();
			if (rs.next())
				result = rs.getDate(1);
			LOG.debug("Date is "+result);
			
		} catch (NamingException ex) {
			throw new SQLException(ex);
		} catch (java.sql.SQLException ex) {
			throw ex;
		} finally {
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		synchronized (isoFormatShort) {
			return isoFormatShort.format(result);
		}
	}
	
	
	/**
	 * getNextPeriod - Get first of the month following the current open period
	 * @return java.lang.String
	 */
	public static String getNextPeriod() throws SQLException, ParseException {
		String result = null;
		result = DateHelper.getFirstOfNextMonth(getCurrOpenPeriod());
		LOG.debug("Date is "+result);
		return result;
	}

	/**
	 * getFirstOfMonth(String isoDate, String month) Returns the first day of the given month
	 * in the year of the ISO 8601 encoded date.
	 */
	public static String getFirstOfMonth(String isoDate, String month) throws ParseException {
		Calendar cal = DateHelper.toCalendar(isoDate);
		String year = ""+cal.get(Calendar.YEAR);
		return DateHelper.getFirstOfMonth(year, month);
	}
}
