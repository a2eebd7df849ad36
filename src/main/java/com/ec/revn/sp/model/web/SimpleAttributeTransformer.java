/*
 * Conditionally sets one attribute on one property of each /data/object. When the check_attr
 * attribute of the check_prop property equals check_value, attribute attr_name on property
 * prop_name is set to attr_value. All six settings are read from args once, before the loop. At
 * debug level the whole document is logged before and after, and the same document is returned
 * after being changed in place.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SimpleAttributeTransformer implements IDocumentTransformer {
	private Logger log = Logger.getLogger(SimpleAttributeTransformer.class);

	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		
		// Serialising only happens at debug level; an IOException from it is printed and the
		// transform goes on.
		if(log.isDebugEnabled()){
			try {
				log.debug("BEFORE TRANSFORM " + XMLFormatHelper.toXml(data));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		String  value = null;
		String	propName = (String)args.get("prop_name");
		String	attrName = (String)args.get("attr_name");
		String	attrValue = (String)args.get("attr_value");

		String check_prop = (String)args.get("check_prop");
		String check_attr = (String)args.get("check_attr");
		String check_value = (String)args.get("check_value");
		
		if(log.isDebugEnabled()){
			log.debug("Recieved arguments: check_prop: " + check_prop + 
					",  check_attr: " + check_attr + ", check_value: " + check_value + 
					", prop_name: " + propName + ", attr_name: " + attrName + ", attr_value: " + attrValue);
		}

		List objects = data.selectNodes("/data/object");
		Iterator objIter = objects.iterator();
		
		while(objIter.hasNext()){
			Element objElm = (Element) objIter.next();
			
			// The names are placed between double quotes inside the XPath predicate.
			Element checkelm = (Element)objElm
			.selectSingleNode("property[@name=\"" + check_prop + "\"]");

			// The check property must exist on every object and carry check_attr. Otherwise a null
			// checkelm or value throws a NullPointerException here or below, and it is not wrapped
			// in a TransformerException.
			value = checkelm.attributeValue(check_attr);
			
			if(log.isDebugEnabled()){
				log.debug("Found value " + value + " on check_prop/check_attr " + check_prop + "/" + check_attr);
			}
			
			// The comparison is exact and case-sensitive: check_value "Y" matches "Y" but not "y".
			if(value.equals(check_value)){
				Element elm = (Element)objElm
				.selectSingleNode("property[@name=\"" + propName + "\"]");
				
				elm.addAttribute(attrName, attrValue);
				
				if(log.isDebugEnabled()){
					log.debug("Setting value " + attrValue + " on prop_name/attr_name " + propName + "/" + attrName );
				}
			}
		}
		
		if(log.isDebugEnabled()){
			try {
				log.debug("AFTER TRANSFORM " + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

}
