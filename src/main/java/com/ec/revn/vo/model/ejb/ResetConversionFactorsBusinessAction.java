/*
 * Reads TYPE, OBJECT_ID, DAYTIME and an optional FORECAST_ID from a request document, calls a
 * stored procedure that updates the stream item's conversion factor for that day, and then runs a
 * cascade job for the same object, period and forecast. The framework calls init first to store
 * the user event, then execute(Connection), which passes the event's document to execute(Document,
 * Connection) and turns the outcome into a response with status 0 or 2.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Resets the conversion factors of a stream item for the selected daytime and cascades the change.
 * 
 */

public class ResetConversionFactorsBusinessAction implements BusinessAction {

	String status_text = "";
	
	private static final Logger LOG = Logger
			.getLogger(ResetConversionFactorsBusinessAction.class);
	protected UserEvent ue = null;

	public Object execute(Document document, Connection conn)
			throws Exception {
		String sql = "{call EcDp_Stream_Item.UpdateSTIMConversionFactor(?, ?, ?, ?, ?)}";  
		String type = document.selectSingleNode("/request/TYPE")
				.getStringValue();
		String object_id = document.selectSingleNode("/request/OBJECT_ID")
				.getStringValue();
		String daytimeStr = document.selectSingleNode("/request/DAYTIME")				
		.getStringValue();
		// FORECAST_ID is optional; when the node is absent or its text is empty, parameter 5 is
		// bound as SQL NULL, while the same empty string is still handed to the cascade job.
		String forecast_id = "";
		if(document.selectSingleNode("/request/FORECAST_ID") != null ){
			forecast_id = document.selectSingleNode("/request/FORECAST_ID")
			.getStringValue();
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Type: " + type);
			LOG.debug("Object_id: " + object_id);
			LOG.debug("Daytime: " + daytimeStr);
		}
		CallableStatement cstmt = null;
		Statement stmt = conn.createStatement();
		try {
			// The user id comes from the principal of the event stored by init, so init must run
			// before execute.
			String userId = ECSessionContext
					.getUserId(ue.getUserPrincipal());
			Date daytime = DateHelper.toDate(daytimeStr);
			cstmt = conn.prepareCall(sql);
			cstmt.setString(1, object_id);
			cstmt.setDate(2,daytime);
			cstmt.setString(3, type);
			cstmt.setString(4, userId);
			if("".equals(forecast_id)){
				cstmt.setNull(5, Types.VARCHAR);	
			}else{
				cstmt.setString(5, forecast_id);
			}		
			
			cstmt.execute();
			
			// cascade the changed conversion factors for this object and daytime
			CascadeProcess process = new CascadeProcess(conn);
			// TYPE is parsed as the cascade period type here, after it was already passed to the
			// procedure as parameter 3.
			Daytime cascadeDaytime = new Daytime(daytime,
					PeriodType.parse(type));
			process.process(new CascadeJob(cascadeDaytime, userId, forecast_id,object_id));
		} finally {
			ConnectionFactory.cleanUp(cstmt, null);
			ConnectionFactory.cleanUp(stmt, null);
		}		
		return document;		
	}
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {
			ue.setDocument((Document) execute(ue.getDocument(), conn));
			response.setStatusCode(0);
			response.setText(status_text);
		} catch (Exception e) {
			LOG.warn("Failed update ");
			// Any exception, including one thrown by the cascade after the procedure ran, yields
			// status 2 with the message prefixed by ERR-00001.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}
	// Setter
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
	}
}
