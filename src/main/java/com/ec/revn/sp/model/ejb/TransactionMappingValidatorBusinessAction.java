/*
 * Rejects a submission in which a modified object has an empty VAT code. execute passes all
 * /data/object elements to checkVatCode. A false result becomes an exception caught in the same
 * method, which gives status 2 and the text ERR-00001: VAT Code cannot be empty. When the check
 * passes, the document is set back on the event and status 0 is returned.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TransactionMappingValidatorBusinessAction implements
		BusinessAction {

	private static final Logger LOG = Logger.getLogger(TransactionMappingValidatorBusinessAction.class);

	protected UserEvent ue = null;

	public Object execute(Connection con)
			throws BusinessActionExecuteException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Running TransactionMappingValidatorBusinessAction.execute()");
		}
		
		UserEventResponse response = new UserEventResponse();

		try {
			Document document = ue.getDocument();
			List list = document.selectNodes("/data/object");
			
			if(!checkVatCode(list,response))
				throw new Exception("VAT Code cannot be empty.");
			else
				if (LOG.isDebugEnabled())
					LOG.debug("VAT Code validated successfully.");
			
			if (LOG.isDebugEnabled())
				LOG.debug("Transaction Mapping validated successfully.");
			ue.setDocument(document);
			response.setStatusCode(0);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.warn(e.getMessage());
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}

		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}

	/**
	 * Returns false when any object whose status is modify, in any letter case, has a VAT_CODE
	 * property with a missing or empty datavalue. Objects that lack the property or are not
	 * modified are skipped. For example, one modified object with an empty datavalue makes the
	 * result false even if every other object is filled.
	 */
	private boolean checkVatCode(List list, UserEventResponse response) {
		boolean retValue = true;

		try {
			Iterator iter = list.iterator();
			String vatCode="";
			while (iter.hasNext()) {
				Element object = (Element) iter.next();
				if (object.attributeValue("status") != null
						&& "modify".equalsIgnoreCase(object
								.attributeValue("status"))) {
					Element vatCodeNode = (Element) object
							.selectSingleNode("property[@name=\"VAT_CODE\"]");
					if (vatCodeNode != null) {
						vatCode = vatCodeNode.attributeValue("datavalue");
						if(vatCode == null || vatCode.equals("")){
							retValue = false;
						}
					}
				}
			}
		} catch (Exception e) {
			// An error during the scan marks the response with status 2 and the VAT message, and
			// the flag found so far is still returned to execute.
			LOG.warn(e.getMessage());
			response.setStatusCode(2);
			response.setText("VAT Code cannot be empty.");
		}

		return retValue;
	}
}
