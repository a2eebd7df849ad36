/*
 * Deletes contract line items for every object marked status 'remove' in the event's XML. Each
 * object's id is decoded into its key map, and a lookup of
 * ec_cont_line_item.interest_line_item_key refuses deletion when it returns a value. Otherwise
 * Ecdp_Line_Item.DelLineItem removes the row. Deleted objects are detached from the document,
 * while failed ones stay in it and set status 2; the remaining objects are still tried.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DelTransValueMasterDetailBusinessAction implements BusinessAction {
	private UserEvent ue = null;

	private Logger log = Logger
			.getLogger(DelTransValueMasterDetailBusinessAction.class);

	public Object execute(Connection conn) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		Document document = ue.getDocument();

		List list = document.selectNodes("/data/object[@status = 'remove']");
		response.setStatusCode(0);

		for (Iterator it = list.iterator(); it.hasNext();) {
			PreparedStatement ps = null;
			ResultSet rs = null;
			CallableStatement cstm = null;
			// Reset for every object so a previous item's result cannot block this one. It stays
			// empty when the query returns no row.
			String parent = "";

			try {

				Element object = (Element) it.next();
				Element idElem = (Element) object.selectSingleNode("id");
				String id = idElem.getText();
				// Decodes a CONT_LINE_ITEM id, the same encoding the create action writes, into
				// OBJECT_ID and LINE_ITEM_KEY.
				Map<String, String> objectKeys = DAOHelper.convertIDToMap(
						"CONT_LINE_ITEM", id);
				String objectId = objectKeys.get("OBJECT_ID");
				String lineItemId = objectKeys.get("LINE_ITEM_KEY");

				String sql = "SELECT ec_cont_line_item.interest_line_item_key(?) FROM dual";
				if (log.isDebugEnabled()) {
					log.debug("Executing: " + sql + " with parameter: "
							+ lineItemId);
				}
				ps = conn.prepareStatement(sql);
				ps.setString(1, lineItemId);
				
				rs = ps.executeQuery();
				while (rs.next()) {
					if (log.isDebugEnabled()) {
						log.debug("Resultset: " + rs.getString(1));
					}
					parent = rs.getString(1);
				}
				rs.close();
				ps.close();
				
				// Both null and empty results allow deletion. Any other value aborts this object
				// before DelLineItem runs.
				if (!"".equals(parent) && parent != null) {
					throw new GenericException("Can not delete current Interest Line Item. Parent exists");
				}
				
				cstm = conn
						.prepareCall("{call Ecdp_Line_Item.DelLineItem(?, ?)}");

				cstm.setString(1, objectId);
				cstm.setString(2, lineItemId);

				cstm.execute();
				cstm.close();

				if (log.isDebugEnabled()) {
					log.debug("Delete done... ID: " + id);
				}

				// Detaches the element from the event's document, so only objects whose deletion
				// failed remain in it.
				object.detach();
			} catch (SQLException se) {
				log.warn("Failed delete ");
				response.setStatusCode(2);
				response.setText("ERR-00001: " + se.getMessage());
				se.printStackTrace();
			} catch (GenericException ge) {
				log.warn("Failed delete ");
				response.setStatusCode(2);
				response.setText("ERR-00001: " + ge.getMessage());
				ge.printStackTrace();
			} catch (DAOException de) {
				log.warn("Failed delete ");
				response.setStatusCode(2);
				response.setText("ERR-00001: " + de.getMessage());
				de.printStackTrace();
			} finally {
				// These calls also cover the paths where an exception skipped the closes inside
				// the try.
				ConnectionFactory.cleanUp(null, ps, rs);
				ConnectionFactory.cleanUp(cstm, null);
				ConnectionFactory.cleanUp(null);
			}
		}

		return response;
	}

	/**
	 * Stores the event for execute. The document is formatted and logged only at debug level, and
	 * an IOException there aborts creation of the action.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;

		if (log.isDebugEnabled()) {
			try {
				log.debug("xml  = \n"
						+ com.ec.eccore.util.xml.XMLFormatHelper.toXml(ue
								.getDocument()));
			} catch (IOException ioe) {
				throw new UnableToMakeBusinessAction(
						"Error parsing document.");
			}
		}

	}
}
