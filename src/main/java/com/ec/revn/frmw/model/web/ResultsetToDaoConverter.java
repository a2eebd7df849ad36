/*
 * Rewrites a dom4j result-set document in place so that it describes one destination class, named
 * by the class_name argument. Class entries under /data/class lose every property whose name
 * contains '$' or appears in the exclude list. For each /data/object entry, the code reads the
 * audit columns into locals and folds 'prefix$TARGET' properties into attributes on the TARGET
 * property. It then removes excluded properties and builds an id from OBJECT_ID and DAYTIME. Last,
 * it copies the audit values onto the properties or the object, according to record_status_level.
 * The same document is returned, and any exception is wrapped in a TransformerException.
 */
package com.ec.revn.frmw.model.web;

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
 * This will convert a queried resultset into a Data Access Object.
 * 
 * This converter removes excluded and "$" fields from the class info and
 * moves "$" field values of the objects onto their target properties.
 */
public class ResultsetToDaoConverter implements IDocumentTransformer {

	private static final Logger cat = Logger.getLogger(ResultsetToDaoConverter.class.getName());

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

		try {
			cat.info("ResultsetToDaoConverter transform started");

			// Each name is padded with a space on both sides, so the lookup of ' NAME ' matches
			// whole names only. A user list replaces this list entirely and needs the same
			// padding, or its first and last names never match.
			String excludeList = " DAYTIME RECORD_STATUS REV_NO REV_TEXT LAST_UPDATED_DATE LAST_UPDATED_BY CREATED_DATE CREATED_BY ";
			String destClassName = (String) args.get("class_name");
			String recordStatusLevel = (String) args.get("record_status_level");

			String userExcludeList = (String) args.get("exclude_list");
			if (userExcludeList != null && !"".equals(userExcludeList)) {
				excludeList = userExcludeList;
			}

			// Null or any other word falls back to 'property'. Accepted values are lower-cased so
			// that the later case-sensitive equals checks see one spelling.
			if (recordStatusLevel != null
					&& (recordStatusLevel.equalsIgnoreCase("property")
							|| recordStatusLevel.equalsIgnoreCase("object") || recordStatusLevel
								.equalsIgnoreCase("none"))) {
				recordStatusLevel = recordStatusLevel.toLowerCase();
			} else {
				recordStatusLevel = "property";
			}

			cat.info("Dest class name is '" + destClassName
					+ "', record status level is '" + recordStatusLevel
					+ "', exclude List is: " + excludeList + ".");

			// Convert class info ---------------------------------------------
			List classes = data.selectNodes("/data/class");
			Iterator classIter = classes.iterator();

			while (classIter.hasNext()) {
				Element classElm = (Element) classIter.next();

				// simplify name to dest class name
				classElm.addAttribute("name", destClassName);

				List properties = classElm.selectNodes("property");
				Iterator propIter = properties.iterator();
				while (propIter.hasNext()) {
					Element prop = (Element) propIter.next();
					String propName = prop.attributeValue("name");
					// A name such as 'UNIT$QTY' is dropped because it only carries a value for
					// QTY.
					if (propName.indexOf('$') >= 0
							|| excludeList.indexOf(" " + propName + " ") >= 0) {
						classElm.remove(prop);
					}

				}
			}

			// Convert object info ---------------------------------------------
			List objects = data.selectNodes("/data/object");
			Iterator objIter = objects.iterator();

			while (objIter.hasNext()) {
				Element objElm = (Element) objIter.next();

				// simplify name to dest class name
				objElm.addAttribute("name", destClassName);

				// process all properties
				String objectId = "";
				// Audit values default to empty strings, so an object without a column still gets
				// an empty attribute, and gets an id like '42$' when DAYTIME is absent.
				String daytime = "";
				String last_updated_by = "";
				String last_updated_date = "";
				String created_by = "";
				String created_date = "";
				String record_status = "";
				String rev_no = "";
				String rev_text = "";

				List properties = objElm.selectNodes("property");
				Iterator propIter = properties.iterator();
				while (propIter.hasNext()) {
					Element prop = (Element) propIter.next();
					String propName = prop.attributeValue("name");

					// These columns are only captured here; they are removed only if they also
					// appear in the exclude list checked below.
					if (propName.equals("LAST_UPDATED_BY")) {
						last_updated_by = prop.attributeValue("datavalue");
					} else if (propName.equals("LAST_UPDATED_DATE")) {
						last_updated_date = prop.attributeValue("datavalue");
					} else if (propName.equals("RECORD_STATUS")) {
						record_status = prop.attributeValue("datavalue");
					} else if (propName.equals("CREATED_BY")) {
						created_by = prop.attributeValue("datavalue");
					} else if (propName.equals("CREATED_DATE")) {
						created_date = prop.attributeValue("datavalue");
					} else if (propName.equals("REV_NO")) {
						rev_no = prop.attributeValue("datavalue");
					} else if (propName.equals("REV_TEXT")) {
						rev_text = prop.attributeValue("datavalue");
					} else if (propName.equals("OBJECT_ID")) {
						objectId = prop.attributeValue("datavalue");
					} else if (propName.equals("DAYTIME")) {
						daytime = prop.attributeValue("datavalue");
					} else if (propName.indexOf('$') >= 0) {

						// Example: property 'UNIT$QTY' with datavalue 'kg' becomes attribute
						// unit='kg' on the property named QTY, and the UNIT$QTY element is
						// removed.
						int splitIndex = propName.indexOf('$');
						String field = propName.substring(0, splitIndex);
						String destPropName = propName
								.substring(splitIndex + 1);
						String value = prop.attributeValue("datavalue");

						Element destElm = (Element) objElm
								.selectSingleNode("property[@name='"
										+ destPropName + "']");

						// Only these two prefixes keep their case; every other prefix is
						// lower-cased.
						if ("verificationStatus".equals(field)
								|| "verificationText".equals(field)) {
							// keep the field name as is
							destElm.addAttribute(field, value);
						} else {
							// lower case the field name
							destElm.addAttribute(field.toLowerCase(), value);
						}
						objElm.remove(prop);
					}

					// This runs for every property, including captured audit columns, so with the
					// default list DAYTIME is read first and then dropped.
					if (excludeList.indexOf(" " + propName + " ") >= 0) {
						objElm.remove(prop);
					}

				}

				// -----------------------------
				// create object id element
				Element idElm = (Element) objElm.selectSingleNode("id");
				// An existing id child is reused so that only one id is kept. Its text becomes
				// OBJECT_ID and DAYTIME joined by '$', for example '42$X'.
				if (idElm == null) {
					idElm = objElm.addElement("id");
				}

				// object id is combined with the daytime
				idElm.setText(objectId + "$" + daytime);

				// Add record status info to properties
				if (!recordStatusLevel.equals("none")) {
					// At 'object' level each property gets only datalastupdateddate; at 'property'
					// level it also gets the six other audit values. Only children named property
					// are touched, so the id element is skipped.
					Iterator propIter1 = objElm.elementIterator();
					while (propIter1.hasNext()) {
						Element prop = (Element) propIter1.next();
						if (prop.getName().equals("property")) {
							prop.addAttribute("datalastupdateddate",
									last_updated_date);
							if (recordStatusLevel.equals("property")) {
								prop.addAttribute("datalastupdatedby",
										last_updated_by);
								prop.addAttribute("datarecordstatus",
										record_status);
								prop.addAttribute("datacreatedby", created_by);
								prop.addAttribute("datacreateddate",
										created_date);
								prop.addAttribute("datarevno", rev_no);
								prop.addAttribute("datarevtext", rev_text);
							}
						}
					}
				}

				// add record status info to the object
				if (recordStatusLevel.equals("object")) {
					// At 'object' level the full set of seven audit values is also placed on the
					// object element itself.
					objElm.addAttribute("datalastupdateddate",
							last_updated_date);
					objElm.addAttribute("datalastupdatedby", last_updated_by);
					objElm.addAttribute("datarecordstatus", record_status);
					objElm.addAttribute("datacreatedby", created_by);
					objElm.addAttribute("datacreateddate", created_date);
					objElm.addAttribute("datarevno", rev_no);
					objElm.addAttribute("datarevtext", rev_text);
				}

			}

			cat.info("ResultsetToDaoConverter transform completed");

			return data;
		} catch (Exception ex) {
			throw new TransformerException(
					"ResultsetToDaoConverter transform failed, exception message is "
							+ ex.getMessage(), ex);
		}
	}
}
