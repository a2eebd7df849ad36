/*
 * Base class for business actions that work on the event's XML document. init stores the event and
 * loads named arguments from the screen-arg XML of those configs whose class name matches this
 * class. execute(Connection) then runs the subclass logic with a new response and error collector,
 * turns any exception into status 2, and writes the collected errors into the response text.
 * Helpers build RawClassData from /data/object elements and change property values in place.
 */
package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.model.Action;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.RawClassData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

@SuppressWarnings("rawtypes")
public abstract class BusinessActionBase implements BusinessAction{
	
	private static final Logger LOG = Logger.getLogger(BusinessActionBase.class);
	
	private UserEvent ue;
	/**
	 * Keys are either a plain argument name or name$objectId for values specific to one object; a
	 * later put with the same key overwrites the earlier value.
	 */
	private Map<String, String> businessActionConfigArguments = new HashMap<String, String>();
	
	/**
	 * Needs init to have run, because ue is set only there.
	 */
	protected String getUser(){
		return ECSessionContext.getUserId(ue.getUserPrincipal());
	}
		
	/**
	 * Uses find rather than a full match, so the pattern "^rate" matches both "rate" and
	 * "rate$42"; the result is a new map.
	 */
	protected Map<String, String> findConfigArguments(String argNameRegex) {
		Pattern pattern = Pattern.compile(argNameRegex);
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> arg : businessActionConfigArguments.entrySet()) {
			if (pattern.matcher(arg.getKey()).find()) {
				result.put(arg.getKey(), arg.getValue());
			}
		}
		return result;
	}
	
	protected void setConfigArgument(String argName, String argValue) {
		businessActionConfigArguments.put(argName , argValue);
	}

	/**
	 * Stores under a per-object key, for example argName "rate" and objectId "42" give "rate$42".
	 */
	protected void setConfigArgument(String argName, String argValue, String objectId) {
		businessActionConfigArguments.put(argName + "$" + objectId, argValue);
	}

	protected String getConfigArgument(String argName) {
		return businessActionConfigArguments.get(argName);
	}
	
	protected String getConfigArgument(String argName, RawClassData obj) {
		return getConfigArgument(argName, obj.getId());
	}
	
	/**
	 * Looks up "rate$42" first and falls back to plain "rate"; returns null when neither key
	 * exists.
	 */
	protected String getConfigArgument(String argName, String objectId) {
		String objectSpecificVal  = businessActionConfigArguments.get(argName + "$" + objectId);
		if (objectSpecificVal == null) {
			objectSpecificVal = getConfigArgument(argName);
		}
		return objectSpecificVal;
	}
	
	protected UserEvent getUserEvent(){
		return ue;
	}
	
	/**
	 * Override in subclass, to get more meaningful message
	 * @param currentObjectId
	 * @param currentObjectCode
	 * @return the prefix for error messages of the current object
	 */
	protected String getErrorMessagePrefix(String currentObjectId, String currentObjectCode) {
		// With code "A1" the default prefix is "[INVENTORY 'A1'] ".
		return String.format("[INVENTORY '%s'] ", currentObjectCode);
	}
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
	
		UserEventResponse response = new UserEventResponse();
		BusinessActionErrorMessageCollector errorCollector = new BusinessActionErrorMessageCollector();
		try {
			// The subclass may set status 0, 1 or 2; after a normal return, any other value is
			// reset to 0.
			execute(conn, response, errorCollector);
			if (response.getStatusCode() != 0
					&& response.getStatusCode() != 2
					&& response.getStatusCode() != 1) {
				response.setStatusCode(0);
			}
		} catch (Exception e) {
			// SQLException text is parsed as Oracle output, while other exceptions keep their
			// message and stack trace; either way the status becomes 2.
			if (e instanceof SQLException) {
				errorCollector.collect(BusinessActionErrorMessage
						.parseSqlExceptionFromOracle((SQLException) e));
			} else {
				errorCollector.collectException(e);
			}
			response.setStatusCode(2);
		}
		// Runs on both the normal and the failure path, but changes the text only when errors were
		// collected.
		errorCollector.fillUserEventResponse(response);
		return response;
	}

	/**
	 * Implement your logic
	 * @param conn the connection
	 * @param response the response
	 * @param errorCollector error collector
	 */
	protected abstract void execute(Connection conn,UserEventResponse response, BusinessActionErrorMessageCollector errorCollector)
					throws Exception;
	
	@Override
	public void init(UserEvent e) throws UnableToMakeBusinessAction {
		// The event must be stored before arguments are extracted, since extraction reads request
		// parameters and the document through getUserEvent.
		ue = e;
		if (LOG.isDebugEnabled()) {
			try {
				// The document is serialised only for debug logging, yet an IOException there
				// aborts init.
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e1) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
		Action act = ue.getAction();
		extractBusinessActionConfigInfo(act);
	}
	
	
	/**
	 * A null action leaves the argument map empty; configs are read in list order, so a later
	 * argument with the same name wins.
	 */
	private void extractBusinessActionConfigInfo(Action act) {
		if (act != null) {
			List configs = act.getBusinessActionClassConfigs();
			for (Object item : configs) {
				BusinessActionConfig actionConf = (BusinessActionConfig)item;
				if( IsConfigValid(actionConf)) {
					Element actionConfEl = actionConf.getScreenArgXml();
					if (actionConfEl != null) {
						extractConfigArguments(actionConfEl);
					}
				}
			}
		}
	}
	
	private boolean IsConfigValid(BusinessActionConfig actionConf) {
		// Compares with the canonical name of the runtime class, so a subclass receives only the
		// configs that name that subclass.
		return actionConf.getBusinessActionClassName().equals(getClass().getCanonicalName());
	}
	
	private void extractConfigArguments(Element actionConfEl) {
		Iterator argIterator = actionConfEl.elementIterator("arg");
		while (argIterator.hasNext()) {
			Element el = (Element) argIterator.next();
			extractConfigArgumentValue(el);
		}
	}

	private void extractConfigArgumentValue(Element argumentEl) {
		// Recognised value types, matched ignoring case, are constant, requestParam and
		// requestObjectValue; an argument with any other type is not stored.
		String valueExpression = argumentEl.attributeValue("value");	
		String valueType = argumentEl.attributeValue("valuetype");
		String argName = argumentEl.attributeValue("name");
		
		UserEvent userEvent = getUserEvent();
		
		if ("constant".equalsIgnoreCase(valueType)) {
			setConfigArgument(argName, valueExpression);
		} else if ("requestParam".equalsIgnoreCase(valueType)) {
			setConfigArgument(argName, userEvent.getParameter(valueExpression));
		} else if ("requestObjectValue".equalsIgnoreCase(valueType)) {
			// For each object that has an id child, the property whose name matches the value
			// expression (ignoring case) supplies its datavalue under argName$id; objects without
			// an id contribute nothing.
			List objEls = userEvent.getDocument().selectNodes("/data/object");
			for (Object el : objEls) {
				Element objElement = (Element)el;
				Iterator propIt = objElement.elementIterator("property");
				Node idNode = objElement.selectSingleNode("id");
				String id = null;
				if (idNode != null) {
					id = idNode.getText();
				}
				while (propIt.hasNext()) {
					Element propElement = (Element)propIt.next();
					String propElName = propElement.attributeValue("name");
					if (valueExpression.equalsIgnoreCase(propElName) && id != null) {
						setConfigArgument(argName,propElement.attributeValue("datavalue"), id);
					}
				}
			}
		} 
	}
	
	
	
	/**
	 * Returns one RawClassData per /data/object element, in document order, or an empty list when
	 * there is no event.
	 */
	protected List<RawClassData> getItems(Connection conn, BusinessActionErrorMessageCollector errorCollector) {
		List<RawClassData> result = new ArrayList<RawClassData>();
		if (getUserEvent() != null) {
			CreateObjectsFromXml(getUserEvent().getDocument(), result);
		}
		return result;
	}

	private void CreateObjectsFromXml(Document document, List<RawClassData> result) {
		List objectNodes = document.selectNodes("/data/object");
		Iterator iter = objectNodes.iterator();
		while (iter.hasNext()) {
			Node objectNode = (Node) iter.next();
			if (objectNode instanceof Element) {
				Element objectEl = (Element)objectNode;
				RawClassData obj = CreateObjectFromElement(objectEl);
				result.add(obj);
			}
		}
	}
	
	/**
	 * The class name comes from the element's name attribute, and the id from the text of its id
	 * child, or null if there is none.
	 */
	private RawClassData CreateObjectFromElement(Element objectEl) {
		Node idNode = objectEl.selectSingleNode("id");
		String id = null;
		if (idNode != null) {
			id = idNode.getText();
		}
		List propertyNodes = objectEl.selectNodes("property");
		String className = objectEl.attributeValue("name");
		RawClassData object = new RawClassData(className);
		object.setId(id);
		Iterator propIterator = propertyNodes.iterator();
		while (propIterator.hasNext()) {
			Node propNode = (Node) propIterator.next();
			if (propNode instanceof Element) {
				Element propertyEl = (Element) propNode;
				AttributeValue newProperty = CreateObjectPropertyFromElement(propertyEl);
				if (newProperty != null) {
					object.setAttributeValue(newProperty);
				}
			}
		}
		
		return object;
	}

	/**
	 * A property without a name attribute yields null and is skipped by the caller; a missing
	 * datavalue or status is stored as null.
	 */
	private AttributeValue CreateObjectPropertyFromElement(Element propertyEl) {
		AttributeValue prop = null;
		String propertyName = propertyEl.attributeValue("name");
		String propertyValue = propertyEl.attributeValue("datavalue");
		String propertyStatus = propertyEl.attributeValue("status");
		if (propertyName != null) {
			prop = new AttributeValue();
			prop.setName(propertyName);
			prop.setValue(propertyValue);
			prop.setState(propertyStatus);
		}
		return prop;
	}
	
	protected Element getItemElement(String id) {
		// Matches the first /data/object whose id child text equals the given id; returns null
		// when none matches.
		Node n = getUserEvent().getDocument().selectSingleNode(String.format("/data/object[id='%s']",id));
		if (n != null)
			return (Element)n;
		return null;
	}
	
	protected Element getItemPropertyElement(String id, String property) {
		Element dataItemEl = getItemElement(id);
		if (dataItemEl != null) {
			Node node = dataItemEl.selectSingleNode(String.format("property[@name='%s']", property));
			if (node != null) {
				return (Element)node;
			}
		}
		return null;
	}
	
	/**
	 * The property element must already carry datavalue and status attributes; setting status to
	 * "modify" marks the change, and an unknown id or property leaves the document unchanged.
	 */
	protected void updateItemAttribute(String id, String targetField, String value) {
		Element el = getItemPropertyElement(id, targetField);
		if (el != null) {
			el.attribute("datavalue").setValue(value);
			el.attribute("status").setValue("modify");
		}
	}

}
