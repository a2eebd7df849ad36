/*
 * Rewrites a result-set document into DAO form in place and returns the same document. Each
 * /data/class is renamed to the destination class and loses its system and '$'-named properties.
 * Each /data/object is renamed and stripped of its audit, OBJECT_ID and DAYTIME properties, and it
 * gets an id element built from OBJECT_ID and DAYTIME. Properties named field$target fold their
 * value into an attribute on the target property. The record_status_level argument then decides
 * where the captured audit values are written back as data* attributes, and any exception is
 * rethrown as a TransformerException.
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

public class ResultsetToDaoConverter implements IDocumentTransformer {
	
	private static final Logger LOG = Logger.getLogger(ResultsetToDaoConverter.class);
	
	@Override
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		
		try {
			
			LOG.info("ResultsetToDaoConverter transform started");
			
			// System columns removed from the class metadata.
			String excludeList = " DAYTIME RECORD_STATUS REV_NO REV_TEXT LAST_UPDATED_DATE LAST_UPDATED_BY CREATED_DATE CREATED_BY ";
			
			// class_name is written unchanged onto every class and object element.
			String destClassName = (String)args.get("class_name");
			String recordStatusLevel = (String)args.get("record_status_level");
			
			// A missing argument or anything other than property, object or none (ignoring case)
			// falls back to property. Valid values are lowercased so the later equals checks
			// match, e.g. "Object" becomes "object".
			if (recordStatusLevel == null
					|| !(recordStatusLevel.equalsIgnoreCase("property")
							|| recordStatusLevel.equalsIgnoreCase("object") || recordStatusLevel
							.equalsIgnoreCase("none"))
			) {
				recordStatusLevel = "property";
			}
			else
				recordStatusLevel = recordStatusLevel.toLowerCase();
			
			LOG.info("Dest class name is '" + destClassName + "', record status level is '" + recordStatusLevel + "'." );
			
			// Only class elements directly under the data root are handled, and only their direct
			// property children are filtered.
			List classes = data.selectNodes("/data/class"); // target metadata class...not 'from' class.					
			Iterator classIter = classes.iterator();
			
			while (classIter.hasNext()) {
				Element classElm = (Element) classIter.next();
				// change class name
				
				classElm.addAttribute("name", destClassName);
				List properties = classElm.selectNodes("property");
				// remove class level custom flag / system attributes / RECORD_STATUS etc.
				Iterator propIter = properties.iterator();
				
				while (propIter.hasNext()) {
					Element prop = (Element) propIter.next();
					String propName = prop.attributeValue("name");
					
					// The exclude list has spaces at both ends and the name is wrapped in spaces,
					// so only whole names match: REV_NO matches " REV_NO ", while a column named
					// REV would not, since " REV " does not occur. OBJECT_ID is not in the list,
					// so it stays in the class metadata even though it is removed from objects.
					if (propName.indexOf('$')>=0 || excludeList.indexOf(" "+propName+" ")>=0)
						classElm.remove(prop);
				}
			}
			
			List objects = data.selectNodes("/data/object");
			Iterator objIter = objects.iterator();
			
			while (objIter.hasNext()) {
			
				Element objElm = (Element) objIter.next();
				// change class name
				objElm.addAttribute("name", destClassName);
				// Each captured value starts empty, so an object that lacks a column still gets
				// empty audit attributes and an id without a daytime part.
				String objectId = "";
				String daytime = "";
				
				String last_updated_by="";
				String last_updated_date = "";
				String created_by = "";
				String created_date = "";
				String record_status = "";
				String rev_no = "";
				String rev_text = "";				
				
				// collapse overlays, flatten structure.
				List properties = objElm.selectNodes("property");
				Iterator propIter = properties.iterator();
				while (propIter.hasNext()) {
					Element prop = (Element) propIter.next();
					String propName = prop.attributeValue("name");
					
					if (propName.equals("LAST_UPDATED_BY")) {
						last_updated_by = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("LAST_UPDATED_DATE")) {
						last_updated_date = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("RECORD_STATUS")) {
						record_status = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("CREATED_BY")) {
						created_by = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("CREATED_DATE")) {
						created_date = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("REV_NO")) {
						rev_no = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("REV_TEXT")) {
						rev_text = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}

					else if(propName.equals("OBJECT_ID")) {
						objectId = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.equals("DAYTIME")) {
						daytime = prop.attributeValue("datavalue");
						objElm.remove(prop);
					}
					else if (propName.indexOf('$')>=0) {
						int splitIndex = propName.indexOf('$');
						String field = propName.substring(0, splitIndex);
						String destPropName = propName.substring(splitIndex + 1);

						String value = prop.attributeValue("datavalue");

						Element destElm = (Element)objElm
						.selectSingleNode("property[@name='" + destPropName + "']");
						if ("verificationStatus".equals(field) || "verificationText".equals(field))
							destElm.addAttribute(field,value);
						else destElm.addAttribute(field.toLowerCase(),value);

						objElm.remove(prop);
					}
				}
				
				// add <id>
				Element idElm = (Element)objElm.selectSingleNode("id");
				// An existing id element is reused, so running the transform again overwrites its
				// text rather than adding a second id.
				if (idElm == null) {
					idElm = objElm.addElement("id");
				}
				// For OBJECT_ID X1 and DAYTIME T0 the id text is X1$T0; with no DAYTIME property
				// it is just X1.
				idElm.setText(objectId + ("".equals(daytime) ? "" : "$" + daytime));
				
				
				// Every child element is walked, but only property elements are changed, so the id
				// element added above gets no audit attributes.
				if (!recordStatusLevel.equals("none")) {
					Iterator propIter1 = objElm.elementIterator();
					while (propIter1.hasNext()) {
						Element prop = (Element) propIter1.next();
						if (prop.getName().equals("property")) {
							
							// all levels will have lastUpdatedDate on property.
							prop.addAttribute("datalastupdateddate", last_updated_date);
							
							if (recordStatusLevel.equals("property")) {
								prop.addAttribute("datalastupdatedby", last_updated_by);
								prop.addAttribute("datarecordstatus", record_status);
								prop.addAttribute("datacreatedby", created_by);
								prop.addAttribute("datacreateddate", created_date);
								prop.addAttribute("datarevno", rev_no);
								prop.addAttribute("datarevtext", rev_text);
							}
						}
						
					}
				}
				
				// At object level the other audit values go once on the object element, while
				// datalastupdateddate appears both on each property and on the object.
				if (recordStatusLevel.equals("object")) {
					objElm.addAttribute("datalastupdateddate", last_updated_date);
					objElm.addAttribute("datalastupdatedby", last_updated_by);
					objElm.addAttribute("datarecordstatus", record_status);
					objElm.addAttribute("datacreatedby", created_by);
					objElm.addAttribute("datacreateddate", created_date);
					objElm.addAttribute("datarevno", rev_no);
					objElm.addAttribute("datarevtext", rev_text);
				}
			}
			
			LOG.info("ResultsetToDaoConverter transform completed" );
			 
			return data;
		}
		catch(Exception ex) {
			// Any failure, including a runtime error from a missing element, reaches callers only
			// as a TransformerException that carries the original cause.
			throw new TransformerException("ResultsetToDaoConverter transform failed, exception message is " + ex.getMessage(), ex);
		}
	}
}
