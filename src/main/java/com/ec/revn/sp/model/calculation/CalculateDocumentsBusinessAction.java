package com.ec.revn.sp.model.calculation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>Description: 
 * 			a business action to be used in the calculation of an ECREVN document
 * 
 *          It reads the key information of each document from the input
 *          and then kicks off the calculations.
 *          
 *          This business action should only be used for the calculating of ECREVN 
 *          documents because there calculations depend on the PaymentTerms to be in  
 *          place
 *          
 *          The input is a list of /data/object elements, each holding the properties
 *          OBJECT_ID, CONTRACT_DOC_ID, DAYTIME, DOCUMENT_DATE and DOCUMENT_KEY
 *          with their value in the datavalue attribute.
 *
 *	The out put is the execution of the LineItemCalc and DueDateCalc so that any
 *  new items are generated and due dates put in place.
 * </p>
 * 
 *
 */
public class CalculateDocumentsBusinessAction implements BusinessAction {

	protected final Logger log = Logger.getLogger(getClass());
	protected UserEvent ue = null;

 	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ec.eccore.controller.event.BusinessAction#execute()
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		// make the response
		UserEventResponse response = new UserEventResponse();
		
		Document document = this.ue.getDocument();
	    // Each /data/object element is one document. An empty list does nothing and returns status
	    // 0.
	    List objList = document.selectNodes("/data/object");
		
		try {
		
			Iterator iter = objList.iterator();
			while (iter.hasNext()) {
				Element object = (Element)iter.next();
				
				// Every property must be present. A missing one causes a NullPointerException,
				// which is caught below as status 2. OBJECT_ID is used as the contract id.
				Element property = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
				String contractID = property.attributeValue("datavalue");
				
				property = (Element)object.selectSingleNode("property[@name=\"CONTRACT_DOC_ID\"]");
				String contractDocID = property.attributeValue("datavalue");
				
				property = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]");
				String daytime = property.attributeValue("datavalue");
				
				property = (Element)object.selectSingleNode("property[@name=\"DOCUMENT_DATE\"]");
				String docDate = property.attributeValue("datavalue");

				property = (Element)object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
				String docKey = property.attributeValue("datavalue");

				if (this.log.isDebugEnabled()) {
					this.log.debug("Calculating document: " + docKey);
				}
	
				// perform the line item calculation using the LineItemCalc
				LineItemCalc liCalc = new LineItemCalc();
				// Line items are calculated before due dates for each document.
				liCalc.executeCalc(conn, contractID, docKey, null, docDate);
				
				// perform the due date calculation using the DueDateCalc
				DueDateCalc ddCalc = new DueDateCalc();
				ddCalc.executeCalc(conn, contractID, contractDocID, docKey, daytime, docDate);
			}
			
			response.setStatusCode(0);
		
		} catch (Exception e) {
			// Any exception stops processing, so the remaining objects are not calculated.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}

		// Nothing is opened here, so no cleanup is needed.
		return response;
	}


	
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
        if (this.log.isDebugEnabled()) {
            try {
                this.log.debug("Recieved xml for CalculateDocumentsBusinessAction: \n" + XMLFormatHelper.toXml(this.ue.getDocument()));
            } catch (IOException e) {
            	throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
	}
}
