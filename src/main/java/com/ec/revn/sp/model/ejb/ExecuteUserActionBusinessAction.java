package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <code>ExecuteUserActionBusinessAction</code> extends
 * AbstractBusinessAction and is responsible for executing user actions based on
 * type of level specified.
 */

public class ExecuteUserActionBusinessAction extends AbstractBusinessAction {

	// Create a log4j instance.
	protected final Logger log = Logger.getLogger(getClass());

	protected UserEvent ue = null;

	private String level = "";

	/**
	 * Execute User Action for the objects selected by the level screen argument.
	 *
	 * @param con Connection to be used when executing this BusinessAction
	 * @return Object UserEventResponse
	 * @throws BusinessActionExecuteException if unable to execute BusinessAction
	 */

	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		final Document document = ue.getDocument();
		PreparedStatement psExec = null;

		response.setStatusCode(0);

		try {
			// The last "arg" named "level" wins, matched on name case-insensitively; its value is
			// later compared case-sensitively against "modify" and "all".
			for (Iterator i = screenArgXML.elementIterator("arg"); i.hasNext();) {
				final Element param = (Element) i.next();
				if ("level".equalsIgnoreCase(param.attributeValue("name"))) {
					level = param.attributeValue("value");
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Execute User Action to be run at level: " + level);
			}

			List exList = Collections.EMPTY_LIST;

			// "modify" selects only objects whose status is modify, while "all" selects every
			// object in the document.
			if ("modify".equals(level)) {
				exList = document.selectNodes("/data/object[@status = 'modify']");
			} else if ("all".equals(level)) {
				exList = document.selectNodes("/data/object");
			}

			final String sqlExecUserAction = "{call EcDp_Document_Gen.executeUserAction(?,?)}";
			final String sqlResetUSerAction = "UPDATE cont_document SET user_action_code = NULL WHERE document_key = ?";
			final String sqlAnalyze = "{call EcDp_Document_Gen.SetDocumentRecActionCode(?)}";

			for (Iterator iter = exList.iterator(); iter.hasNext();) {
				Element object = (Element) iter.next();
				String doActionCode = null;
				String userActionCode = null;
				String systemActionCode = null;

				String documentKey = null;

				documentKey = getElementAttributeValue(object, "DOCUMENT_KEY", "datavalue");
				userActionCode = getElementAttributeValue(object, "USER_ACTION_CODE", "datavalue");
				systemActionCode = getElementAttributeValue(object, "SYSTEM_ACTION_CODE", "datavalue");

				// The level picks the source of the action code: "all" uses SYSTEM_ACTION_CODE and
				// "modify" uses USER_ACTION_CODE; a missing property yields null, which is bound
				// as SQL null.
				if ("all".equals(level)) {
					doActionCode = systemActionCode;
				} else if ("modify".equals(level)) {
					doActionCode = userActionCode;
				}

				if (log.isDebugEnabled()) {
					log.debug("Running User Action: " + doActionCode + " for document: " + documentKey);
				}

				// Each document runs three steps in this order: execute the action, clear
				// user_action_code, then recompute the action code, so the recompute sees the
				// cleared column.
				psExec = con.prepareCall(sqlExecUserAction);

				psExec.setString(1, documentKey);
				psExec.setString(2, doActionCode);
				psExec.execute();
				ConnectionFactory.cleanUp(psExec, null);

				// Reset user_action_code
				psExec = con.prepareStatement(sqlResetUSerAction);
				psExec.setString(1, documentKey);
				psExec.execute();
				ConnectionFactory.cleanUp(psExec, null);

				// Call analyze procedure
				psExec = con.prepareCall(sqlAnalyze);
				psExec.setString(1, documentKey);
				psExec.execute();
				ConnectionFactory.cleanUp(psExec, null);
			}

		} catch (SQLException e) {
			// The first SQLException ends the loop; documents already handled stay changed on con,
			// since this method neither commits nor rolls back.
			ConnectionFactory.cleanUp(psExec, null);
			response.setStatusCode(2);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Get element's attribute value.
	 *
	 * @param obj Element
	 * @param prop String
	 * @param attr String
	 * @return String attribute value
	 */

	private String getElementAttributeValue(Element obj, String prop, String attr) {
		String retVal = null;
		// Returns null when no child property has that name or the attribute is absent.
		Element elm = (Element) obj.selectSingleNode("property[@name=\"" + prop + "\"]");
		if (elm != null) {
			retVal = elm.attributeValue(attr);
		}
		return retVal;
	}

	/**
	 * Initialize the BusinessAction by providing the UserEvent. This method should
	 * always be called before execute(Connection con).
	 *
	 * @param userEvent UserEvent to be used by this BusinessAction
	 * @throws UnableToMakeBusinessAction if unable to make BusinessAction
	 */

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Must run before execute, which dereferences ue; the XML dump only happens with debug on,
		// so an IOException fails init only then.
		this.ue = userEvent;
		if (log.isDebugEnabled()) {
			try {
				log.debug("Received xml for ExecuteUserActionBusinessAction : \n" + XMLFormatHelper.toXml(this.ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}

	}

}
