/*
 * Reads an ATTRIBUTE_TEXT from TV_SYSTEM_ATTRIBUTE. execute splits one '$'-separated string
 * parameter into attribute type, date1 and optional date2. It uses a point-in-time query when
 * date2 is absent and a range query otherwise, binding the dates as text for TO_DATE with the
 * 'YYYY-MM-DD"T"HH24:MI:SS' mask. The first row of the FROM_DATE-descending result is returned,
 * and no row, missing parameters or any failure give an empty string.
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

public class GetSystemAttributeText extends SqlQueryFunction {

	private static final Logger log = Logger.getLogger(GetCurrentUserId.class);
	
	
	// Static fields
	private static final String getSystemAttTextQueryFormat_DatePeriod = "SELECT ATTRIBUTE_TEXT " +
			"FROM TV_SYSTEM_ATTRIBUTE " +
			"WHERE ATTRIBUTE_TYPE = ? AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') - 1) < TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
				  "AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) >= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
			"ORDER BY FROM_DATE DESC";
	
	/**
	 * Bound with date1 twice, this matches rows where FROM_DATE <= date1. A null FROM_DATE becomes
	 * date1 - 1, so such a row always matches.
	 */
	private static final String getSystemAttTextQueryFormat_Daytime = "SELECT ATTRIBUTE_TEXT " +
			"FROM TV_SYSTEM_ATTRIBUTE " +
			"WHERE ATTRIBUTE_TYPE = ? AND NVL(FROM_DATE, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') - 1) <= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
			"ORDER BY FROM_DATE DESC";
 
	public void init(final ExternalFunctionContext ctx) throws CalculationException {
	    // No init.
	}
	  
	  @Override
	  public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
		  
		log.debug("Start executing function GetSystemAttributeText");
		
		// Get the input parameters
		  String parameters = null;
		  try {
			  parameters = ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
		  } catch (Exception e) {
			  // Not a string variable
		  }
		  
		  // "TYPE$<date1>" leaves date2 null and selects the point-in-time query. "TYPE" alone
		  // leaves date1 null, so no query runs.
		  String[] parametersList = parameters == null ? new String[] {} : parameters.split("\\$");
		
		  // Parse parameters
		  String attributeType = parametersList.length > 0 ? parametersList[0] : null;
		  String date1 = parametersList.length > 1 ? parametersList[1] : null;
		  String date2 = parametersList.length > 2 ? parametersList[2] : null;
		 
		  log.debug("Param attributeType: " + attributeType);
		  log.debug("Param date1" + date1);
		  log.debug("Param date2" + date2);
		  
	      StringValue result = null;
	      
	      // Try to retrieve corresponding attribute text in TV table
	      if (attributeType != null && date1 != null) {
			    PreparedStatement pstmt = null;
			    ResultSet rs = null;
			    String sql = null;
			    
			    if (date2 == null){
			    	sql = getSystemAttTextQueryFormat_Daytime;
			    }
			    else{
			    	sql = getSystemAttTextQueryFormat_DatePeriod;
			    }
			    
			    log.debug("Executing SQL: " + sql);
			    
			    try {
			      Connection con = connect();
			      pstmt = con.prepareStatement(sql);
			      if (date2 == null){
			    	  pstmt.setString(1, attributeType);
			    	  pstmt.setString(2, date1);
			    	  pstmt.setString(3, date1);
			      }
			      else{
			    	  // Placeholders 2 and 3 take date2 and placeholders 4 and 5 take date1, so a
			    	  // row matches when date1 <= FROM_DATE < date2. A null FROM_DATE becomes
			    	  // date2 - 1 and date1 + 1, which passes both tests. A row whose FROM_DATE
			    	  // equals date2 is left out.
			    	  pstmt.setString(1, attributeType);
			    	  pstmt.setString(2, date2);
			    	  pstmt.setString(3, date2);
			    	  pstmt.setString(4, date1);
			    	  pstmt.setString(5, date1);
			      }
	
			      rs = pstmt.executeQuery();
	
			      // Only the first row is read. Oracle sorts nulls first in descending order, so a
			      // row with null FROM_DATE comes ahead of dated ones.
			      if (rs.next()) {
			        result =  new StringValue(rs.getString(1), null);
			        log.debug("Got system attribute text: " + result.getUnderlyingValue());
			      }
			    } catch (Exception e) {
			    	// Errors are logged and swallowed, so the method still returns the
			    	// empty-string fallback.
			    	log.fatal("Failed to get system attribute text, error: " + e.toString());
			    } finally {
			      ConnectionFactory.cleanUp(pstmt, rs);
			      disconnect();
			    }
	      }
	      
	      // If no matching attribute text found => Use empty string
	      if (result == null) {
	    	  log.debug("No system attribute text found, use empty string instead.");
	    	  result = new StringValue("", null);
	      }
			
	      return result;
	  }	

}
