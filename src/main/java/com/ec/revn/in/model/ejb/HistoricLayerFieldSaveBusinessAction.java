/*
 * Takes each object marked as modified in the posted document and finds its inventory position
 * from the object name, underlift for "_UL" and overlift for "_OL". It reads OBJECT_ID, DAYTIME
 * and YEAR_CODE and sums the matching closing quantities and value from inv_dist_valuation. It
 * then calls VerifyLayer, SetInvLayerHistoric and ProcessHistoricInventory in that order with
 * those values. init must be called first to store the user event. execute returns status 0 when
 * every object is processed, or status 2 with the message of the first SQLException.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementation of procedures for storing values with history for changes on grid in inventory layers
 * 
 * 
 */
public class HistoricLayerFieldSaveBusinessAction implements BusinessAction {
	/** Logger for this class */
	private static final Logger LOG = Logger.getLogger(HistoricLayerFieldSaveBusinessAction.class);
	/**
	 * The user event object currently process by the business actions
	 */
	protected UserEvent ue = null;
	/**
	 * Overwritten at the start of each execute call, and used only inside that call.
	 */
	private Connection conn = null;
	private String user = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	@Override
	public Object execute(Connection para_connection) throws BusinessActionExecuteException {

		PreparedStatement psTotal = null;
		ResultSet rs = null;
		CallableStatement csHistoricProcess = null;
		UserEventResponse response = new UserEventResponse();
		conn = para_connection;
		// The user id is passed to the two historic procedures.
		user = ECSessionContext.getUserId();
		try {

			// Get the document
			Document document = ue.getDocument();

			// Select all objects in the data group
			String sql = "";
			// These values are declared outside the loop, so an object that lacks a property keeps
			// the value from the previous object. The same holds for a name matching neither
			// suffix, which keeps the previous invPos, or "" for the first object.
			String className = "";
			String objectId = "";
			String daytime = "";
			String yearCode = "";
			String invPos = "";
			double sumQty1 = 0;
			double sumQty2 = 0;
			double sumValue = 0;
			List list = document.selectNodes("/data/object[@status = 'modify']");
			if (!list.isEmpty()) {
				Iterator iter = list.iterator();

				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					className = object.attributeValue("name");
					// "_UL" is tested first, so a name that contains both suffixes is treated as
					// underlift.
					if (className.contains("_UL")) {
						invPos = "UNDERLIFT";
					} else if (className.contains("_OL")) {
						invPos = "OVERLIFT";
					}
					// Get the properties in the object
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						Element prop = (Element) pIt.next();
						if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
							objectId = prop.attributeValue("datavalue");
						}
						if ("DAYTIME".equals(prop.attributeValue("name"))) {
							daytime = prop.attributeValue("datavalue");
						}
						if ("YEAR_CODE".equals(prop.attributeValue("name"))) {
							yearCode = prop.attributeValue("datavalue");
						}
					}

				// execute historic process on modified dates for modified inventory objects
				sql = "SELECT SUM(idv.closing_ul_position_qty1) QTYUL1, "
						+ " SUM(idv.closing_ul_position_qty2) QTYUL2, "
						+ " SUM(idv.closing_ol_position_qty1) QTYOL1, "
						+ " SUM(idv.closing_ol_position_qty2) QTYOL2, "
						+ " SUM(idv.closing_ul_position_qty1 * idv.ul_rate) VALUEUL, "
						+ " SUM(idv.closing_ol_position_qty1 * idv.ol_rate) VALUEOL " 
						+ "\t  FROM inv_dist_valuation idv "
						+ "\t WHERE idv.object_id = ? "
						+ "\t   AND idv.daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') "
						+ "\t   AND idv.year_code = ? ";

				// DAYTIME must match 'YYYY-MM-DD"T"HH24:MI:SS', a date, a literal T and a 24-hour
				// time, because Oracle to_date parses the raw string.
				psTotal = conn.prepareStatement(sql);
				psTotal.setString(1, objectId);
				psTotal.setString(2, daytime);
				psTotal.setString(3, yearCode);
				rs = psTotal.executeQuery();

				// The aggregate has no GROUP BY, so it yields exactly one row. SUM over no
				// matching rows is NULL, and getDouble returns 0 for it.
				while (rs.next()) {
					// When invPos is empty, neither branch runs and the sums keep the values from
					// the previous object.
					if ("UNDERLIFT".equals(invPos)) {
						sumQty1 = rs.getDouble("QTYUL1");
						sumQty2 = rs.getDouble("QTYUL2");
						// Value is the sum of each row's qty1 times its underlift rate.
						sumValue = rs.getDouble("VALUEUL");
					} else if ("OVERLIFT".equals(invPos)) {
						sumQty1 = rs.getDouble("QTYOL1");
						sumQty2 = rs.getDouble("QTYOL2");
						sumValue = rs.getDouble("VALUEOL");
					}
				}
				// The query statement is closed on each pass because a new one is prepared for
				// every object.
				ConnectionFactory.cleanUp(psTotal, rs);

				// The daytime string is converted inside the call, so it is bound as a string and
				// not as a date.
				csHistoricProcess = conn.prepareCall("{call EcDp_Inventory.VerifyLayer(?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?,?)}");
				LOG.debug("About to run:" + "{call EcDp_Inventory.VerifyLayer using " + " p_inv_position: " + invPos + ", p_object_id: "
						+ objectId + ", p_daytime: " + daytime + ", p_qty1: " + sumQty1 + ", p_qty2: " + sumQty2 + ", p_rate: " + 1
						+ ", p_pricing_value: " + sumValue + ", p_level: " + "LAYER");

				csHistoricProcess.setString(1, invPos);
				csHistoricProcess.setString(2, objectId);
				csHistoricProcess.setString(3, daytime);
				csHistoricProcess.setDouble(4, sumQty1);
				csHistoricProcess.setDouble(5, sumQty2);
				// Rate is always 1
				csHistoricProcess.setInt(6, 1);
				csHistoricProcess.setDouble(7, sumValue);
				csHistoricProcess.setString(8, "LAYER");

				csHistoricProcess.execute();
				// The variable is reused for the next call, so the statement is closed before it
				// is reassigned.
				ConnectionFactory.cleanUp(csHistoricProcess, null);

				// Runs for the same object and daytime after VerifyLayer, with the session user.
				csHistoricProcess = conn.prepareCall("{call ECDP_INVENTORY.SetInvLayerHistoric(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");
				LOG.debug("About to run:" + "{call ECDP_INVENTORY.SetInvLayerHistoric(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}"
						+ " ObjectId: " + objectId + " Daytime: " + daytime);
				csHistoricProcess.setString(1, objectId);
				csHistoricProcess.setString(2, daytime);
				csHistoricProcess.setString(3, user);
				csHistoricProcess.execute();
				ConnectionFactory.cleanUp(csHistoricProcess, null);

				csHistoricProcess = conn.prepareCall("{call ECDP_INVENTORY.ProcessHistoricInventory(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");
				LOG.debug("About to run:" + "{call ECDP_INVENTORY.ProcessHistoricInventory(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}"
						+ " ObjectId: " + objectId + " Daytime: " + daytime);
				csHistoricProcess.setString(1, objectId);
				csHistoricProcess.setString(2, daytime);
				csHistoricProcess.setString(3, user);
				csHistoricProcess.execute();
				ConnectionFactory.cleanUp(csHistoricProcess, null);
				}
			}
			// Also reached when there are no modified objects.
			response.setStatusCode(0);
		} // end try

		// catch any errors and set return statuscode and errormessage
		catch (SQLException e) {
			// The first failure skips the remaining objects, while calls already made for earlier
			// objects have run on the caller's connection.
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closes whatever statement or result set was still open when an exception left the
			// loop part way.
			ConnectionFactory.cleanUp(psTotal, rs);
			ConnectionFactory.cleanUp(csHistoricProcess, null);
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
		// Logs the whole posted document only when debug logging is on.
		if (LOG.isDebugEnabled()) {
			LOG.debug("xml  = \n" + ue.getDocument().asXML());
		}
	}
}
