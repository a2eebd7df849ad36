/*
 * Applies edits from the event document to cont_document rows, going through modified objects
 * first and then created ones. For each object it reads BOOKING_PERIOD, SET_TO_NEXT_IND,
 * SET_TO_PREV_IND and DOCUMENT_LEVEL_CODE, plus the document key decoded from the id element.
 * Every value present leads to two updates: one on the row with that key and one on the rows whose
 * parent_document_key equals it, both stamped with the current user in last_updated_by. After each
 * object a CascadeProcess runs with a Sync pending-job reader on the same connection. Any
 * exception stops the loop and gives status 2 with an ERR-00001 message.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateDocumentDetails implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(UpdateDocumentDetails.class);
	protected UserEvent ue = null;


	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();


		if (LOG.isDebugEnabled()) {
			LOG.debug("Inside UpdateDocumentDetails");
		}

		try {

			// The user is resolved inside the try, so a failure here also comes back as status 2
			// instead of escaping execute.
			String user = ECSessionContext.getUserId(ue.getUserPrincipal());
			Document document = ue.getDocument();
			List list = document.selectNodes("/data/object[@status = 'modify']");
			// The list returned for modified objects gets the created objects appended, so
			// modified ones are always handled first.
			list.addAll(document.selectNodes("/data/object[@status = 'create']"));

			// These values live outside the object loop. Each block resets only its own value
			// after use, and id and doc_id are reset at the start of each object.
			String set_to_next = "N";
			// The indicators default to N and are written only when they equal Y exactly, so a
			// missing or N indicator leaves the columns as they are.
			String set_to_prev = "N";
			String document_level_code = "";
			String id = "";
			String booking_period = "";
			String doc_id = "";
			//			 Iterate through all modified and created nodes
			Iterator iter = list.iterator();

			while (iter.hasNext()) {
				Element object = (Element) iter.next();
				id = "";
				doc_id = "";
//				 Read the child elements
				Iterator propIt = object.elements().iterator();
				while (propIt.hasNext()) {
					Element prop = (Element)propIt.next();
					if ("BOOKING_PERIOD".equals(prop.attributeValue("name"))){
						booking_period = prop.attributeValue("datavalue");
					}
					if ("SET_TO_NEXT_IND".equals(prop.attributeValue("name"))) {
						set_to_next = prop.attributeValue("datavalue");
					} else if ("SET_TO_PREV_IND".equals(prop.attributeValue("name"))) {
						set_to_prev = prop.attributeValue("datavalue");
					} else if ("DOCUMENT_LEVEL_CODE".equals(prop.attributeValue("name"))) {
						document_level_code = prop.attributeValue("datavalue");
					} else if ("id".equals(prop.getName())) {
						id = prop.getText();
						// The id is decoded with the CONT_DOCUMENT layout; its DOCUMENT_KEY part
						// is the key both the row and the child-row updates are filtered on.
						Map<String, String> objectKeys = DAOHelper.convertIDToMap("CONT_DOCUMENT", id);
						doc_id = objectKeys.get("DOCUMENT_KEY");
					}
				}
				// A booking period is written only when the object supplied a non-empty value; it
				// is then cleared so the next object does not reuse it.
				if (booking_period != null && !booking_period.equals("")){
					PreparedStatement bp_pstmt = null;
					PreparedStatement parent_bp_pstmt = null;
	
					// Prepared before the try, so if preparing the parent statement throws, the
					// finally block still closes this one.
					bp_pstmt = con.prepareStatement("UPDATE cont_document t SET t.booking_period = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), t.last_updated_by = ? WHERE t.document_key = ?");
					try{
						parent_bp_pstmt = con.prepareStatement("UPDATE cont_document t SET t.booking_period = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), t.last_updated_by = ? WHERE t.parent_document_key = ?");
						bp_pstmt.setString(1, booking_period);
						parent_bp_pstmt.setString(1, booking_period);
						bp_pstmt.setString(2, user);
						parent_bp_pstmt.setString(2, user);
						// Parameter 3 is bound only when an id element was found.
						if (id != null && !id.equals("")) {
							bp_pstmt.setString(3, doc_id);
							parent_bp_pstmt.setString(3, doc_id);
						}
						// The document row is updated before its child documents; both updates
						// stamp the same user.
						bp_pstmt.executeUpdate();
						parent_bp_pstmt.executeUpdate();
						if (LOG.isDebugEnabled()) {
							LOG.debug("Documents updated succesfully...");
						}						
					}catch (SQLException e) {
						throw e;
					} finally {
						ConnectionFactory.cleanUp(bp_pstmt, null);
						ConnectionFactory.cleanUp(parent_bp_pstmt, null);
					}
					booking_period = "";
				}

				// The comparison is case-sensitive, so a lowercase y is not treated as set.
				if ("Y".equals(set_to_next)) {	
					PreparedStatement next_pstmt = null;
					PreparedStatement parent_next_pstmt = null;
					try{
						parent_next_pstmt = con.prepareStatement("UPDATE cont_document t SET t.set_to_next_ind = ?, t.last_updated_by = ? WHERE t.parent_document_key = ?");	
					
						next_pstmt = con
								.prepareStatement("UPDATE cont_document t SET t.set_to_next_ind = ?, t.last_updated_by = ? WHERE t.document_key = ?");
						next_pstmt.setString(1, set_to_next);
						parent_next_pstmt.setString(1, set_to_next);
						next_pstmt.setString(2, user);
						parent_next_pstmt.setString(2, user);
						if (id != null && !id.equals("")) {
							next_pstmt.setString(3, doc_id);
							parent_next_pstmt.setString(3, doc_id);
							if (LOG.isDebugEnabled()) {
								LOG.debug("doc_id:" + doc_id);
								LOG.debug("set_to_next:" + set_to_next);
							}
						}
						next_pstmt.executeUpdate();
						parent_next_pstmt.executeUpdate();
					}catch (SQLException e) {
						throw e;
					} finally {
						ConnectionFactory.cleanUp(next_pstmt, null);
						ConnectionFactory.cleanUp(parent_next_pstmt, null);
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Documents updated succesfully...");
					}
					set_to_next = "N";
					// When setting the next indicator without a level code, the level is read from
					// the stored row. The block below then writes that same value back to the
					// document and copies it to its children. For example, an object with
					// SET_TO_NEXT_IND Y and no level code, whose row holds level L, ends with
					// every child document set to L.
					if (document_level_code == null || "".equals(document_level_code)) {
						String sqlDocLevel = "SELECT DOCUMENT_LEVEL_CODE FROM cont_document WHERE document_key = ?";
						PreparedStatement stmt = con.prepareStatement(sqlDocLevel);
						stmt.setString(1, doc_id);
						LOG.debug("Executing : " + sqlDocLevel+ " with parameter: " + doc_id);
	
						ResultSet rset = stmt.executeQuery();
	
						// document_key picks out one row, and if several rows came back the last
						// one read would win.
						while (rset.next()) {
							document_level_code = rset.getString(1);
						}
						rset.close();
						stmt.close();
					}

				}
				
				// Unlike the next indicator, setting the previous indicator does not look up the
				// document level.
				if ("Y".equals(set_to_prev)) {	
					PreparedStatement prev_pstmt = null;
					PreparedStatement parent_prev_pstmt = null;
					try{
						prev_pstmt = con
								.prepareStatement("UPDATE cont_document t SET t.set_to_prev_ind = ?, t.last_updated_by = ? WHERE t.document_key = ?");
						parent_prev_pstmt = con
								.prepareStatement("UPDATE cont_document t SET t.set_to_prev_ind = ?, t.last_updated_by = ? WHERE t.parent_document_key = ?");
						prev_pstmt.setString(1, set_to_prev);
						parent_prev_pstmt.setString(1, set_to_prev);
						prev_pstmt.setString(2, user);
						parent_prev_pstmt.setString(2, user);
						if (id != null && !id.equals("")) {
							prev_pstmt.setString(3, doc_id);
							parent_prev_pstmt.setString(3, doc_id);
						}
						prev_pstmt.executeUpdate();
						parent_prev_pstmt.executeUpdate();
					}catch (SQLException e) {
						throw e;
					} finally {
						ConnectionFactory.cleanUp(prev_pstmt, null);
						ConnectionFactory.cleanUp(parent_prev_pstmt, null);
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Documents updated succesfully...");
					}
					set_to_prev = "N";
				}
				// Runs when the object supplied a level code or the lookup above found one.
				if (document_level_code != null && !document_level_code.equals("")) {					
					PreparedStatement dlev_pstmt = null;
					PreparedStatement parent_dlev_pstmt = null;
					try {
						try{
							dlev_pstmt = con
									.prepareStatement("UPDATE cont_document t SET t.document_level_code = ?, t.last_updated_by = ? WHERE t.document_key = ?");
							parent_dlev_pstmt = con
									.prepareStatement("UPDATE cont_document t SET t.document_level_code = ?, t.last_updated_by = ? WHERE t.parent_document_key = ?");
							dlev_pstmt.setString(1, document_level_code);
							parent_dlev_pstmt.setString(1, document_level_code);
							dlev_pstmt.setString(2, user);
							parent_dlev_pstmt.setString(2, user);
							if (id != null && !id.equals("")) {
								dlev_pstmt.setString(3, doc_id);
								parent_dlev_pstmt.setString(3, doc_id);
							}
							dlev_pstmt.executeUpdate();
							parent_dlev_pstmt.executeUpdate();
							if (LOG.isDebugEnabled()) {
								LOG.debug("Documents updated succesfully...");
							}
						}catch (SQLException e) {
							throw e;
						}
						// The level is cleared only after both updates succeed; on failure the
						// exception ends the whole loop anyway.
						document_level_code = "";
					} finally {
						ConnectionFactory.cleanUp(dlev_pstmt, null);						
						ConnectionFactory.cleanUp(parent_dlev_pstmt, null);						
					}
				}
				// The cascade runs once per object, after that object's updates, on the same
				// connection, so it can see them.
				CascadeProcess process = new CascadeProcess(con);
				process.process(CascadeProcessLogger.create(con), new PendingJobReader(user, con, PendingJobType.Sync));
			}
			response.setStatusCode(0);

		} catch (Exception e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Only stores the event; the user is resolved later, in execute.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}

}
