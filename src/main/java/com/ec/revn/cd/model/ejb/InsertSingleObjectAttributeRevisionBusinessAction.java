/*
 * Inserts an attribute revision through the database procedure EcDp_Objects.insObjAttrRevision for
 * each XML object marked for creation. init must run first to store the user event. execute then
 * reads that event's document, gathers each object's named property values, and binds them with
 * the session user id to one reused call. It reports the outcome as a UserEventResponse status
 * code.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class InsertSingleObjectAttributeRevisionBusinessAction implements
		BusinessAction {

	private static final Logger LOG = Logger.getLogger(InsertSingleObjectAttributeRevisionBusinessAction.class);	

	protected UserEvent ue;

	public Object execute(Connection conn)
			throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt=null;
		ResultSet rs=null;
		
		boolean debugg = LOG.isDebugEnabled();
		
		try{
			Document document = ue.getDocument();
			
			// The date parameters arrive as text in the form YYYY-MM-DDTHH:MM:SS and are converted
			// by to_date inside the call, not in Java.
			cstmt=conn.prepareCall("{call EcDp_Objects.insObjAttrRevision(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)}"); 
			
			// Only objects with status create are inserted; if none match, execute returns status
			// 0 without running the call.
			List list = document.selectNodes("/data/object[@status = 'create']");
	
			// These are declared outside the loop and reset for each object, so an object
			// lacking a property gets an empty value.
			String object_id = "";
			String daytime = "";
			String attr_type = "";
			String attr_text = "";
			String attr_date = "";
			String attr_value = "";
			String ov_type = "";
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();
				object_id = daytime = attr_type = attr_text = attr_date = attr_value = ov_type = "";
	
				// Loop for each property of the object
				Iterator pIt = object.elements().iterator();
				while (pIt.hasNext()) {
					Element prop = (Element) pIt.next();
					// Properties are matched by their name attribute; unknown names are skipped,
					// and a repeated name keeps its last value.
					if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
						object_id = prop.attributeValue("datavalue");
					} else if ("DAYTIME".equals(prop.attributeValue("name"))) {
						daytime = prop.attributeValue("datavalue");
					} else if ("ATTRIBUTE_TYPE".equals(prop.attributeValue("name"))) {
						attr_type = prop.attributeValue("datavalue");
					} else if ("ATTRIBUTE_TEXT".equals(prop.attributeValue("name"))) { 
						attr_text = prop.attributeValue("datavalue");
					} else if ("ATTRIBUTE_VALUE".equals(prop.attributeValue("name"))) {
						attr_value = prop.attributeValue("datavalue");
					} else if ("ATTRIBUTE_DATE".equals(prop.attributeValue("name"))) {
						attr_date = prop.attributeValue("datavalue");
					} else if ("OV_TYPE".equals(prop.attributeValue("name"))) {
						ov_type = prop.attributeValue("datavalue");
					} 
				}
				
				if(debugg){
					LOG.debug("OBJECT_ID: "+object_id);
					LOG.debug("DAYTIME: "+daytime);
					LOG.debug("ATTRIBUTE_TYPE: "+attr_type);
					LOG.debug("ATTRIBUTE_TEXT: "+attr_text);
					LOG.debug("ATTRIBUTE_VALUE: "+attr_value);
					LOG.debug("ATTRIBUTE_DATE: "+attr_date);
					LOG.debug("OV_TYPE: "+ov_type);
				}

				cstmt.setString(1, object_id);
				cstmt.setString(2, daytime);
				cstmt.setString(3, attr_type);
				cstmt.setString(4, attr_text);
				
				// A non-empty value must be a whole number: "12" binds as the integer 12, while
				// "1.5" throws NumberFormatException and yields the "not a valid number" response;
				// an empty value is bound as an empty string.
				if(attr_value.length() > 0) {
					cstmt.setInt(5, Integer.parseInt(attr_value));
				}
				else {
					cstmt.setString(5, attr_value);
				}
				
				cstmt.setString(6, attr_date);
				cstmt.setString(7, ov_type);
				cstmt.setString(8, ECSessionContext.getUserId());
				// Each object runs its own call, so a failure on a later object leaves the earlier
				// calls already executed on this connection.
				cstmt.execute();
			}
					
			response.setStatusCode(0);
		} catch(SQLException e){
			// A database error stops the loop at the failing object and returns status 2, with the
			// driver message after ERR-00001.
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		} catch(NumberFormatException e){
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			
			response.setText("Entered value not a valid number");
			return response;
		}finally{
			
			// Only the statement and result set are handed to cleanUp; the connection argument is
			// null.
			ConnectionFactory.cleanUp(null, cstmt, rs);
		}
		return response;
	}

	/**
	 * Keeps the event for execute and, at debug level only, logs its document as XML; a
	 * serialization failure becomes UnableToMakeBusinessAction.
	 */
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
