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

public class GetCalculationVersion extends SqlQueryFunction {

	private static final Logger log = Logger.getLogger(GetCalculationVersion.class);
	
	
	// Static fields
	private static final String VersionQueryFormat = "SELECT to_char(NVL(max(TO_NUMBER(VERSION_NO)),0) + 1) "
			+ "FROM DV_REVN_RR_CALC_RPT_VERSION " +
			"WHERE OBJECT_ID = ? AND CONTRACT_ID = ? AND DAYTIME = TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
 
	public void init(final ExternalFunctionContext ctx) throws CalculationException {
	    // No init.
	}
	  
	  @Override
	  public CalculationValue execute(final CalculationValue paramlist) throws CalculationException {
		  
		log.debug("Start executing function GetNextVersion");
		
		// Get the input version reference variable
		  String parameters = null;
		  try {
			  parameters = ((StringValue)paramlist.toScalarValue()).getUnderlyingValue();
		  } catch (Exception e) {
			  // Not a string variable
		  }
		  
		  // Input is "contractId$calculationId$daytime". The '$' is escaped because split takes a
		  // regex. Trailing empty fields are dropped, so "a$b$" leaves daytime null, while an
		  // empty middle field stays "" and passes the null check.
		  String[] parametersList = parameters == null ? new String[] {} : parameters.split("\\$");
		
		  // Parse parameters
		  String contractId = parametersList.length > 0 ? parametersList[0] : null;
		  String calculationId = parametersList.length > 1 ? parametersList[1] : null;
		  String daytime = parametersList.length > 2 ? parametersList[2] : null;
		 
		  log.debug("Param contractId: " + contractId);
		  log.debug("Param calculationId" + calculationId);
		  log.debug("Param daytime" + daytime);
		  
	      StringValue result = null;
	      
	      // Try to retrieve corresponding version in DV table
	      if (contractId != null && calculationId != null && daytime != null) {
			    PreparedStatement pstmt = null;
			    ResultSet rs = null;
			    
			    log.debug("Executing SQL: " + VersionQueryFormat);
			    
			    try {
			      Connection con = connect();
			      pstmt = con.prepareStatement(VersionQueryFormat);
			      // calculationId binds to OBJECT_ID and contractId to CONTRACT_ID, in that order.
			      pstmt.setString(1, calculationId);
			      pstmt.setString(2, contractId);
			      pstmt.setString(3, daytime);
	
			      rs = pstmt.executeQuery();
	
			      if (rs.next()) {
			        result =  new StringValue(rs.getString(1), null);
			        log.debug("Got version : " + result.getUnderlyingValue());
			      }
			    } catch (Exception e) {
			    	// Any failure, including a daytime that does not match the pattern or a
			    	// non-numeric version, is only logged, and the fallback "1" below then
			    	// applies.
			    	log.fatal("Failed to get version, error: " + e.toString()  + " query: " + VersionQueryFormat); 
			    } finally {
			      ConnectionFactory.cleanUp(pstmt, rs);
			      disconnect();
			    }
	      }
	      
	      // If no matching version found => Use version = 1
	      if (result == null) {
	    	  log.debug("No calculation specific version ID found, use current system user ID instead: 1 " );
	    	  result = new StringValue("1", null);
	      }			
			
	      return result;
	  }	

}
