/*
 * Saves the recommendation comments of modified and created rows through the SetDocumentComments
 * procedure, and then marks the saved rows as unchanged in the event document. `init` stores the
 * user event, and `execute` reads its document. Modify rows are processed before create rows. The
 * object and document ids come from the first row and are reused for all rows, while each row
 * supplies its own key and comment text. Rows whose comment property is unchanged are skipped, and
 * the first SQL error stops the loop and sets status 2.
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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SetRecCommentsBusinessAction implements BusinessAction {

	private Logger log = Logger.getLogger(SetRecCommentsBusinessAction.class);
	
	/**
	 * The Userevent.
	 */
	protected UserEvent ue = null;

	/**
	 * Execute method. Stores the recommendation comments of the modified and created rows
	 * of the document.
	 * @param conn Database connection.
	 * @return The user event response.
	 * @throws BusinessActionExecuteException Default exception.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		
		try {
			Document document = ue.getDocument();
			// The modify rows come first, then the create rows, and this order decides which row
			// supplies the object and document ids below.
			List list = document.selectNodes("/data/object[@status = 'modify']");
			list.addAll( document.selectNodes("/data/object[@status = 'create']"));
			// Prepared before the emptiness check, so it is prepared even when there are no rows.
			cstmt = conn.prepareCall("{call EcDp_Document.SetDocumentComments(?, ?, ?, ?, ?)}");
			
			if (list != null && !list.isEmpty()){
				
				String objectId = null;
				String documentId = null;
				// The user id is resolved once per execution and sent with every call.
				String user = ECSessionContext.getUserId(ue.getUserPrincipal());
				
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					// Only the first processed row's OBJECT_ID and DOCUMENT_ID are read; the
					// values on later rows are ignored.
					if(objectId == null ){
						objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
						documentId = ((Element)object.selectSingleNode("property[@name=\"DOCUMENT_ID\"]")).attributeValue("datavalue");
					}
					String key = null;
					// Without a KEY property, the key is built from the line item, e.g.
					// LINE_ITEM_ID "L1" and LINE_ITEM_TYPE "QTY" give "L1_QTY".
					Element kElem = (Element)object.selectSingleNode("property[@name=\"KEY\"]");
					if(kElem != null){
					   key = kElem.attributeValue("datavalue");
					}else{
					   kElem = (Element)object.selectSingleNode("property[@name=\"LINE_ITEM_ID\"]");
					   key = kElem.attributeValue("datavalue");
					   
					   kElem = (Element)object.selectSingleNode("property[@name=\"LINE_ITEM_TYPE\"]");
					   key += "_" + kElem.attributeValue("datavalue");
					}
					
					Element comments = (Element)object.selectSingleNode("property[@name=\"REC_COMMENTS\"]");
					// When the comment itself did not change, there is no procedure call and the
					// row keeps its current status.
					if(comments.attributeValue("status").equals("unchanged"))continue;
					
					if(log.isDebugEnabled()){
						log.debug("Values found:");
						log.debug("ObjectId: "+objectId);
						log.debug("DocumentId: "+documentId);
						log.debug("Key: "+key);
						log.debug("Comments: "+comments.attributeValue("datavalue")+" - status: "+comments.attributeValue("status"));
					}

					cstmt.setString(1, objectId);
					cstmt.setString(2, documentId);
					cstmt.setString(3, key);
					cstmt.setString(4, comments.attributeValue("datavalue"));
					cstmt.setString(5, user);
					cstmt.execute();
					
					// Mark the row and its properties as unchanged, except for interest lines.
					if(key.indexOf("INTEREST") == -1){
					  // Once set to unchanged, the row no longer matches status selectors such as
					  // the ones above, if the same document is read again.
					  object.addAttribute("status", "unchanged");
					  Iterator pIt = object.elements().iterator();
					  while(pIt.hasNext()){
					  	Element prop = (Element)pIt.next();
					  	prop.addAttribute("status", "unchanged");
					  }	
					}
					
				}
			}
			// After an SQLException, rows processed earlier stay marked unchanged in the document,
			// and the rest are left untouched.
			response.setStatusCode(0);
		}catch(SQLException e){
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+ e.getMessage());
		} finally {			
			// The connection is not passed for cleanup; it comes from the caller.
			ConnectionFactory.cleanUp(null, cstmt, null);
		}
		
		
		return response;

	}

	/**
	 * Init method.
	 * @param userEvent The user event.
	 * @throws UnableToMakeBusinessAction Exception.
	 */	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		
		if (log.isDebugEnabled()){
			try {
				log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {				
				// The document is only serialized when debug logging is on, so this failure can
				// only happen then.
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}			
		}
	}

}
