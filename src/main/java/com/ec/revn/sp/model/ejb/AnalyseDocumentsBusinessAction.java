/*
 * Business action that re-evaluates documents by calling
 * ecdp_document_gen.SetDocumentRecActionCode once per document key. init stores the user event and
 * looks for a DOCUMENT_KEY argument in this class's own action configuration. If one resolves,
 * execute processes only that key; otherwise it uses the DOCUMENT_KEY datavalue of each
 * /data/object in the request XML. init must run before execute, which reads the stored event, and
 * failures come back as a status-2 response with ERR-00001 text rather than as an exception.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.model.Action;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This action does a requery of the current documents, thereby setting the Actions
 * the user can perform with them.
 * 
 */
public class AnalyseDocumentsBusinessAction implements BusinessAction {
	public AnalyseDocumentsBusinessAction() {
	}

	protected final Logger log = Logger.getLogger(getClass());
	protected UserEvent ue = null;
	
	/**
	 * Set by init; null makes execute fall back to the keys in the request XML.
	 */
	protected String predefinedDocumentKey;

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		Document document = ue.getDocument();
		
		List objList  = document.selectNodes("/data/object");
		
		try {
			if (predefinedDocumentKey != null) {
				updateDocumentRecActionCode(predefinedDocumentKey, conn);				
			} else {
			
				Iterator iter = objList.iterator();
				while(iter.hasNext()) {
					Element object = (Element)iter.next();
					Node docKeyEl = object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
					String docKey = ((docKeyEl == null) ? null : ((Element)docKeyEl).attributeValue("datavalue"));
					// Blank or absent keys are skipped rather than failing the request.
					if (docKey == null || docKey.trim().length() == 0) {
						if (log.isDebugEnabled()) 
							log.debug("DOCUMENT_KEY not found, skip current object.");
						
						continue;
					}	
					
					updateDocumentRecActionCode(docKey, conn);
				}
			}	
			
			response.setStatusCode(0);
		} catch (Exception e) {
			// Any exception, including runtime ones, ends the loop; keys earlier in the list have
			// already been passed to the procedure.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}

	/**
	 * Runs the procedure for one key on the caller's connection. The statement is cleaned up in
	 * finally, and any SQLException reaches execute's catch.
	 */
	protected void updateDocumentRecActionCode(String documentKey, Connection conn) throws SQLException {
		CallableStatement cstm = null;
		String sql = "{call ecdp_document_gen.SetDocumentRecActionCode(?)}";
		
		if (log.isDebugEnabled()) 
			log.debug("Analysing document: " + documentKey);
		
		try {
			cstm = conn.prepareCall(sql);
		
			cstm.setString(1, documentKey);
			cstm.execute();
		} finally {
			ConnectionFactory.cleanUp(cstm, null);
		}
	}

	@Override
	public void init(UserEvent userEvent)
			throws UnableToMakeBusinessAction {
		ue = userEvent;
		predefinedDocumentKey = getDocumentKey(ue.getAction());
		// The XML dump, and with it the only way for an IOException to fail init, happens only
		// when debug logging is on.
		if (log.isDebugEnabled()) {
			try {
				log.debug("Recieved xml for AnalyseDocumentsBusinessAction: \n"
					+ XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}		
	}

	/**
	 * Returns the value of the first DOCUMENT_KEY arg found in a config that names this class and
	 * has screen-arg XML. That first match is returned even if it resolves to null, so later
	 * configs are not tried. Null also comes back for a null action or when no config matches.
	 */
	protected String getDocumentKey(Action act) {
		if (act != null) {
			List configs = act.getBusinessActionClassConfigs();
			
			for (Object item : configs) {
				BusinessActionConfig actionConf = (BusinessActionConfig) item;
				
				Element actionConfEl = actionConf.getScreenArgXml();
				if ((actionConfEl == null) || !IsConfigValid(actionConf))
					continue;
				
				Node documentKeyEl = actionConfEl.selectSingleNode("arg[@name=\"DOCUMENT_KEY\"]");
				if (documentKeyEl != null) {
					String documentKeyValueExpression = ((Element) documentKeyEl).attributeValue("value");
					String documentKeyValueType = ((Element) documentKeyEl).attributeValue("valuetype");
					return GetScreenXmlArgumentValue(documentKeyValueType, documentKeyValueExpression);
				}
			}
		}
		return null;
	}
	
	private boolean IsConfigValid(BusinessActionConfig actionConf) {
		// Compares against the runtime class, so a subclass only matches configs naming the
		// subclass.
		return actionConf.getBusinessActionClassName().equals(this.getClass().getCanonicalName());
	}
	
	/**
	 * The valuetype picks the source and is compared ignoring case. "constant" returns the
	 * expression itself, "requestParam" looks it up as a request parameter, and
	 * "requestObjectValue" reads the matching property's datavalue in the first /data/object; any
	 * other type gives null. Example: requestParam with value DOC_KEY returns
	 * ue.getParameter("DOC_KEY").
	 */
	private String GetScreenXmlArgumentValue(String valueType, String valueExpression) {
		String result = null;
		if ("constant".equalsIgnoreCase(valueType)) {
			result = valueExpression;
		} else if ("requestParam".equalsIgnoreCase(valueType)) {
			result = ue.getParameter(valueExpression);
		} else if ("requestObjectValue".equalsIgnoreCase(valueType)) {
			Element objElement = (Element)ue.getDocument().selectSingleNode("/data/object");
			if (objElement != null)
			for (Iterator propIt = objElement.elementIterator("property"); propIt.hasNext(); ) {
				Element propElement = (Element)propIt.next();
				String propElname = propElement.attributeValue("name");
				if (valueExpression.equalsIgnoreCase(propElname)) {
					result = propElement.attributeValue("datavalue");
				}
			}
		}
		return result;
	}

}
