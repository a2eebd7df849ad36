package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.model.Action;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Abstract base class for the business action for batch processes of the inventory module.
 * <p>
 * The action expect that the context was {@link #init(UserEvent)} with user event containing all the inventories to
 * process in the form of data set of "object node" elements.
 * <p>
 * This base class extracts information about the inventories and give you a connection and a inventory id where you'll
 * have to prepare your queries.
 * <p>
 * The base class expect that the Batch work wil be executed in a "object node, one iteration" way: executing the batch
 * for each inventory from the data group. See {@link BatchProcessInventoryBusinessAction} for example of
 * use case.
 */
public abstract class BatchProcessInventoryBusinessActionBase implements BusinessAction {
	/** Class logger. */
	private static final Logger	LOG					= Logger.getLogger(BatchProcessInventoryBusinessActionBase.class);

	/** The user event object currently process by the business actions. */
	protected UserEvent			ue					= null;

	/** Flag to write more info about business action running process. */
	protected boolean			isdebug	= LOG.isDebugEnabled();

	/**
	 * Set only in init, from the configured 'period' argument. It stays null when no such argument
	 * is configured, and the same value is passed to every inventory.
	 */
	private String period;
	/**
	 * Get the user id running the action.
	 * 
	 * @return user id (may be <code>null</code>)
	 */
	protected String getUser() {
		return ECSessionContext.getUserId(ue.getUserPrincipal());
	}

	/**
	 * Construct a prefix for collected error messages for a given inventory node.
	 * <p>
	 * Currently, the error prefix contains info about inventory code.
	 * 
	 * @param id
	 *            inventory id
	 * @param code
	 *            inventory identifier
	 * @return error message prefix
	 */
	protected String getErrorMessagePrefix(String id, String code) {
		// Only the code goes into the prefix. A null code is formatted as the text "null".
		return String.format("[INVENTORY '%s'] ", code);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		String currentInventoryId = null;
		String currentInventoryCode = null;
		BusinessActionErrorMessageCollector errorCollector = new BusinessActionErrorMessageCollector();
		try {
			// Get the document
			Document document = ue.getDocument();

			// Select all inventory with BATCH_PROCESS_IND='Y'.
			List list = document.selectNodes("/data/object[property[@name='BATCH_PROCESS_IND']/@datavalue='Y']");
			// Only objects with BATCH_PROCESS_IND='Y' are visited, in document order. If none
			// match, no inventory is executed.
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();

				// Get inventory_id from property of object
				Attribute att = (Attribute) object.selectSingleNode("property[@name='OBJECT_ID']/@datavalue");
				Attribute codeAtt = (Attribute) object.selectSingleNode("property[@name='CODE']/@datavalue");

				// Objects without an OBJECT_ID value are skipped without any message.
				if (att == null || att.getValue() == null) {
					continue;
				}
				// Held outside the loop so the catch block can name the inventory that was in
				// progress when an exception escaped.
				currentInventoryId = att.getValue();
				currentInventoryCode = (codeAtt == null) ? null : codeAtt.getValue();
				if (isdebug) {
					LOG.debug("Inventory found for batch process: " + currentInventoryId);
				}
				// A false return ends the loop. Remaining inventories are not processed, and
				// inventories already processed are not undone here.
				boolean error = !executeForInventory(conn, response, errorCollector, currentInventoryId, currentInventoryCode, period);
				if (error) {
					break;
				}
			}
			// Any status other than 0, 1 or 2 is reset to 0, so the caller only sees one of those
			// three values.
			if ((response.getStatusCode() != 0)
					&& (response.getStatusCode() != 2)
					&& (response.getStatusCode() != 1)) {
				response.setStatusCode(0);
			}
		} catch (Exception e) {
			String errorMessage = null;
			if (currentInventoryId != null) {
				errorMessage = String.format("Error occurred when processing inventory (OBJECT_ID = \"%s\", CODE = \"%s\").", currentInventoryId,
						currentInventoryCode);
			} else {
				errorMessage = "Error occurred when executing batch process.";
			}
			LOG.warn(errorMessage);
			response.setStatusCode(2);
			errorMessage += "ERR-00001: " + e.getMessage();
			response.setText(errorMessage);
		}
		// Runs after success and after failure, so messages collected per inventory before an
		// exception still reach the response.
		errorCollector.fillUserEventResponse(response);
		return response;
	}

	/**
	 * Contract for subclasses: return true to continue with the next inventory or false to stop
	 * the batch. Set the response status and collect errors as needed. The connection belongs to
	 * the caller.
	 */
	protected abstract boolean executeForInventory(	Connection conn,
													UserEventResponse response,
													BusinessActionErrorMessageCollector errorCollector,
													String id,
													String code,
													String period);

	/*
	 * (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		// The XML dump is built only when debug logging is on. If it cannot be formatted, init
		// fails.
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
		Action act = ue.getAction();
		if (act != null) {
			List l =  ue.getAction().getBusinessActionClassConfigs();
			for (Object l_item : l ){
				BusinessActionConfig actionConf = (BusinessActionConfig) l_item;
				// Only the config entry whose class name matches the runtime subclass is read. Its
				// 'value' attribute names a request parameter, and period becomes that parameter's
				// value, not the literal text.
				if (actionConf.getBusinessActionClassName().equals(this.getClass().getCanonicalName())) {
					Element actionConfEl = actionConf.getScreenArgXml();
					if (actionConfEl != null) {
						Element periodEl = (Element) actionConfEl.selectSingleNode("arg[@name='period']");
						if (periodEl != null) {
							period = ue.getParameter(periodEl.attributeValue("value"));
						}
					}
				}
			}
		}
	}
}
