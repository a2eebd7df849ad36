/*
 * Recalculates revenue by calling a stored procedure for every object marked modify in the event
 * document, passing MEMBER_NO and DAYTIME. Before that, it writes the whole document to the debug
 * log. init must run first to store the event. SQL errors end the loop with status code 2, and
 * calls already made are not undone here.
 */
package com.ec.revn.fc.model.ejb;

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
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This Business Action will perform calculations and update the revenue value
 * in fullChain Liquid Revenue Calculation data grid.
 */

public class UpdFcstLiquidRevenueBusinessAction implements BusinessAction {

	private Logger log = Logger
			.getLogger(UpdFcstLiquidRevenueBusinessAction.class);

	protected UserEvent ue = null;

	public Object execute(Connection conn)
			throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		// Initializing
		Document document = ue.getDocument();
		// select modify object
		List objList = document.selectNodes("/data/object[@status = 'modify']");
		Iterator iter = null;
		Element object = null;
		CallableStatement cstmtUpdate = null;
		PreparedStatement pstm = null;

		try {
			// The document is converted to XML on every call, even when debug logging is off.
			// Because this runs before the loop, a failure here means no procedure is called.
			log.debug(XMLFormatHelper.toXml(document));
			// update the Revenue.
			iter = objList.iterator();
			while (iter.hasNext()) {
				object = (Element) iter.next();
				// retrive all properties
				long memberNo = Long.parseLong((((Element) object
						.selectSingleNode("property[@name=\"MEMBER_NO\"]"))
						.attributeValue("datavalue")));
				String dayTime = ((Element) object
						.selectSingleNode("property[@name=\"DAYTIME\"]"))
						.attributeValue("datavalue");

				// format the SQL query
				ConnectionFactory.cleanUp(cstmtUpdate, null);
				cstmtUpdate = conn
						.prepareCall("{call EcDp_Revn_Forecast.updateFcstLiquidRevenueValues(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
				// memberNo is widened from long to double for binding. DAYTIME must match the
				// year-month-day, literal T, 24-hour time mask given to to_date.
				cstmtUpdate.setDouble(1, memberNo);
				cstmtUpdate.setString(2, dayTime);

				log.debug("memberNo: " + memberNo);
				log.debug("dayTime: " + dayTime);

				cstmtUpdate.execute();
			}
			response.setStatusCode(0);
		} catch (SQLException e) {
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} catch (IOException e) {
			// An IOException only prints a stack trace and sets no status code or text on the
			// response, which is still returned.
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(pstm, null);
			ConnectionFactory.cleanUp(cstmtUpdate, null);
		}
		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}
}
