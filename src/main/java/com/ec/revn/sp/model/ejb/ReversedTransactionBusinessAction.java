/*
 * Writes a user's change to a transaction's reversed transaction link back to cont_transaction.
 * init stores the event and logs its XML when debug is on. execute reads the first /data/object
 * and updates reversed_trans_key and last_updated_by only when its REVERSED_TRANS_KEY_POPUP
 * property has status modify; the row is chosen by OBJECT_ID and TRANSACTION_KEY. The key is
 * stored only when both it and the popup name are non-empty; otherwise the link is set to NULL.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>
 * Description: When user changes reversed transaction value, update
 * cont_transaction.reversed_trans_key and last updated by.
 * </p>
 */

public class ReversedTransactionBusinessAction implements BusinessAction {

	private static final Logger LOG = 
				Logger.getLogger(ReversedTransactionBusinessAction.class);
	
	protected UserEvent ue = null;
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		// Current user id from the session, written to last_updated_by.
		String user = ECSessionContext.getUserId(ue.getUserPrincipal());
		PreparedStatement pstmt = null;
		
		try {
			Document document = ue.getDocument();
			
			String transactionId = null;
			String reversedTransId = null;
			String reversedTransName = null;
			boolean doUpdate = false;

			Element object = (Element) document.selectSingleNode("/data/object");
			// OBJECT_ID must be present, unlike the properties below, which are checked for null
			// first.
			String objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
			
			if(object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]") != null)
				transactionId = ((Element)object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]")).attributeValue("datavalue");
					
			if(object.selectSingleNode("property[@name=\"REVERSED_TRANS_KEY\"]") != null)
				reversedTransId = ((Element)object.selectSingleNode("property[@name=\"REVERSED_TRANS_KEY\"]")).attributeValue("datavalue");
			
			// Only the popup property's status decides whether to write, so an edit to
			// REVERSED_TRANS_KEY alone triggers no update.
			if(object.selectSingleNode("property[@name=\"REVERSED_TRANS_KEY_POPUP\"]") != null){
				reversedTransName = ((Element)object.selectSingleNode("property[@name=\"REVERSED_TRANS_KEY_POPUP\"]")).attributeValue("datavalue");					
				doUpdate = "modify".equals(((Element)object.selectSingleNode("property[@name=\"REVERSED_TRANS_KEY_POPUP\"]")).attributeValue("status"));
			}
			
			if(doUpdate){
				String sql = "UPDATE cont_transaction SET reversed_trans_key = ?, last_updated_by = ? WHERE object_id = ? AND transaction_key = ?";
				pstmt = conn.prepareStatement(sql);
			
				// Clearing either the key or its display name removes the link; for example, a set
				// key with an empty popup name still stores NULL.
				if(reversedTransId != null && !"".equals(reversedTransId) && reversedTransName != null && !"".equals(reversedTransName)){
					pstmt.setString(1, reversedTransId);
				} else {
					pstmt.setNull(1, java.sql.Types.VARCHAR);
				}
				pstmt.setString(2, user);
				pstmt.setString(3, objectId);
				// transactionId stays null when TRANSACTION_KEY is absent, and an SQL comparison
				// with NULL matches no row.
				pstmt.setString(4, transactionId);
				pstmt.executeUpdate();
	
				if (LOG.isDebugEnabled()) {
					LOG.debug("Executing: Update(" + sql + "," + reversedTransId + ", " + objectId + "," + transactionId + ")");
				}	
			}
			
		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			// Returns status 2 with the message; the finally block still closes the statement.
			return response;
		} finally {
			ConnectionFactory.cleanUp(null, pstmt, null);
		}	
		
		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if(LOG.isDebugEnabled()) {
			try {
				// A formatting failure aborts init, and formatting is only attempted when debug
				// logging is on.
				LOG.debug("xml  = \n"+ XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
 
 
}
