/*
 * Runs a post-update of forecast net quantities through one stored procedure call. The forecast
 * id, daytime and object id for the call come from the user event's XML. The framework calls init
 * first, which stores the event and resolves the user id from its principal. execute then reads
 * the ids from /data/object rows, or otherwise from /request, binds them and reports the outcome
 * in a UserEventResponse. The ids live in instance fields, so each execute overwrites what a
 * previous call left in them.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PostFcstUpdateBusinessAction implements BusinessAction {

	private Logger log = Logger.getLogger(PostFcstUpdateBusinessAction.class);
	
	protected UserEvent ue = null;
	
	/**
	 * Filled by init from the event's principal and bound as the third procedure argument.
	 */
	String userId = "";
	String forecastId = "";
	String dayTime = "";
	String streamItemId = "";
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		Document document = ue.getDocument();
		CallableStatement cstmtUpdate = null;
		
		// If the rows' FORECAST_ID datavalues are "" and "F1", the loop ends on the second row,
		// and the DAYTIME and OBJECT_ID of that row are the ones used.
		List list = document.selectNodes("/data/object");
        Iterator iter = list.iterator();
        
        // Every row read must carry FORECAST_ID, DAYTIME and OBJECT_ID properties, read from their
        // datavalue attribute. The loop stops at the first row with a forecast id.
        while (iter.hasNext()){
        	Element object = (Element)iter.next();
        	Element forecastNode = (Element)object.selectSingleNode("property[@name=\"FORECAST_ID\"]");
        	forecastId = forecastNode.attributeValue("datavalue");
        	dayTime = ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
        	Element streamItemNode = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
        	streamItemId = streamItemNode.attributeValue("datavalue");
        	
        	if(forecastId != null && !"".equals(forecastId)) {
        		break;
        	}
        }
        // This fallback applies only when no row gave a non-empty forecast id, and it reads
        // element text instead of a datavalue attribute; if /request is absent, the values from
        // the last row read are kept.
        if(forecastId == null || "".equals(forecastId)) {
        	Element object = (Element)document.selectSingleNode("/request");
        	if (object != null) {
            	Element forecastNode = (Element)object.selectSingleNode("FORECAST_ID");
            	forecastId = forecastNode.getStringValue();
            	dayTime = ((Element)object.selectSingleNode("DAYTIME")).getStringValue();
            	Element streamItemNode = (Element)object.selectSingleNode("OBJECT_ID");
            	streamItemId = streamItemNode.getStringValue();                	
        	}
    	}
        
        log.debug("Running for Daytime: " + dayTime + " and ForecastId: " + forecastId + " Stream Item : " + streamItemId);
        try  {            
            // The second and fifth procedure arguments are SQL NULL literals, so only four
            // placeholders are bound: forecast id, daytime, user id and stream item, in that
            // order.
            cstmtUpdate = conn.prepareCall("{call EcDp_Revn_Forecast.postUpdNetQty(?, NULL, ?, ?, NULL, ?)}");                
            cstmtUpdate.setString(1, forecastId);
            cstmtUpdate.setString(2, dayTime);
            cstmtUpdate.setString(3, userId);
            // An empty object id is sent as SQL NULL instead of an empty string.
            if("".equals(streamItemId)){
            	cstmtUpdate.setNull(4, Types.VARCHAR);
            }
            else {
            	cstmtUpdate.setString(4, streamItemId);
            }
            log.debug("Statement: " + "{call EcDp_Revn_Forecast.postUpdNetQty(?, NULL, ?, ?, NULL, ?)}");
            log.debug("forecastId: " + forecastId);
            log.debug("dayTime: " + dayTime);
            log.debug("userId: " + userId);
            log.debug("streamItemId: " + streamItemId);
            cstmtUpdate.execute();                
            response.setStatusCode(0);    
		}
        catch (SQLException e) {
			// Status 2 with the driver message after ERR-00001 marks failure, and the finally
			// block still releases the statement.
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
	        } finally {
	          ConnectionFactory.cleanUp(cstmtUpdate,null);
	        } 
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Must run before execute, which reads its document from this event.
		ue = userEvent;
		userId = ECSessionContext.getUserId(ue.getUserPrincipal());
		
	}

}
