/*
 * Looks up a report-specific user id and falls back to the session user. execute splits one
 * '$'-separated string parameter into contract id, report code and daytime, then queries
 * DV_CONTRACT_ATTRIBUTE on the connection from connect(). The finally block releases that
 * connection with ConnectionFactory.cleanUp and disconnect(). A missing parameter, an empty result
 * or a query failure all end in ECSessionContext.getUserId().
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class GetCurrentUserId extends SqlQueryFunction {

	private static final Logger log = Logger.getLogger(GetCurrentUserId.class);
	
	
	// Static fields
	private static final String UserIdQueryFormat = "SELECT ATTRIBUTE_STRING " +
			"FROM DV_CONTRACT_ATTRIBUTE " +
			"WHERE ATTRIBUTE_NAME = ? AND OBJECT_ID = ? AND DAYTIME <= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
			"ORDER BY DAYTIME DESC";
 
	public void init(final ExternalFunctionContext ctx) throws CalculationException {
	    // No init.
	}
	  
	  @Override
	  public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
		  
		log.debug("Start executing function GetCurrentUserId");
		
		// Get the input user reference variable
		  String parameters = null;
		  try {
			  // A non-string parameter throws here and leaves parameters null, which later gives
			  // an empty list and the session-user fallback.
			  parameters = ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
		  } catch (Exception e) {
			  // Not a string variable
		  }
		  
		  // "C1$INV$<daytime>" gives three parts. "C1$INV" gives two, so daytime stays null and no
		  // query runs.
		  String[] parametersList = parameters == null ? new String[] {} : parameters.split("\\$");
		
		  // Parse parameters
		  String contractId = parametersList.length > 0 ? parametersList[0] : null;
		  String reportCode = parametersList.length > 1 ? parametersList[1] : null;
		  String daytime = parametersList.length > 2 ? parametersList[2] : null;
		 
		  log.debug("Param contractId: " + contractId);
		  log.debug("Param reportCode" + reportCode);
		  log.debug("Param daytime" + daytime);
		  
	      StringValue result = null;
	      
	      // Try to retrieve corresponding userId in DV table
	      if (contractId != null && reportCode != null && daytime != null) {
			    PreparedStatement pstmt = null;
			    ResultSet rs = null;
			    
			    log.debug("Executing SQL: " + UserIdQueryFormat);
			    
			    try {
			      Connection con = connect();
			      pstmt = con.prepareStatement(UserIdQueryFormat);
			      // The attribute name is the report code with a USER_ prefix, so report code INV
			      // looks up USER_INV. Daytime must fit the 'YYYY-MM-DD"T"HH24:MI:SS' mask of
			      // TO_DATE.
			      pstmt.setString(1, "USER_" + reportCode);
			      pstmt.setString(2, contractId);
			      pstmt.setString(3, daytime);
	
			      rs = pstmt.executeQuery();
	
			      // Rows are ordered by DAYTIME descending, so only the latest attribute at or
			      // before daytime is read.
			      if (rs.next()) {
			        result =  new StringValue(rs.getString(1), null);
			        log.debug("Got user ID: " + result.getUnderlyingValue());
			      }
			    } catch (Exception e) {
			    	// Errors are logged and swallowed, so result stays null and the caller still
			    	// gets the session user id.
			    	log.fatal("Failed to get user id, error: " + e.toString()); 
			    } finally {
			      ConnectionFactory.cleanUp(pstmt, rs);
			      disconnect();
			    }
	      }
	      
	      // If no matching user found => Use current user id
	      if (result == null) {
	    	  log.debug("No report specific user ID found, use current system user ID instead: " + ECSessionContext.getUserId());
	    	  result = new StringValue(ECSessionContext.getUserId(), null);
	      }			
			
	      return result;
	  }	

}
