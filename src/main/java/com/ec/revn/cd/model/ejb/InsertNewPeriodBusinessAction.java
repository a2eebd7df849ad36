/*
 * Inserts one month period into system_mth_status from the START_DATE property of the event
 * document, truncated to the start of its month. init stores the event that execute later reads.
 * Status begins at 2 and becomes 0 only after the insert has run.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class InsertNewPeriodBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger.getLogger(InsertNewPeriodBusinessAction.class);
	
	private UserEvent ue;

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		// Preset to failure so both catch paths return status 2 without setting it again.
		response.setStatusCode(2);
		
		try {				  		
	  	Document document = ue.getDocument();
	  	
	  	// Takes the first START_DATE property found under any data/object node.
	  	Element startEl = (Element)document.selectSingleNode( "data/object/property[@name=\"START_DATE\"]" );
	  	String date = startEl.attributeValue("datavalue" );
	  	
	  	// trunc(?, 'MM') maps every date in a month to the same first-of-month daytime, so a
	  	// second insert for that month fails.
	  	String sql = "INSERT INTO system_mth_status (daytime) values (trunc(?, 'MM'))";
	  	PreparedStatement pstmt = conn.prepareStatement(sql);
	  	try {
			pstmt.setDate(1, DateHelper.toDate(date));
			
			 if (LOG.isDebugEnabled()) {
			  	LOG.debug("Executing insert:" + sql);
			  	LOG.debug("   start_date:" + date);
			 }
			
			pstmt.execute();
	  	} finally {
			pstmt.close();
	  	}
	  	
			response.setStatusCode(0);
	  } catch (SQLException e) {
			// Every SQLException, whatever its cause, is reported with this duplicate-month text.
			response.setText("There is already a period for the supplied month");
			e.printStackTrace();
		} catch (ParseException e) {
			// A malformed START_DATE leaves status 2 with no response text.
			e.printStackTrace();
		}
		
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		
		 if (LOG.isDebugEnabled()) {
	      try {
		       LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
	      } catch (IOException e) {
		        throw new UnableToMakeBusinessAction("Error parsing document.");
	      }
		} 
	}
}
