/*
 * For each modified object in the event's XML, either updates an existing row in objects_relation
 * or creates a new relation through a stored function. It reads the CONTRACT_OBJ_ID, TO_OBJECT_ID,
 * START_DATE, END_DATE and ROLE_NAME properties, plus the id element and the object's revision
 * text; a non-empty id selects the update and an empty id the insert. One prepared statement and
 * one callable statement variable are reused across objects, and both branches record the session
 * principal's user id. An SQL or date-parse failure stops the loop and returns status 2 with the
 * message.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Updates existing object relations or inserts new ones for the modified objects.
 */
public class CompanySplitsBankAccountBusinessAction 
implements BusinessAction {
	/** log4j logging. */
	private static final Logger LOG = Logger
	.getLogger(CompanySplitsBankAccountBusinessAction.class);

	/**
	 * Set by init before execute reads its document and principal.
	 */
	protected UserEvent ue = null;

	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;

        // Read once before the loop, so every object in the request is written under the same
        // user.
        String user = ECSessionContext.getUserId(ue.getUserPrincipal());		
		
		try {
			Document document = ue.getDocument();
			List list = document
					.selectNodes("/data/object[@status = 'modify']");

			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Element object = (Element) iter.next();
				String id = null;
				String fromObjectId = null;
				String toObjectId = null;
				Date startDate = null;
				Date endDate = null;
				String revText = "";
				String roleName = "";
				// datarevtext is an attribute of the object element itself, not one of its
				// property children.
				revText = object.attributeValue("datarevtext");
			
				for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
					Element prop = (Element) pIt.next();
					
					if ("CONTRACT_OBJ_ID".equals(prop.attributeValue("name"))) {
						fromObjectId = prop.attributeValue("datavalue");
					}else if("TO_OBJECT_ID".equals(prop.attributeValue("name"))) {
							toObjectId = prop.attributeValue("datavalue");
					}else if("START_DATE".equals(prop.attributeValue("name"))) {
							// A parse failure here surfaces as the ParseException caught below.
							startDate = DateHelper.toDate(prop.attributeValue("datavalue"));
					}else if("END_DATE".equals(prop.attributeValue("name"))) {
							String tmp = prop.attributeValue("datavalue");
							// An empty END_DATE leaves endDate null; while null it is passed
							// as SQL NULL below.
							if(!"".equals(tmp) ) endDate = DateHelper.toDate(prop.attributeValue("datavalue"));
					}else if("ROLE_NAME".equals(prop.attributeValue("name"))) {
							roleName = prop.attributeValue("datavalue");
					}else if("id".equals(prop.getName())) {
							id = prop.getText();
					}
				}
				
				LOG.debug("fromObjectId: " + fromObjectId);
				LOG.debug("toObjectId: " + toObjectId);
				LOG.debug("startDate: " + startDate);
				LOG.debug("endDate: " + endDate);
				LOG.debug("id: " + id);				
				
				// Only an id whose text is exactly empty takes the insert branch. The update
				// changes only the target object, last updater and revision text, leaving dates
				// and role as stored.
				if( !"".equals(id) ){
					String updateSql = "UPDATE objects_relation SET to_object_id=?,last_updated_by=?,rev_text=? WHERE object_id=?";
					
					// The statement left from a previous object is passed to cleanUp before the
					// variable is reassigned; on the first pass it is null.
					ConnectionFactory.cleanUp(pstmt, null);
					pstmt = conn.prepareStatement(updateSql);
					pstmt.setString(1,toObjectId);
					pstmt.setString(2,user);
					pstmt.setString(3,revText);
					pstmt.setString(4,id);

					int cnt = pstmt.executeUpdate();
					LOG.debug("Updated " + cnt + " rows.");	
				}else{
					ConnectionFactory.cleanUp(cstmt, null);
					// Parameter order of the function call: return value, from object, to object,
					// role, start date, end date, user, a value always bound as NULL, then
					// revision text.
					cstmt = conn.prepareCall("{?= call EcDp_Objects.InsNewObjRel(?,?,?,?,?,?,?,?)}");
					
					cstmt.registerOutParameter(1,java.sql.Types.VARCHAR);
					cstmt.setString(2,fromObjectId);
					cstmt.setString(3,toObjectId);
					cstmt.setString(4,roleName);
					cstmt.setDate(5,startDate);
					
					if(endDate == null){
						cstmt.setNull(6,java.sql.Types.DATE);
					}else{
						cstmt.setDate(6,endDate);
					}
					
					cstmt.setString(7,user);
					cstmt.setNull(8,java.sql.Types.VARCHAR);	
					cstmt.setString(9,revText);
					
					cstmt.execute();
				}			
			}
			
			response.setStatusCode(0);
		} catch (SQLException e) {
			LOG.warn("Failed update ");
			e.printStackTrace();
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
		} catch (ParseException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
		} finally {
			// Both statements are passed to cleanUp here whichever branches ran, including the one
			// still held from the last object.
			ConnectionFactory.cleanUp(pstmt, null);
			ConnectionFactory.cleanUp(cstmt, null);
		}

		return response;
	}

	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		// The document is serialised only when debug logging is on; an IOException from
		// serialising it then fails init.
		if (LOG.isDebugEnabled()) {

			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
