/*
 * Strips the EXTRA_IN_USE property elements from each /data/object row of the user event's
 * document. init stores the event. execute edits the document in place and writes it back to the
 * event. It answers with status 0 in every case, including when there are no rows.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * Removes all EXTRA_IN_USE properties from the rows in /data/object
 *
 */

@SuppressWarnings("unchecked")
public class PrepareStreamItemBusinessAction implements BusinessAction {

	protected UserEvent ue = null;
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		Document document = ue.getDocument();
		List objectList = document.selectNodes("/data/object");
		
		if(!objectList.isEmpty()){
 			
			// Matches are collected first and detached only after both loops finish, so the
			// property lists being walked do not change during iteration.
			Vector<Element> detachVector = new Vector<Element>();
			
			Iterator iter = objectList.iterator();
            while (iter.hasNext()) {
                Element object = (Element) iter.next();
                Iterator pIt = object.elementIterator("property");
                while (pIt.hasNext()) {              	
                  	Element prop = (Element) pIt.next();
                   	// Only the name attribute is compared, so a property without a name attribute
                   	// is kept.
                   	if("EXTRA_IN_USE".equals(prop.attributeValue("name"))) {
                		detachVector.addElement(prop);
                	}	
                }
            }
            
            for(int i = 0 ; i <= detachVector.size()-1 ; i++) {
            	((Node) detachVector.elementAt(i)).detach();
            }
            
            ue.setDocument(document);			
		}
		response.setStatusCode(0);
		
		return response;
	}

	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}

}
