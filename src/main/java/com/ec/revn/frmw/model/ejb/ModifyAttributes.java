/*
 * Sets one XML attribute per configured update on property or label elements under /data/<scope>,
 * but only when every configured check passes. transform first evaluates numbered checks in order
 * and returns the document untouched on the first one that fails. It then walks numbered updates
 * and calls update for each, adding up the counts that update returns. Any exception, including a
 * blank attribute name, is wrapped in a TransformerException.
 */
package com.ec.revn.frmw.model.ejb;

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
 * Sets attributes on property (or label) elements of the document, after all
 * configured checks have passed.
 */
public class ModifyAttributes implements IDocumentTransformer {
	
	private static final Logger LOG = Logger.getLogger(ModifyAttributes.class);

	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		
		// Checks are given as checkN_value1, checkN_value2 and checkN_operator;
		// updates as propertyN_name, attributeN_name and attributeN_value.
		try {
			
			LOG.info("ModifyAttributes transform started");
			
			// The scope becomes a path segment in the XPath, so "object" targets /data/object and
			// the default targets /data/class.
			String scope = "class";
			if( args.get("scope") != null ) scope = args.get( "scope" ).toString();
			int i = 0;
			while( true ){
				i++;
				String seq = Integer.toString(i);
				
				Object val1 = args.get( "check"+seq+"_value1" );
				Object val2 = args.get( "check"+seq+"_value2" );
				
				// Numbering must be continuous: the loop ends at the first index where both values
				// are absent, so after check1 and check3 only check1 is evaluated.
				if( val1 == null && val2 == null ){
					LOG.info("All check values matches operators, continuing transform.");
					// All check values matches operators
					break;
				}
				
				String op = (String)args.get( "check"+seq+"_operator" );
				
				// Values are compared with equals, so one null and one non-null value count as
				// unequal; for example val1="A" with val2 absent gives eq=false.
				boolean eq = ((val1 == null && val2 == null) || (val1 != null && val2 != null && val1.equals( val2 )));
				LOG.debug("Check "+seq+": val1='"+val1+"', val2='"+val2+"', op='"+op+"', eq="+eq );
				// The operator is compared ignoring case; any value other than "notequal", or none
				// at all, means the values must be equal.
				if( op != null && op.equalsIgnoreCase("notequal") ){
					if( eq ){
						// One check values are equal and operator is not equal, no updates needed
						LOG.info("Check values are equal and operator is 'not equal', skipping transform.");
						return data;
					}
				}else if( !eq ){
					// One check values are not equal and operator is equal, no updates needed
					LOG.info("Check values are not equal and operator is 'equal', skipping transform.");
					return data;
				}
			}
			
			i = 0;
			int numUpdates = 0;
			while( true ){
				i++;
				String seq = Integer.toString(i);
				String property = (String)args.get( "property"+seq+"_name" );
				String attribute = (String)args.get( "attribute"+seq+"_name" );
				String value = (String)args.get( "attribute"+seq+"_value" );
				// Updates end at the first index without a property name, even if an attribute
				// name exists for that index.
				if( property == null ) break;
				if( attribute == null || attribute.length() == 0 ) throw new Exception("Missing or empty attribute"+seq+"_name in ModifyAttributes.");
				// A missing value is written as an empty attribute rather than being skipped.
				value = (value == null ? "" : value);
	
				// BOTH_ALL and BOTH both update the class and object sections; they differ only
				// inside update, where BOTH_ALL also pulls in labels.
				if( "BOTH_ALL".equals(scope.toUpperCase()) ){
					numUpdates += update( scope, data, property, "class", attribute, value );
					numUpdates += update( scope, data, property, "object", attribute, value );
				}else if( "BOTH".equals(scope.toUpperCase()) ){
					numUpdates += update( scope, data, property, "class", attribute, value );
					numUpdates += update( scope, data, property, "object", attribute, value );
				}else{
					numUpdates += update( scope, data, property, scope, attribute, value );
				}
			}
			
			LOG.info("ModifyAttributes transform completed, "+numUpdates+" attributes modified");
			
			return data;
						
		} catch (Exception ex) {
			throw new TransformerException( "ModifyAttributes transform failed, exception message is "+ex.getMessage(), ex );
		}

	}
	
	public int update( String inScope, Document data, String property, String scope, String name, String value ){
		int numUpdates = 0;
		String xpath = "/data/"+scope+"/property"+(property.equals("%") ? "" : ("[@name='"+property+"']"));
		LOG.debug("Using xpath "+xpath);
		List list = data.selectNodes(xpath);
		// Labels are searched only when no property matched, unless the caller's scope is
		// BOTH_ALL, which always adds them.
		if( list.size() == 0 || "BOTH_ALL".equals(inScope.toUpperCase()) ){
			xpath = "/data/"+scope+"/label"+(property.equals("%") ? "" : ("[@name='"+property+"']"));
			LOG.debug("Using xpath "+xpath);
			list.addAll(data.selectNodes(xpath));
		}
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element prop = (Element) iter.next();
			LOG.debug("Found property '"+prop.attributeValue("name")+"', \t "+name+"="+value);
			// dom4j replaces an existing attribute of the same name, so a repeated run overwrites
			// the value instead of duplicating it.
			prop.addAttribute( name, value );
			numUpdates++;
		}
		return numUpdates;
	}

}
