package com.ec.revn.in.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementation of drill through save of inventory level to set by user
 * 
 * 
 */
public class InventoryLevelBusinessAction implements BusinessAction {
	/** Logger for this class */
	private static final Logger LOG = Logger.getLogger(InventoryLevelBusinessAction.class);
	/**
	 * The user event object currently process by the business actions
	 */
	protected UserEvent ue = null;

	/**
	 * Flag to write more info about business action running process.
	 */
	private boolean isdebug = LOG.isDebugEnabled();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	@Override
	public Object execute(Connection para_connection) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		String user = ECSessionContext.getUserId(ue.getUserPrincipal());

		try {
			// Get the document
			Document document = ue.getDocument();

			// Prepared once and reused for every modified row. Its parameters are overwritten on
			// each pass.
			cstmt = para_connection.prepareCall("{call EcDp_Inventory.SetInventoryStatus(?, ?, ?, ?)}");

			// Select all objects in the data group
			List list = document.selectNodes("/data/object[@status = 'modify']");

			String object_id = "";
			String daytime = "";
			String inventory_level_code = "";
			String id = "";
			Map<String, String> objectIDs = null;

			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();
				id = "";
				inventory_level_code = "";

				// Get the properties in the object
				Iterator pIt = object.elements().iterator();
				while (pIt.hasNext()) {
					Element prop = (Element) pIt.next();
					// The row id is the text of a child element named "id". The level code is the
					// datavalue of the DOCUMENT_LEVEL_CODE property.
					if ("id".equals(prop.getName())) {
						id = prop.getText();
					} else if ("DOCUMENT_LEVEL_CODE".equals(prop.attributeValue("name"))) {
						inventory_level_code = prop.attributeValue("datavalue");
					}
				}

				LOG.debug("DOCUMENT_LEVEL_CODE: " + inventory_level_code);
				// resolve object id and daytime from the row id
				objectIDs = DAOHelper.convertIDToMap("INV_PROCESS_GENERAL", id);
				// The row id is decoded against INV_PROCESS_GENERAL into key columns, and
				// OBJECT_ID and DAYTIME are read from that map.
				object_id = objectIDs.get("OBJECT_ID");
				daytime = objectIDs.get("DAYTIME");

				if (isdebug) {
					LOG.debug("OBJECT_ID: " + object_id);
					LOG.debug("DAYTIME: " + daytime);
				}

				cstmt.setString(1, object_id);
				// If the DAYTIME string cannot be parsed, processing stops at this row with status
				// 2. Rows already executed are not rolled back here.
				cstmt.setDate(2, DateHelper.toDate(daytime));
				cstmt.setString(3, inventory_level_code);
				cstmt.setString(4, user);
				cstmt.execute();
			}
			// Status 0 is set only after every row has run. Any of the three caught exceptions
			// sets status 2 and ends processing at that row.
			response.setStatusCode(0);
		} // end try

		// catch any errors and set return statuscode and errormessage
		catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} catch (DAOException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Only the statement is closed. The connection belongs to the caller.
			ConnectionFactory.cleanUp(null, cstmt, null);
		}
		return response;
	}

	/**
	 * Check if the business action can be made with this user event
	 * 
	 * @param userEvent
	 *            The user event object to be checked
	 * @throws UnableToMakeBusinessAction
	 *             Thrown when the business action cannot be initialized with the user event
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Stash data somewhere local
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

	}
}
