/*
 * Builds a scheduler trigger definition for a split key change and stores it on the user event.
 * execute takes the first object row in the event's document that has a non-empty status, reads
 * its OBJECT_ID and DAYTIME values, fills the split type and period into the screen template URL,
 * and draws a pending number from a database key sequence. It writes XML for two ordered actions
 * that share that number, parses it, and sets the result as TRIGGER_ACTION_OBJECT. init must run
 * first, because execute reads the event that init stores.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.scheduler.action.CreateScheduleAction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PostSplitKeyBusinessAction implements BusinessAction {
	private static Logger log = Logger.getLogger(PostSplitKeyBusinessAction.class);	
	/**
	 * Stays null until init stores the event; execute reads the document and parameters from it.
	 */
	protected UserEvent ue = null;

	public PostSplitKeyBusinessAction() {
	}

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		String objectId = null;
		String daytime = null;
		String user = null;
		// When no object row has a status, this stays 1 and objectId and daytime stay null, so the
		// XML carries the text null for them.
		int stimPendingNo = 1;
		String url = null;
		String splitType = null;
		String period = null;
		try {						
			Document document = ue.getDocument();
			url = ue.getParameter("RetrieveArgs.screentemplate");
			// Any value other than exactly TRUE selects DAILY, including a missing parameter.
			period = "TRUE".equals(ue.getParameter("RetrieveArgs.MONTHLY")) ? "MONTHLY" : "DAILY";

			// A URL containing com.ec.revn.cd gets /SPLIT_TYPE/LEVEL, one containing
			// com.ec.revn.vo gets /PERIOD/TRUE/SPLIT_TYPE/LEVEL, and any other URL gets no suffix.
			// LEVEL and PERIOD are filled in only when a status row exists.
			if (url.indexOf("com.ec.revn.cd") != -1) {
				url = url + "/SPLIT_TYPE/LEVEL";
			} else if (url.indexOf("com.ec.revn.vo") != -1) {
				url = url + "/PERIOD/TRUE/SPLIT_TYPE/LEVEL";
			}

			// Only elements whose status attribute exists and is not empty match, since the
			// comparison is false for a missing attribute.
			List list = document.selectNodes("/data/object[@status != '']");
			user = ECSessionContext.getUserId(ue.getUserPrincipal());
			if (list != null && !list.isEmpty()) {
				Iterator iter = list.iterator();
				if (iter.hasNext()) {
					Element object = (Element) iter.next();
					objectId = getAttributeValue(object, "OBJECT_ID");
					daytime = getAttributeValue(object, "DAYTIME");

					splitType = ue.getParameter("RetrieveArgs.SPLIT_TYPE");
					// With split type ABC and MONTHLY,
					// x/com.ec.revn.vo.S/PERIOD/TRUE/SPLIT_TYPE/LEVEL becomes
					// x/com.ec.revn.vo.S/MONTHLY/TRUE/SPLIT_TYPE/ABC.
					url = url.replaceFirst("LEVEL", splitType);
					url = url.replaceFirst("PERIOD", period);

					// The stored function returns the next STIM_PENDING number, and both scheduled
					// actions below receive this same value.
					CallableStatement stmtAssignId = conn.prepareCall("{?= call EcDp_System_Key.assignNextNumber('STIM_PENDING')}");
					try {
						stmtAssignId.registerOutParameter(1, Types.INTEGER);
						stmtAssignId.execute();
						stimPendingNo = stmtAssignId.getInt(1);
					} finally {
						ConnectionFactory.cleanUp(stmtAssignId, null);
					}
				}
			}

			String funcArea = CreateScheduleAction.getFunctionalAreaId("REVN");
			
			// Interpolated strings pass through escapeXml so that quotes or ampersands become
			// entities instead of ending an attribute. execorder 1 and 2 run the split key update
			// before the cascade.
			String xml = "  <action class=\"com.ec.frmw.scheduler.action.CreateTriggerAction\"> ";
			xml += "             <arg name=\"job\" value=\"UpdateSplitKey\" valuetype=\"constant\"/> ";
			xml += "             <arg name=\"group\" value=\"" + escapeXml(funcArea) + "\" valuetype=\"constant\"/> ";
			xml += "             <action name=\"REVN_UpdateSplitKey\" isolated_tx=\"true\" description=\"Updates Quantity Split Keys\" execorder=\"1\"> ";
			xml += "                   <arg name=\"BUSINESS_FUNCTION_URL\" value=\"" + escapeXml(url) + "\" /> ";
			xml += "                   <arg name=\"DAYTIME\" value=\"" + escapeXml(daytime) + "\" /> ";
			xml += "                   <arg name=\"SPLIT_KEY_ID\" value=\"" + escapeXml(objectId) + "\" /> ";
			xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
			xml += "                   <arg name=\"USERID\" value=\"" + escapeXml(user) + "\" /> ";
			xml += "             </action> ";
			xml += "             <action name=\"REVN_CascadeCalculation\" isolated_tx=\"true\" description=\"Runs the stream item cascade for a set of pending changes\" execorder=\"2\"> ";
			xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
			xml += "                   <arg name=\"USER_ID\" value=\"" + escapeXml(user) + "\" /> ";
			xml += "             </action> ";
			xml += "        </action> ";

			// A parse failure raises DocumentException, which yields status 2 and leaves the
			// parameter unset.
			ue.setParameterObject("TRIGGER_ACTION_OBJECT", DocumentHelper.parseText(xml));

			// Reached only on success. A caught exception is logged and returned with status 2.
			response.setStatusCode(0);						
		} catch (DocumentException ex) {
			log.log(Level.ERROR, ex.getMessage());		
			response.setStatusCode(2);
			response.setText(ex.getMessage());
		} catch (NamingException ex) {	
			log.log(Level.ERROR, ex.getMessage());		
			response.setStatusCode(2);
			response.setText(ex.getMessage());
		} catch (SQLException ex) {
			log.log(Level.ERROR, ex.getMessage());			
			response.setStatusCode(2);
			response.setText(ex.getMessage());
		}
		return response;
	}
	

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		log.log(Level.DEBUG, "Initialize PostSplitKeyBusinessAction business event.");
		ue = userEvent;
	}

	// Escapes a value for use inside an XML attribute
	private static String escapeXml(Object value) {
		// A null value becomes "null". "&" is replaced first so the entities added later are not
		// escaped again. For example, a"b&c becomes a&quot;b&amp;c.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// Returns the given attribute of the last property element with the matching name
	private String getAttributeValue(Element object, String attributeName) {
		return getAttributeValue(object, attributeName, "datavalue");
	}

	/**
	 * Scans every child element and keeps propertyName from each child whose name equals
	 * attributeName, so the last match wins. If nothing matches the result is an empty string, and
	 * a match without that attribute gives null.
	 */
	private String getAttributeValue(Element object, String attributeName, String propertyName) {
		String retValue = "";
		Iterator iter = object.elements().iterator();
		while (iter.hasNext()) {
			Element prop = (Element) iter.next();
			if ( attributeName.equals(prop.attributeValue("name")) ) {
				retValue = prop.attributeValue(propertyName);
			}
		}
		return retValue;
	}
	
}
