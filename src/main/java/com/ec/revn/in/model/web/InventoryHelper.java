/*
 * Answers two lookups about an inventory object at a given time, each through its own pooled
 * connection and a parameterised query. The daytime argument must be text in the to_date mask
 * 'YYYY-MM-DD"T"hh24:mi:ss', a date, a literal T, then the time. Database errors never reach the
 * caller; they are logged at debug level and mapped to the same fallback as "no data".
 */
package com.ec.revn.in.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class InventoryHelper {
	 
	private static final Logger LOG = Logger.getLogger(InventoryHelper.class);
	
	/**
	 * Counts the inv_dist_valuation rows for the object at exactly this daytime and returns "TRUE"
	 * only for two or more, so a count of 0 or 1 gives "FALSE", as does an SQL error.
	 */
	public static String isMultiField (String object_id, String daytime) throws NamingException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try {
			conn = ConnectionFactory.getConnection();
			
			String query = " select count(*) from inv_dist_valuation "
	          +" where object_id = ?"
	          +" and daytime = to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss')";
	
			LOG.debug("Running query: "+query);
			
	      	stmt = conn.prepareStatement(query);
	      	stmt.setString(1, object_id);
	      	stmt.setString(2, daytime);
	      	rset = stmt.executeQuery();
	      	
			if (rset.next()) {
				int records = rset.getInt(1);
				if (records <= 1) {
					return "FALSE";
				} else {
					return "TRUE";
				}
				
			} else { return "FALSE"; }
			
		} catch (SQLException e) {
			LOG.debug(e.toString());
			return "FALSE";
		} finally {
			// Runs on every return path, including the early returns inside try and the catch, so
			// the connection is always handed back.
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
	}
	
	/**
	 * Reads physical_stock_ind from the latest inventory_version at or before daytime; object_id
	 * is bound twice because both the outer query and the max() subquery filter on it.
	 */
	public static String usePhysicalStock (String object_id, String daytime) throws NamingException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try {
			conn = ConnectionFactory.getConnection();
			
			String query = 
			 " select physical_stock_ind from inventory_version"
			+" where object_id = ?"
			+" and daytime = (select max (iv.daytime) from inventory_version iv where iv.object_id = ?"
			+" and iv.daytime <= to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss'))";
	
			LOG.debug("Running query: "+query);
			
	      	stmt = conn.prepareStatement(query);
	      	stmt.setString(1, object_id);
	      	stmt.setString(2, object_id);
	      	stmt.setString(3, daytime);
	      	rset = stmt.executeQuery();
	      	
			if (rset.next()) {
				// The column value is returned as stored, so a NULL column yields null rather than
				// "N".
				return rset.getString(1);
			} else { return "N"; }
			
		} catch (SQLException e) {
			LOG.debug(e.toString());
			return "N";
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
	}
}
