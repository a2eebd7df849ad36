/*
 * Recalculates the sort order of the transactions under one document by calling
 * EcDp_Transaction.SetAllTransSortOrder with a document key taken from the screen arguments. The
 * call is made when the FORCE_UPDATE argument is true, when the event document creates any object,
 * or when a modified object has one of eight date properties with status modify. Without a
 * DOCUMENT_KEY argument nothing is called and the status stays 0. An SQLException or EJBException
 * sets status 2 without a message text.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Updates document transactions sort order.
 */
public class UpdateDocumentTransactionSortOrderBusinessAction extends AbstractBusinessAction {
	
	private static final Logger log = Logger.getLogger(UpdateDocumentTransactionSortOrderBusinessAction.class.getName());

	protected UserEvent ue = null;
	/**
	 * Replaced by a new response on each execute call and returned from it.
	 */
	UserEventResponse response;
	
	/**
	 * Its single parameter is the document key.
	 */
	private static String updateSortOrderSql = "call EcDp_Transaction.SetAllTransSortOrder(?)";

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		response = new UserEventResponse();
		
		Document document = ue.getDocument();
		// Success is the default, and only the two catch blocks change it.
		response.setStatusCode(0);

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		try {
			
			String documentKey = null;
			boolean forceUpdate = false;
			
			// screenArgXML is inherited from AbstractBusinessAction. Argument names are compared
			// case-insensitively, values are resolved against the event, and a repeated argument
			// overwrites the earlier value.
			Iterator i = screenArgXML.elementIterator("arg");
			while(i.hasNext()){
				Element param = (Element)i.next();
				
				if("DOCUMENT_KEY".equalsIgnoreCase(param.attributeValue("name"))){
					documentKey = (String)xmlResolveArgs.resolveArgumentValue(param, ue);
				}
				
				if("FORCE_UPDATE".equalsIgnoreCase(param.attributeValue("name"))){
					// Only the value TRUE, in any letter case, forces the update; any other value,
					// including null, leaves it off.
					forceUpdate = "TRUE".equalsIgnoreCase((String)xmlResolveArgs.resolveArgumentValue(param, ue));
				}
			}

			
			if(documentKey != null) {
				
				// A forced update skips the document scan because of short-circuit evaluation.
				if(forceUpdate || shouldUpdateSortOrder(document)) {
					
					if(log.isDebugEnabled()) {
						log.debug("Executing: " + updateSortOrderSql);
					}
					
					ps = conn.prepareStatement(updateSortOrderSql);
					ps.setString(1, documentKey);
					// The returned result set is never read; it is kept only so the finally block
					// can close it.
					rs = ps.executeQuery();
					
					if(log.isDebugEnabled()) {
						log.debug(String.format("Sort order of transactions under document %s have been updated.", documentKey));
					}

				} else {
					if(log.isDebugEnabled()) {
						log.debug(String.format("No need to uppdate sort order of transactions under document %s.", documentKey));
					}
				}
			}
		} catch (SQLException e) {
			log.error(e.toString());
			e.printStackTrace();
			response.setStatusCode(2);
		} catch (EJBException e) {
			log.error(e.toString());
			e.printStackTrace();
			response.setStatusCode(2);
		}finally{
			ConnectionFactory.cleanUp(ps, rs);
		}
		return response;

	}
	
	@SuppressWarnings("unchecked")
	private boolean shouldUpdateSortOrder(Document document) {
		
		// True if we're creating a new transaction
		List newList = document.selectNodes("/data/object[@status = 'create']");
		// Creating any object counts as a change, whatever its properties.
		if(newList.size() > 0)
			return true;
		
		// True if the dates are changed for a transaction
		List list = document.selectNodes("/data/object[@status = 'modify']");
		boolean result = false;

		Element tempEl = null;
		Iterator iter = list.iterator();

		while (iter.hasNext()) {
			Element object = (Element) iter.next();

			// Once result is true, the remaining checks are skipped by short-circuit evaluation,
			// and the break after them ends the scan at the first matching object.
			result = result || checkValueStatus(object, "SUPPLY_FROM_DATE", "modify");
			result = result || checkValueStatus(object, "SUPPLY_TO_DATE", "modify");
			result = result || checkValueStatus(object, "BL_DATE", "modify");
			result = result || checkValueStatus(object, "LOADING_DATE_COMPLETED", "modify");
			result = result || checkValueStatus(object, "DELIVERY_DATE_COMPLETED", "modify");
			result = result || checkValueStatus(object, "LOADING_DATE_COMMENCED", "modify");
			result = result || checkValueStatus(object, "DELIVERY_DATE_COMMENCED", "modify");
			result = result || checkValueStatus(object, "TRANSACTION_DATE", "modify");
			
			if(result)
				break;
		}

		return result;
	}
	
	private boolean checkValueStatus(Element object, String attributeName, String status) {
		
		// A null status becomes an empty string, which never matches a property that has a status
		// attribute, because attributeValue gives null for an absent one.
		status = status == null ? "" : status;
		
		Element tempEl = (Element) object.selectSingleNode(String.format("property[@name=\"%s\"]", attributeName));
		if (tempEl != null) {
			// For example, a BL_DATE property with status modify gives true when asked for modify,
			// and a BL_DATE property without a status attribute gives false.
			return status.equals(tempEl.attributeValue("status"));
		} else {
			return false;
		}
	}
	

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;

		// The document is formatted only at debug level, so the IOException, and the
		// UnableToMakeBusinessAction it turns into, can only happen when debug logging is on.
		if(log.isDebugEnabled()){
			try {
				log.debug("Recieved xml for UpdateDocumentTransactionSortOrderBusinessAction: \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
