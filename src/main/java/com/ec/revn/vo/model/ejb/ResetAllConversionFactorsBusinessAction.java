/*
 * Recalculates stream item conversion factors for one object and date through a stored procedure.
 * It then runs the cascade process for the current user's pending Sync jobs on the same
 * connection. init must supply the event first. execute(Connection) passes the event document to
 * execute(Document, Connection), stores the returned document back on the event, and turns any
 * exception into status 2 with an ERR-00001 text.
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
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class ResetAllConversionFactorsBusinessAction implements BusinessAction { 

	String status_text="";

	private static final Logger LOG = Logger.getLogger(ResetAllConversionFactorsBusinessAction.class);
	
	/**
	 *  User event object
	 */
	protected UserEvent ue = null;
	
	
	public Object execute(Document document, Connection conn) throws Exception {	
		String sql = "{call EcDp_Stream_Item.UpdateListStrmConversionFactor(?, ?, ?, ?)}";
		// TYPE, OBJECT_ID and DAYTIME must all be present under /request, and their text is read
		// as is.
		String type=document.selectSingleNode("/request/TYPE").getStringValue();
		String object_id=document.selectSingleNode("/request/OBJECT_ID").getStringValue();	
		String daytime=document.selectSingleNode("/request/DAYTIME").getStringValue();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Type: "+type);
			LOG.debug("Object_id: "+object_id);
			LOG.debug("Daytime: "+daytime);
		}
		
		CallableStatement cstmt = null;
		Statement stmt = null;
		ResultSet rset = null;
		
		try{	
			String userId = ECSessionContext.getUserId(ue.getUserPrincipal());

			cstmt = conn.prepareCall(sql);
			cstmt.setString(1,object_id);
			// The DAYTIME text is turned into a SQL date by DateHelper before binding, and the
			// type and user id follow as the third and fourth arguments.
			cstmt.setDate(2, DateHelper.toDate(daytime));
			cstmt.setString(3, type);
			cstmt.setString(4, userId);
			cstmt.execute();
			// The cascade runs only after the procedure call returns without error, and it reads
			// pending jobs for the same user id.
			CascadeProcess cascadeProcess = new CascadeProcess(conn);
			cascadeProcess.process(CascadeProcessLogger.create(conn), new PendingJobReader(userId, conn, PendingJobType.Sync));
		}
		finally{
			ConnectionFactory.cleanUp(cstmt,null);	
			ConnectionFactory.cleanUp(stmt,rset);			
		}				
		// The document comes back unchanged, and the wrapper stores it back on the event.
		return document;
	}
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {	
			ue.setDocument((Document) execute(ue.getDocument(), conn));
			response.setStatusCode(0);    	    		
	       	response.setText(this.status_text);

		} catch (Exception e) {
			// Only a fixed warning is logged, and the exception message reaches the caller in the
			// response text.
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
		}
		return response;
	}
		
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}
}
