/*
 * Applies the user's edits to reallocation records in three passes over the submitted document.
 * Created objects go to EcDp_Reallocation.GenNewRealloc and removed objects go to
 * EcDp_Reallocation.DelRealloc. Modified objects update cont_trans_realloc directly, then call
 * EcDp_Reallocation.UpdChildReallocLevel and run a CascadeProcess over pending sync jobs. init
 * must run first, because execute reads both the document and the user id from the stored
 * UserEvent. All calls use the connection passed to execute and record the same user. Any
 * exception stops the remaining work and returns status 2 with ERR-00001 text; success returns
 * status 0.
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
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ReallcationLevelBusinessAction implements BusinessAction {
	// Variables
	// ====================================================================================
	private static final Logger LOG = Logger.getLogger(ReallcationLevelBusinessAction.class);

	protected UserEvent ue = null;

	// Interface
	// ====================================================================================

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		CallableStatement cstmt1 = null;
		CallableStatement cstmt2 = null;
		
		PreparedStatement pstmt = null;
		CallableStatement cstmtUpdChildren = null;
		ResultSet rs = null;		
		
		// This is read before the try, so a failure here is thrown to the caller instead of
		// becoming a status 2 response.
		String user = ECSessionContext.getUserId(ue.getUserPrincipal());

		try {
			
			// The document is a DOM representation of the result of the user's modification.
			Document document = ue.getDocument();
			
			// objects with @status = 'create'
			List listCreate = document.selectNodes("/data/object[@status = 'create']");
			int listCreateSize = listCreate.size();
			if(LOG.isDebugEnabled()) {
				LOG.debug("-=: listCreateSize: " + listCreateSize);
			}
			
			if (!listCreate.isEmpty()) {
				// Declared outside the loop, so an object that lacks one of these properties
				// reuses the value from the previous object.
				String object_id = "";
				String transaction_key = "";
				String reallocDate = "";

				// Prepared once for the whole pass and rebound for each created object.
				cstmt1 = conn.prepareCall("{call EcDp_Reallocation.GenNewRealloc(?, ?, ?, ?)}");
				Iterator iter = listCreate.iterator();
				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						// Get the property element and retrieve the datavalue
						// attribute.
						Element prop = (Element) pIt.next();
						if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
							object_id = prop.attributeValue("datavalue");
						} else if ("TRANSACTION_KEY".equals(prop.attributeValue("name"))) {
							transaction_key = prop.attributeValue("datavalue");
						} else if ("REALLOC_DATE".equals(prop.attributeValue("name"))) {
							reallocDate = prop.attributeValue("datavalue");
							
						}
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("OBJECT_ID: " + object_id);
						LOG.debug("TRANSACTION_KEY: " + transaction_key);
						LOG.debug("REALLOC_DATE: " + reallocDate);
						LOG.debug("USER: " + user);
					}
					cstmt1.setString(1, object_id);
					cstmt1.setString(2, transaction_key);
					cstmt1.setString(4, user);
					// An empty or absent REALLOC_DATE is sent as SQL NULL; otherwise DateHelper
					// converts the text to a date.
					if (reallocDate != null && reallocDate.length() > 0){					
						cstmt1.setDate(3, DateHelper.toDate(reallocDate) ) ;
					} else {
						cstmt1.setNull(3, Types.DATE);
					}
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("-=: " + "EcDp_Reallocation.GenNewRealloc(" 
								+ object_id + ", "
								+ transaction_key + ", "
								+ reallocDate + ", "
								+ user + ")");
					}	
					
					cstmt1.execute();
				}
			}
			
			// objects with @status = 'remove'
			List listRemove = document.selectNodes("/data/object[@status = 'remove']");
			int listRemoveSize = listRemove.size();
			if(LOG.isDebugEnabled()) {
				LOG.debug("-=:listRemoveSize: " + listRemoveSize);
			}
			
			if (!listRemove.isEmpty()) {
				String object_id = "";
				String transaction_key = "";
				String realloc_no= "";

				// Prepared once and rebound for each removed object, the same way as in the create
				// pass.
				cstmt2 = conn.prepareCall("{call EcDp_Reallocation.DelRealloc(?, ?, ?, ?)}");


				Iterator iter = listRemove.iterator();
				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						// Get the property element and retrieve the datavalue
						// attribute.
						Element prop = (Element) pIt.next();
						
						if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
							object_id = prop.attributeValue("datavalue");
						} else if ("TRANSACTION_KEY".equals(prop.attributeValue("name"))) {
							transaction_key = prop.attributeValue("datavalue");
						} else if ("REALLOC_NO".equals(prop.attributeValue("name"))) {
							realloc_no = prop.attributeValue("datavalue");
							
						}
					}
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("OBJECT_ID: " + object_id);
						LOG.debug("TRANSACTION_KEY: " + transaction_key);
						LOG.debug("REALLOC_NO: " + realloc_no);
					}
					
					cstmt2.setString(1, object_id);
					cstmt2.setString(2, transaction_key);
					// REALLOC_NO must be an integer string; an empty or non-numeric value throws
					// NumberFormatException, which is caught below as a status 2 failure.
					cstmt2.setInt(3, Integer.parseInt(realloc_no));
					cstmt2.setString(4, user);		
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("-=: " + "EcDp_Reallocation.DelRealloc(" 
								+ object_id + ", "
								+ transaction_key + ", "
								+ realloc_no + ", "
								+ user + ")");
					}			
					
					cstmt2.execute();
				}
			}
			
			
			// objects with @status = 'modify'
			List listModify = document.selectNodes("/data/object[@status = 'modify']");
			int listModifySize = listModify.size();
			if(LOG.isDebugEnabled()) {
				LOG.debug("-=: listModifySize: " + listModifySize);
			}
			
			if (!listModify.isEmpty()) {

				// Three single-purpose updates, each of which sets last_updated_by and selects
				// rows by object id, transaction key and reallocation number.
				String levelSql = "update cont_trans_realloc set realloc_level_code = ?, last_updated_by= ? where object_id = ? and transaction_key = ? and realloc_no = ?";
				String nextSql = "update cont_trans_realloc set set_to_next_ind = 'Y', last_updated_by= ? where object_id = ? and transaction_key = ? and realloc_no = ?";
				String prevSql = "update cont_trans_realloc set set_to_prev_ind = 'Y', last_updated_by= ? where object_id = ? and transaction_key = ? and realloc_no = ?";					
					
				cstmtUpdChildren = conn
						  .prepareCall("{call EcDp_Reallocation.UpdChildReallocLevel(?, ?, ?, ?)}");
				
				String object_id = "";
				String transaction_id = "";
				String set_to_next="";
				String set_to_next_status="";
				String set_to_prev="";
				String set_to_prev_status="";
				int realloc_no = -1;					
					
				String realloc_level_code = "";					
				String id="";					
				
				Iterator iter = listModify.iterator();
				
				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						// Get the property element and retrieve the datavalue
						// attribute.
						Element prop = (Element) pIt.next();
						
						// The id child is matched by its element name and its text is read, while
						// the other properties are matched by their name attribute.
						if ("id".equals(prop.getName())) {
							id = prop.getText();
						} else if ("SET_TO_NEXT_IND".equals(prop.attributeValue("name"))) {
							set_to_next = prop.attributeValue("datavalue");
							set_to_next_status = prop.attributeValue("status");
						} else if ("SET_TO_PREV_IND".equals(prop.attributeValue("name"))) {
							set_to_prev = prop.attributeValue("datavalue");
							set_to_prev_status = prop.attributeValue("status");
						} else if ("REALLOC_LEVEL_CODE".equals(prop.attributeValue("name"))) {
							realloc_level_code = prop.attributeValue("datavalue");
						} 
					}
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("REALLOC_LEVEL: " + realloc_level_code);
					}
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("SET_TO_PREV_IND: " + set_to_prev + "; " + set_to_prev_status);
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("SET_TO_NEXT_IND: " + set_to_next + "; " + set_to_next_status);
					}					
					
					// id has the form object_id$transaction_key$realloc_no
					int i = id.indexOf("$");
					object_id = id.substring(0, i);
					if (LOG.isDebugEnabled()) {
						LOG.debug("OBJECT_ID: " + object_id);
					}					
					int j = id.lastIndexOf("$");
					transaction_id = id.substring(i+1, j);
					if (LOG.isDebugEnabled()) {
						LOG.debug("TRANSACTION_KEY: " + transaction_id);
					}					
					realloc_no = Integer.parseInt(id.substring(j+1));
					if (LOG.isDebugEnabled()) {
						LOG.debug("REALLOC_NO: " + realloc_no);
					}						
					
					// realloc_no is always parsed from the id at this point, so the -1 test only
					// rejects an id that actually ends in -1.
					if (object_id.length() > 0 && transaction_id.length() > 0 && realloc_no != -1) {
				
						if (set_to_next.length() > 0  
								|| set_to_prev.length() > 0 
								|| realloc_level_code.length() > 0) {
							
							// prepare update statement
							ConnectionFactory.cleanUp(null, pstmt, null);
							// The previous object's statement was closed just above; nulling it
							// means finally does not close it again when no branch below assigns a
							// new one.
							pstmt = null;
							// Only one update runs for each object. A new level code takes
							// priority over set-to-previous, which takes priority over
							// set-to-next, and a flag counts only when its status is modify and
							// its value is Y.
							if (realloc_level_code != null && realloc_level_code.length() > 0) {
								// prepareCall is used for plain UPDATE text; the CallableStatement
								// it returns is also a PreparedStatement.
								pstmt = conn.prepareCall(levelSql);
								pstmt.setString(1, realloc_level_code);
								pstmt.setString(2, user);
								pstmt.setString(3, object_id);
								pstmt.setString(4, transaction_id);
								pstmt.setInt(5, realloc_no);
							} else if (set_to_prev != null 
										&& set_to_prev_status.equals("modify")
										&& set_to_prev.equals("Y")) {
								
								pstmt = conn.prepareCall(prevSql);
								pstmt.setString(1, user);
								pstmt.setString(2, object_id);
								pstmt.setString(3, transaction_id);
								pstmt.setInt(4, realloc_no);
							
							} else if (set_to_next != null 
									&& set_to_next_status.equals("modify") 
									&& set_to_next.equals("Y")) {
								pstmt = conn.prepareCall(nextSql);
								pstmt.setString(1, user);
								pstmt.setString(2, object_id);
								pstmt.setString(3, transaction_id);
								pstmt.setInt(4, realloc_no);
							} else {
								pstmt = null;
							}
							
							// Child levels are updated only when a row update was actually issued
							// for this object.
							if (pstmt != null) {

								pstmt.executeUpdate();
								
								cstmtUpdChildren.setString(1, object_id);
								cstmtUpdChildren.setString(2, transaction_id);
								cstmtUpdChildren.setInt(3, realloc_no);
								cstmtUpdChildren.setString(4, user);	
								
								cstmtUpdChildren.execute();
							}
									
						}
					}
					// Runs for every modified object, whether or not an update was issued, and
					// processes this user's pending sync jobs on the same connection.
					CascadeProcess process = new CascadeProcess(conn);
					process.process(CascadeProcessLogger.create(conn),new PendingJobReader(user, conn, PendingJobType.Sync));
					// Cleared so that the flags and level code of this object do not carry over to
					// the next one; id is not cleared here.
					realloc_level_code = "";
					set_to_next = "";
					set_to_next_status = "";
					set_to_prev = "";
					set_to_prev_status = "";
				}
			}
			
			response.setStatusCode(0);
		} catch (Exception e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			return response;
		} finally {
			// All four statements are passed to cleanUp; those belonging to passes that did not
			// run are still null.
			ConnectionFactory.cleanUp(null, cstmtUpdChildren, null);
			ConnectionFactory.cleanUp(null, pstmt , rs);
			ConnectionFactory.cleanUp(null, cstmt1, null);
			ConnectionFactory.cleanUp(null, cstmt2, null);
		}
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
	}

}
