/*
 * Removes relation lookup properties from every object in the event XML. execute deletes, from
 * each /data/object, every child whose name attribute matches one of twenty names covering the
 * VAT1, VAT2, product and price concept relations. It then writes the document back to the event
 * and reports status 0. init must run first so that the event is set.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

public class RemoveRelationAttrFromXMLBusinessAction implements BusinessAction { 

   protected UserEvent ue = null;
  
   /** @see BusinessAction#execute */
   public Object execute(Connection con) throws BusinessActionExecuteException {
	   UserEventResponse response = new UserEventResponse();
	   // Each relation contributes its code or name, object id, new object id, related object id
	   // and role name; order does not matter because each name is removed on its own.
	   Vector attributeNames = new Vector();
	   attributeNames.add("VAT1_CODE");
	   attributeNames.add("VAT1_OBJECT_ID");
	   attributeNames.add("NEW_VAT1_OBJECT_ID");
	   attributeNames.add("VAT1_REL_OBJECT_ID");  
	   attributeNames.add("VAT1_ROLE_NAME");  
	   attributeNames.add("VAT2_CODE");
	   attributeNames.add("VAT2_OBJECT_ID");
	   attributeNames.add("NEW_VAT2_OBJECT_ID");  
	   attributeNames.add("VAT2_REL_OBJECT_ID");  
	   attributeNames.add("VAT2_ROLE_NAME");
	   
	   attributeNames.add("PRODUCT_NAME");
	   attributeNames.add("PRODUCT_OBJECT_ID");
	   attributeNames.add("NEW_PRODUCT_OBJECT_ID");  
	   attributeNames.add("PRODUCT_REL_OBJECT_ID");  
	   attributeNames.add("PRODUCT_ROLE_NAME");

	   attributeNames.add("PRICE_CONCEPT_NAME");
	   attributeNames.add("PRICE_CONCEPT_OBJECT_ID");
	   attributeNames.add("NEW_PRICE_CONCEPT_OBJECT_ID");  
	   attributeNames.add("PRICE_CONCEPT_REL_OBJECT_ID");  
	   attributeNames.add("PRICE_CONCEPT_ROLE_NAME");
	   
	   Document document = ue.getDocument();
	   // The object list is selected once and walked again for each name.
	   List list = document.selectNodes("/data/object");
		   
	   Enumeration enumeration = attributeNames.elements();
	   while (enumeration.hasMoreElements()) {
		   String attributeName = (String)enumeration.nextElement();
		   Iterator iter = list.iterator();
		   while (iter.hasNext()) {
			   Element object = (Element) iter.next();
			   // elements() is read again for each name, so properties detached for an earlier
			   // name are not visited again.
			   Iterator pIt = object.elements().iterator();
			   while (pIt.hasNext()) {
				   Element prop = (Element) pIt.next(); 
				   if (attributeName.equals(prop.attributeValue("name"))) {
					   prop.detach();
				   }
			   }
		   }
	   }
	   // The document was changed in place; setting it back hands the edited tree to the event.
	   ue.setDocument(document);

	   response.setStatusCode(0);
	   return response;
   }  

   /** @see BusinessAction#init */
   public void init(UserEvent userEvent)  throws UnableToMakeBusinessAction {
     this.ue = userEvent; 
   }  
}
