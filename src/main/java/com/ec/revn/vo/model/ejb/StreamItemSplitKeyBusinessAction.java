/*
 * Saves edited day and month comments for split key object relations. execute(Document,
 * Connection) walks each /data/object element, reads its relation object id and from date, and for
 * each COMMENTS_DAY or COMMENTS_MTH property marked modify calls updateComments, which runs a
 * stored procedure on the same connection. execute(Connection) wraps this for the framework after
 * init has stored the user event.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Class for updating the day and month comments of split key object relations.
 */

public class StreamItemSplitKeyBusinessAction implements BusinessAction {
	
	/**
	 * The two calls differ only in the date: the month variant truncates the parsed from date to
	 * the first of its month in the database, so any day within a month addresses the same month
	 * comment.
	 */
	String sqlDayComments = "{call EcDp_Objects.SetObjRelAttrText(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)}";
	String sqlMthComments = "{call EcDp_Objects.SetObjRelAttrText(?, trunc(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'MM'), ?, ?)}";

	private static final Logger LOG = Logger
			.getLogger(StreamItemSplitKeyBusinessAction.class);
	protected UserEvent ue = null;

	public Object execute(Document document, Connection conn) throws DocumentException, ParseException, SQLException{
		
		List list = document.selectNodes("/data/object");
		Iterator iter = list.iterator();
		while (iter.hasNext()) {

			Element object = (Element) iter.next();
			String objectId = ((Element) object
					.selectSingleNode("property[@name=\"REL_OBJECT_ID\"]"))
					.attributeValue("datavalue");
			String fromDate = ((Element) object
					.selectSingleNode("property[@name=\"FROMDATE\"]"))
					.attributeValue("datavalue");
			Element commentsDay = ((Element) object
					.selectSingleNode("property[@name=\"COMMENTS_DAY\"]"));
			// A missing comment property is skipped, and one present with any status other than
			// modify is left unchanged.
			if (commentsDay != null){
				if (commentsDay.attributeValue("status").equals("modify")) {
					String text = commentsDay.attributeValue("datavalue");
					updateComments(conn, objectId, "COMMENTS_DAY", fromDate, text);
				}
			}
			Element commentsMth = ((Element) object
					.selectSingleNode("property[@name=\"COMMENTS_MTH\"]"));
			if (commentsMth != null){
				if (commentsMth.attributeValue("status").equals("modify")) {
					String text = commentsMth.attributeValue("datavalue");
					updateComments(conn, objectId, "COMMENTS_MTH", fromDate, text);
				}
			}							
		}		
		return document;		
	}
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {
			ue.setDocument((Document) execute(ue.getDocument(), conn));
			response.setStatusCode(0);
		} catch (java.sql.SQLException e) {
			LOG.warn("Update failed");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} catch (DocumentException e) {
			LOG.warn("Update failed");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());			
		} catch (ParseException e) {
			LOG.warn("Update failed");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());			
		}
		return response;
	}

	/**
	 * Rejects a null object id or from date with an SQLException, so the caller reports them like
	 * a database error; a type other than the two comment names returns without touching the
	 * database. The type string is also passed to the procedure as parameter 3, naming the
	 * attribute to set.
	 */
	protected void updateComments(Connection conn, String object_id, String type, String fromDate, String text) throws SQLException {
		if (object_id == null)
			throw new SQLException("Object_id is NULL");
		if (fromDate == null)
			throw new SQLException("fromDate is NULL");
		if (LOG.isDebugEnabled()){
			LOG.debug("Object_id : " + object_id);			
			LOG.debug("type : " + type);
			LOG.debug("fromDate : " + fromDate);
			LOG.debug("Text : " + text);
		}
		CallableStatement cstmt = null;	

		try {	
			if("COMMENTS_DAY".equals(type)){cstmt = conn.prepareCall(sqlDayComments);}
			else if("COMMENTS_MTH".equals(type)){cstmt = conn.prepareCall(sqlMthComments);}			
			else return;
												
			cstmt.setString(1, object_id);
			cstmt.setString(2, fromDate);
			cstmt.setString(3, type);
			cstmt.setString(4, text);
			
			cstmt.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			// The statement is released whether the call succeeds or the rethrown SQLException
			// leaves the method.
			ConnectionFactory.cleanUp(cstmt, null);
		}
	}

	// Setter
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;	
	}
	

}
