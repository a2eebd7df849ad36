/*
 * Looks up the latest split key date for an object across the split_key and split_key_setup tables
 * and formats it as an ISO date at midnight, optionally capped at a given daytime. Database and
 * lookup errors are logged and swallowed, so callers get an empty string both when there is no
 * data and when a lookup fails. getDaytime is a separate fallback chooser between two daytime
 * strings.
 */
package com.ec.revn.cd.model.util;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SplitKeyHelper {

	private static final Logger LOG = Logger
			.getLogger(SplitKeyHelper.class);
	
	/**
	 * SimpleDateFormat is not thread-safe, so each use of this shared instance is wrapped in a
	 * synchronized block; the pattern writes T00:00:00 literally, dropping any time of day.
	 */
	private static SimpleDateFormat isoFormatShort = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
	/**
	 * Extract max daytime from split_key and split_key_setup based on object_id
	 * @param object_id
	 * @return
	 */
	public static String getMaxDaytime(String object_id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		Date result=null;
		try {
			conn = ConnectionFactory.getConnection();
			// UNION merges start dates from both tables before MAX picks the latest; MAX over no
			// rows yields SQL NULL, which getDate returns as null.
			stmt = conn.prepareStatement(
					"SELECT MAX(daytime)" +
					"                      FROM (" +
					"                                      SELECT start_date daytime FROM split_key WHERE object_id = ?" +
					"     UNION              " +
					"     SELECT sks.daytime daytime FROM split_key_setup sks WHERE sks.object_id = ?" +
					"   )");
			stmt.setString(1, object_id);
			stmt.setString(2, object_id);
			rset = stmt.executeQuery();
			while (rset.next())
				result = rset.getDate(1);
			LOG.debug("Date is "+result);
			
		} catch (NamingException ex) {
			LOG.warn(null, ex);
		} catch (java.sql.SQLException ex) {
			LOG.warn(null, ex);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
		synchronized (isoFormatShort) {
			return result == null ? "" : isoFormatShort.format(result);
		}

	}
	
	/**
	 * Extract max daytime from split_key and split_key_setup based on object_id and daytime
	 * @param object_id
	 * @param daytime
	 * @return
	 */
	public static String getMaxDaytime(String object_id, String daytime) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		Date result=null;
		try {
			conn = ConnectionFactory.getConnection();
			// The daytime argument must match the YYYY-MM-DD"T"HH24:MI:SS mask and is bound twice,
			// so both tables are limited to dates on or before it.
			stmt = conn.prepareStatement(
					"SELECT MAX(daytime)" +
					"                      FROM (" +
					"                                      SELECT start_date daytime FROM split_key WHERE object_id = ?" +
					"         AND start_date <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') " +
					"     UNION              " +
					"     SELECT sks.daytime daytime FROM split_key_setup sks WHERE sks.object_id = ?" +
					"         AND daytime <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') " +
					"   )");
			stmt.setString(1, object_id);
			stmt.setString(2, daytime);
			stmt.setString(3, object_id);
			stmt.setString(4, daytime);
			rset = stmt.executeQuery();
			while (rset.next())
				result = rset.getDate(1);
			LOG.debug("Date is "+result);
			
		} catch (NamingException ex) {
			LOG.warn(null, ex);
		} catch (java.sql.SQLException ex) {
			LOG.warn(null, ex);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
		synchronized (isoFormatShort) {
			return result == null ? "" : isoFormatShort.format(result);
		}

	}
	/**
	 * Returns the first daytime string unless it is null, empty
	 * or "null", in which case the second one is returned.
	 * @param daytime_1 The preferred daytime
	 * @param daytime_2 The fallback daytime
	 * @return The chosen daytime.
	 */
	public static String getDaytime(String daytime_1, String daytime_2) {		
		String result = daytime_1;	
		
		// The literal text "null" also counts as missing; daytime_2 is returned unchecked and may
		// itself be null or empty.
		if((daytime_1==null) || "".equals(daytime_1) || "null".equals(daytime_1)){
			result = daytime_2;
		}
		
		return result;
		
	}
	
	
}
