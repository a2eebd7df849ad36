/*
 * Reshapes a class-and-object XML document for the destination class named by the "class_name"
 * argument, editing it in place and returning the same document. The first pass renames every
 * /data/class element and strips its housekeeping property definitions and any property whose name
 * contains '$'. The second pass renames every /data/object element and moves its housekeeping
 * property values into data* attributes on the object. It also stores the REL_ID value as the text
 * of the object's id child.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * @description
 * <pre>
 * Renames classes and objects to the destination class given by the
 * "class_name" argument and moves the record housekeeping properties
 * of each object into attributes on the object element.
 * </pre>
 */
public class CompanySplitsTransformer implements IDocumentTransformer
{

	private static final Logger LOG = Logger.getLogger(CompanySplitsTransformer.class);

	
    /*
     * (non-Javadoc)
     * 
     * @see com.ec.eccore.util.transform.IDocumentTransformer#transform(org.dom4j.Document,
     * java.util.Map, com.ec.eccore.controller.event.ViewEvent)
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException
    {
        // The excludeList will consist of all the values that needs to be
        // excluded from a <class> node
        String excludeList = " REL_ID RECORD_STATUS REV_NO REV_TEXT LAST_UPDATED_DATE LAST_UPDATED_BY CREATED_DATE CREATED_BY ";
        
        // destClassName is the destination class
        String destClassName = (String) args.get("class_name");
        LOG.debug("Destination class is " + destClassName);
        
        //  variables used in this function
        Element classElm;
        Element prop;
        Element objElm;
        Element idElm;

		
		List classes = data.selectNodes("/data/class");
		Iterator classIter = classes.iterator();
		while (classIter.hasNext()){
			classElm = (Element) classIter.next();
			// Sets or overwrites the name attribute, so every class element carries the same
			// destination name.
			classElm.addAttribute("name", destClassName);
			
			List properties = classElm.selectNodes("property");
			Iterator propIter = properties.iterator();
			while (propIter.hasNext()){
				prop = (Element) propIter.next();


		         String propName = prop.attributeValue("name");
		         // Names are matched with a space on each side, so only whole entries count. For
		         // example, REV_NO matches " REV_NO ", but a property named REV finds no " REV "
		         // and is kept.
		         if(propName.indexOf('$') >= 0 || excludeList.indexOf(" " + propName + " ") >= 0)
		         {
		             // The loop walks the list that selectNodes returned, not the element's own
		             // content, so removing the property here does not disturb the iteration.
		             classElm.remove( prop );
		         }

			}
			
		}
		
		
		String objectId = ""; 
		String last_updated_by= "";  
		String last_updated_date= "";
		String created_by= ""; 
		String created_date= "";
		String record_status = ""; 
		String rev_no= ""; 
		String rev_text = "";
		
		List objects = data.selectNodes("/data/object");
		Iterator objIter = objects.iterator();
		while (objIter.hasNext()){
			objElm = (Element) objIter.next();
			objElm.addAttribute("name", destClassName);
			
			
			// Reset for each object so a value from the previous object never carries over. A
			// property the object lacks leaves its attribute as an empty string.
			objectId = ""; 
			last_updated_by= "";  
			last_updated_date= "";
			created_by= ""; 
			created_date= "";
			record_status = ""; 
			rev_no= ""; 
			rev_text = "";
			
			List properties = objElm.selectNodes("property");
			Iterator propIter = properties.iterator();
			while (propIter.hasNext()){
				prop = (Element) propIter.next();
				String propName = prop.attributeValue("name");
				// Each housekeeping property's datavalue is captured and the property removed.
				// DAYTIME is removed without its value being kept, and every other property stays
				// on the object.
				if (propName.equals("LAST_UPDATED_BY")){
					last_updated_by = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("LAST_UPDATED_DATE")){
					last_updated_date = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("RECORD_STATUS")){
					record_status = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("CREATED_BY")){
					created_by = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("CREATED_DATE")){
					created_date = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("REV_NO")){
					rev_no = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("REV_TEXT")){
					rev_text = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("REL_ID")){
					objectId = prop.attributeValue("datavalue");
					objElm.remove(prop);
				
				} else if (propName.equals("DAYTIME")){
					objElm.remove(prop);
				}

			}
			
	         // Reuses an existing id child or creates one, then sets its text to the REL_ID value.
	         // That value is an empty string when the object had no REL_ID property.
	         idElm = (Element)objElm.selectSingleNode("id");
	         if (idElm==null){
	             idElm = objElm.addElement("id");
	         }
	         idElm.setText(objectId);

	         // The captured values become attributes on the object itself. For example, a
	         // CREATED_BY property with datavalue X becomes datacreatedby="X".
	         objElm.addAttribute("datalastupdateddate",last_updated_date);
	         objElm.addAttribute("datalastupdatedby",last_updated_by);
	         objElm.addAttribute("datarecordstatus",record_status);
	         objElm.addAttribute("datacreatedby", created_by);
	         objElm.addAttribute("datacreateddate", created_date);
	         objElm.addAttribute("datarevno", rev_no);
	         objElm.addAttribute("datarevtext",rev_text);
		}		

        return data;
    }
}
