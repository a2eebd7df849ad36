/*
 * Turns a list of objects into a query document. Each /data/object in the input contributes its
 * EC_DATA_CLASS and OBJECT_TYPE, and the output has one class element per distinct data class,
 * plus object filters for node classes and for ALLOC_REVN_STREAM. The query header carries
 * recordstatus false and the literal markers $FROMDATE$ and $TODATE$, and a NETWORK_EDITOR_META
 * class element always precedes the collected classes. No state is kept between calls.
 */
package com.ec.revn.cd.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds an object query for the <b>Network Node/Connection Table view</b> from the data classes
 * found in the incoming document.
 */
public class NetworkEditorDynamicQueryTransformer implements
	IDocumentTransformer {
    private static final Logger LOG = Logger
	    .getLogger(NetworkEditorDynamicQueryTransformer.class);

    @Override
    public Document transform(Document data, Map args, ViewEvent viewEvent)
	    throws TransformerException {
	try {
	    LOG.debug("REVN: DynamicNodeStreamQueryTransformer transform started");
	    Document result = DocumentHelper.createDocument();
	    Element dataElm = result.addElement("data");
	    Element queryElm = dataElm.addElement("query");
	    queryElm.addElement("recordstatus").setText("false");
	    queryElm.addElement("fromdate").setText("$FROMDATE$");
	    queryElm.addElement("todate").setText("$TODATE$");

	    dataElm.addElement("class").addAttribute("name", "NETWORK_EDITOR_META");

	    // First extract all data classes
	    HashMap<String, String> classes = new HashMap<String, String>();
	    List objects = data.selectNodes("/data/object");
	    Iterator objIt = objects.iterator();
	    while (objIt.hasNext()) {
	    	Element objElm = (Element) objIt.next();
	    	String dataClass = null;
	    	String type = null;
	    	Iterator propIt = objElm.elementIterator();
	    	while (propIt.hasNext()) {
	    		Element propElm = (Element) propIt.next();
	    		String name = propElm.attributeValue("name");
	    		// Properties are matched by their name attribute, case-sensitively, and their
	    		// value is read from datavalue; an object without a non-empty EC_DATA_CLASS is
	    		// skipped.
	    		if (name != null && name.equals("EC_DATA_CLASS")) {
	    			dataClass = propElm.attributeValue("datavalue");
	    		} else if (name != null && name.equals("OBJECT_TYPE")) {
	    			type = propElm.attributeValue("datavalue");
	    		}
	    	}
	    	if (dataClass != null && dataClass.length() > 0) {
	    		LOG.debug("Found data class: " + dataClass + ", type is: " + type);
	    		classes.put(dataClass, type);
	    	}
	    }

	    // Add the object query for all data classes
	    Iterator classIt = classes.entrySet().iterator();
	    while (classIt.hasNext()) {
	    	Map.Entry entry = (Map.Entry) classIt.next();
	    	String name = (String) entry.getKey();
	    	String type = (String) entry.getValue();
	    	LOG.debug("Adding data class " + name + " of type " + type + " to query");
	    	dataElm.addElement("class").addAttribute("name", name);
	    	// If the current data class is a node, then query for node objects as well.
	    	if (type != null && type.equalsIgnoreCase("NODE")) {
	    		Element objElm = dataElm.addElement("object").addAttribute("name", name);
	    		if (name.equals("WELL")) {
	    			Element propElm = objElm.addElement("property");
	    			propElm.addAttribute("name", "OBJECT_ID");
	    			propElm.addAttribute("datavalue", "-");
	    			propElm.addAttribute("operator", "=");
	    		}
	    	}
	    	// ALLOC_REVN_STREAM gets a CLASS_NAME = STREAM filter whatever its type, so a
	    	// NODE-typed entry of that name would carry two object elements.
	    	if (name.equals("ALLOC_REVN_STREAM")) {
	    		Element objElm = dataElm.addElement("object")
	    		.addAttribute("name", name);
	    		Element propElm = objElm.addElement("property");
	    		propElm.addAttribute("name", "CLASS_NAME");
	    		propElm.addAttribute("datavalue", "STREAM");
	    		propElm.addAttribute("operator", "=");
	    	}
	    }

	    if (LOG.isDebugEnabled()) {
	    	LOG.debug("REVN: DynamicNodeStreamQueryTransformer transform completed.");
	    }
	    return result;
	} catch (Exception ex) {
	    throw new TransformerException(
		    "REVN: DynamicNodeStreamQueryTransformer transform failed, exception message is "
		    + ex.getMessage(), ex);
	}
    }
}
