/*
 * Looks up one column of a forecast-related object in the database and returns it as text, or
 * null. Each of the three static methods checks returnColumn with isValidColumnName, builds a
 * SELECT that names that column and binds all other values as parameters, and runs it on a
 * connection from ConnectionFactory. The value from the last row read is kept. SQLException and
 * NamingException are printed and swallowed, and ConnectionFactory.cleanUp receives the
 * connection, statement and result set in finally on every path, even when some are still null.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ValidateFcstNavValues {
	
	private static final Logger LOG = Logger
			.getLogger(ValidateFcstNavValues.class);
	
	// The selected column is concatenated into the SQL, so only plain identifiers are accepted
	private static boolean isValidColumnName(final String name) {
		// A name must start with a letter or underscore and go on with letters, digits, _, $ or #:
		// "OBJECT_CODE" passes, while "p.code" or "code, name" fails on the dot, comma or space.
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_$#]*");
	}
	
	/**
	 * Returns null when returnColumn is refused, no row matches, the column value is null, or a
	 * SQLException or NamingException occurs. Errors are printed, never thrown. The date must fit
	 * YYYY-MM-DD"T"HH24:MI:SS.
	 */
	public static String getValidatedFcstFuncAreaCode (final String key,
			 												final String date,
			 												final String func_area_code,
			 												final String returnColumn) {
		LOG.debug("Validating key: " + key + ", func_area_code: " + func_area_code + ", returnColumn: " + returnColumn);
		
		if (!isValidColumnName(returnColumn)) {
			return null;
		}
		
		String sql = null;
		PreparedStatement pstm = null;
		ResultSet rsd = null;
		Connection conn = null;
		String retValue = null;
		
		try {
			// A row matches when its key and area code match and it is in force at date: on or
			// after object_start_date and before object_end_date. A null end date becomes date
			// plus one day, so the upper test always holds.
			sql = new StringBuilder()
				.append(" SELECT ")
				.append(returnColumn)
				.append(" FROM ov_forecast ")
				.append(" WHERE object_id = ? ")
				.append(" AND functional_area_code = ? ")
				.append(" AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= object_start_date ")
				.append(" AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < NVL(object_end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) ")
				.toString();
			
			conn = ConnectionFactory.getConnection();
			pstm = conn.prepareStatement(sql);
			
			pstm.setString(1, key);
			pstm.setString(2, func_area_code);
			pstm.setString(3, date);
			pstm.setString(4, date);
			pstm.setString(5, date);
			
			rsd = pstm.executeQuery();
			
			// Each row overwrites retValue, so with several matches the last one read wins, in an
			// order the query does not fix.
			while (rsd.next()) {
				LOG.debug("Found matching Functional Area Code: " + func_area_code + " on the default Forecast case.");
				retValue = rsd.getString(returnColumn);
				
			}
			// Also logged when a row matched but its column value was null, since only retValue is
			// tested.
			if (retValue == null) {
				LOG.debug("Functional Area Code " + func_area_code + " was NOT found on default Forecast case.");
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (NamingException e) {
			e.printStackTrace();
		}
		finally {
			ConnectionFactory.cleanUp(conn, pstm, rsd);
		}
		
		return retValue;
	}
	
	/**
	 * Returns the column for product key only when fcst_product_setup links that product to
	 * forecast fcst_id under prod_coll_type; refusal, no match, a null value or an error give
	 * null, as in the method above.
	 */
	public static String getValidatedFcstProdCollType (final String  fcst_id,
													   final String  key,
													   final String  prod_coll_type,
													   final String  returnColumn) {
		LOG.debug("Validating fcst_id: " + fcst_id + ", key: " + key + ", prod_coll_type: " + prod_coll_type + ", returnColumn: " + returnColumn);
		
		if (!isValidColumnName(returnColumn)) {
			return null;
		}
		
		String sql = null;
		PreparedStatement pstm = null;
		ResultSet rsd = null;
		Connection conn = null;
		String retValue = null;
		
		try {
			sql = new StringBuilder()
				.append(" SELECT ")
				.append(returnColumn)
				.append(" FROM ov_product p ")
				.append("\tWHERE p.object_id IN ( ")
				.append("      SELECT fps.product_id ")
				.append("      FROM fcst_product_setup fps ")
				.append("      WHERE fps.object_id = ? ")
				.append("      AND fps.product_collection_type = ?) ")
				.append(" AND p.object_id = ? ")
				.toString();
			
			conn = ConnectionFactory.getConnection();
			pstm = conn.prepareStatement(sql);
			
			// Bind order follows the placeholders: forecast and collection type for the subquery
			// first, then the product key.
			pstm.setString(1, fcst_id);
			pstm.setString(2, prod_coll_type);
			pstm.setString(3, key);
			
			rsd = pstm.executeQuery();
			
			while (rsd.next()) {
				LOG.debug("Default Product " + key + " was found on the current Forecast case (" + fcst_id + ")");
				retValue = rsd.getString(returnColumn);
				
			}
			if (retValue == null) {
				LOG.debug("Default Product " + key + " was NOT found on the current Forecast case (" + fcst_id + ")");
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (NamingException e) {
			e.printStackTrace();
		}
		finally {
			ConnectionFactory.cleanUp(conn, pstm, rsd);
		}
		
		return retValue;
	}
	
	/**
	 * Returns the column for field group key when, at daytime, both the group row and the object
	 * are in force. Its field_group_type must equal what ec_forecast_version.field_group_type
	 * gives for fcst_id at that time. field_group_setup must link it, from a setup date no later
	 * than the group row's daytime, to a field that fcst_member lists for fcst_id.
	 */
	public static String getValidatedFcstFieldGroup (final String  fcst_id,
													   final String  key,
													   final String  daytime,
													   final String  returnColumn) {
		LOG.debug("Validating fcst_id: " + fcst_id + ", key: " + key + ", returnColumn: " + returnColumn);
		
		if (!isValidColumnName(returnColumn)) {
			return null;
		}
		
		String sql = null;
		PreparedStatement pstm = null;
		ResultSet rsd = null;
		Connection conn = null;
		String retValue = null;
		
		try {
			sql = new StringBuilder()
				.append(" SELECT ")
				.append(returnColumn)
				.append(" FROM OV_FIELD_GROUP ")
				.append(" WHERE to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= daytime ")
				.append(" AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) ")
				.append(" AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= object_start_date ")
				.append(" AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(object_end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) ")
				.append(" AND field_group_type = (ec_forecast_version.field_group_type(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=')) ")
				.append(" AND object_id IN ")
				.append(" \t(SELECT fgs.field_group_id ")
				.append(" \t FROM field_group_setup fgs ")
				.append("      WHERE fgs.object_id IN ")
				.append("          (SELECT fm.field_id ")
				.append("           FROM fcst_member fm ")
				.append(" \t\t  WHERE fm.object_id = ?) ")
				.append("      AND fgs.daytime <= ov_field_group.daytime) ")
				.append(" AND object_id = ? ")
				.toString();
			
			conn = ConnectionFactory.getConnection();
			pstm = conn.prepareStatement(sql);
			
			// Parameters 1 to 6 fill the two validity windows, 7 and 8 feed
			// ec_forecast_version.field_group_type, 9 is the fcst_member object and 10 the group
			// key; adding a placeholder shifts every number after it.
			pstm.setString(1, daytime);
			pstm.setString(2, daytime);
			pstm.setString(3, daytime);
			pstm.setString(4, daytime);
			pstm.setString(5, daytime);
			pstm.setString(6, daytime);
			pstm.setString(7, fcst_id);
			pstm.setString(8, daytime);
			pstm.setString(9, fcst_id);
			pstm.setString(10, key);
			
			rsd = pstm.executeQuery();
			
			while (rsd.next()) {
				LOG.debug("Default Field Group " + key + " was found on the current Forecast case (" + fcst_id + ")");
				retValue = rsd.getString(returnColumn);
				
			}
			if (retValue == null) {
				LOG.debug("Default Field Group " + key + " was NOT found on the current Forecast case (" + fcst_id + ")");
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (NamingException e) {
			e.printStackTrace();
		}
		finally {
			ConnectionFactory.cleanUp(conn, pstm, rsd);
		}
		
		return retValue;
	}
}
