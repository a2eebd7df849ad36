/*
 * Generates daily or monthly accruals for one object through a stored function chosen by the
 * request's TYPE, keeps the function's returned text as the response message, and then processes
 * the pending synchronous cascade jobs for the current user. init stores the user event;
 * execute(Connection) runs execute(Document, Connection) on that event's document and reports
 * status 0 with the returned text, or status 2 with the exception message. The returned text
 * travels between the two execute methods through the status_text field.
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
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Runs the daily or monthly accrual generation and then processes the pending cascade jobs.
 */

public class RunAccrualBusinessAction implements BusinessAction {
	
	/**
	 * Both functions use the same parameter layout: 1 is the returned text, 2 the object id, 3 the
	 * date, 4 the screen kind and 5 the user id.
	 */
	String sqlDay = "{? = call EcDp_Stream_Item.GenDayAccrual(?, ?, ?, ?)}";
	String sqlMth = "{? = call EcDp_Stream_Item.GenMthAccrual(?, ?, ?, ?)}";	
	String status_text = ""; 

	private static final Logger LOG = Logger
			.getLogger(RunAccrualBusinessAction.class);
	protected UserEvent ue = null;

	public Object execute(Document document, Connection conn)
			throws Exception {
		CallableStatement cstmt = null;	
		String type = document.selectSingleNode("/request/TYPE")
				.getStringValue();
		String objectId = document.selectSingleNode("/request/OBJECT_ID")
				.getStringValue();
		String daytime = document.selectSingleNode("/request/DAYTIME")
				.getStringValue();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Type: " + type);
			LOG.debug("Object_id: " + objectId);
			LOG.debug("Daytime: " + daytime);
		}
		try {
			String userId = ECSessionContext
					.getUserId(ue.getUserPrincipal());
							
			// TYPE must be one of these eight values; its prefix picks the day or month function
			// and the remainder, such as LIST_INPUT, is bound as parameter 4. Monthly types first
			// move DAYTIME to day 1 of its month.
			if(type.equals("DAILY_LIST_OVERVIEW")){	cstmt = conn.prepareCall(sqlDay); cstmt.setString(4,"LIST_OVERVIEW");}
			else if(type.equals("DAILY_LIST_INPUT")){cstmt = conn.prepareCall(sqlDay); cstmt.setString(4,"LIST_INPUT");}
			else if(type.equals("DAILY_STREAM_OVERVIEW")){cstmt = conn.prepareCall(sqlDay); cstmt.setString(4,"STREAM_OVERVIEW");}
			else if(type.equals("DAILY_STREAM_INPUT")){cstmt = conn.prepareCall(sqlDay); cstmt.setString(4,"STREAM_INPUT");}
			else if(type.equals("MONTHLY_LIST_OVERVIEW")){daytime = trunc(daytime);cstmt = conn.prepareCall(sqlMth); cstmt.setString(4,"LIST_OVERVIEW");}
			else if(type.equals("MONTHLY_LIST_INPUT")){daytime = trunc(daytime);cstmt = conn.prepareCall(sqlMth);cstmt.setString(4,"LIST_INPUT");}
			else if(type.equals("MONTHLY_STREAM_OVERVIEW")){daytime = trunc(daytime);cstmt = conn.prepareCall(sqlMth); cstmt.setString(4,"STREAM_OVERVIEW");}			
			else if(type.equals("MONTHLY_STREAM_INPUT")){daytime = trunc(daytime);cstmt = conn.prepareCall(sqlMth); cstmt.setString(4,"STREAM_INPUT");}			
					
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, objectId);
			cstmt.setDate(3, DateHelper.toDate(daytime));
			cstmt.setString(5, userId);

			cstmt.execute();
			// The function's result becomes the message shown to the user on success.
			status_text = cstmt.getString(1);		
		
		
			
			// lastly we collect all pending jobs and complete them
			CascadeProcess process = new CascadeProcess(conn);
			// Pending Sync jobs are read from the database for this user rather than built from
			// the request, and are processed on the same connection with a logger created from it.
			process.process(CascadeProcessLogger
					.create(conn), new PendingJobReader(userId, conn,
					PendingJobType.Sync));
		} finally {
			ConnectionFactory.cleanUp(cstmt, null);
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
			LOG.warn("Failed accrual update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}
	// Setter
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
	}
	/**
	 * Replaces the day of month with 1 and keeps the time, using the pattern yyyy-MM-dd'T'HH:mm:ss
	 * for both parsing and formatting; for example a timestamp on day 17 at 08:00:00 comes back as
	 * day 1 of the same month at 08:00:00. If the text does not parse, a warning is logged and the
	 * input is returned unchanged.
	 */
	private String trunc(String daytime) {
		UserEventResponse response = new UserEventResponse();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			
			Date tempDate = sdf.parse(daytime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(tempDate);
			cal.set(Calendar.DATE, 1);
			daytime = sdf.format(cal.getTime());
			
		} catch (ParseException e) {
			LOG.warn("Failed to truncate the date ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}		
		return daytime;
	}
	
}
