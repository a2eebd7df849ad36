/*
 * Runs a stored procedure once for each object marked modify in the event document, passing that
 * object's MEMBER_NO and DAYTIME, and reports the outcome in a UserEventResponse. init must run
 * before execute, because execute reads the document from the event stored there. Calls run one
 * after another on the caller's connection, and this class neither commits nor rolls back, so when
 * one call fails the earlier calls have already run and the loop stops.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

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
 * This Business Action will call the stored procedure to calculate and update
 * revenue in fullChain Gas Sales Revenue Calculation data grid.
 */

public class UpdFcstGSalesRevenueBusinessAction implements BusinessAction {

	private Logger log = Logger
			.getLogger(UpdFcstGSalesRevenueBusinessAction.class);

	protected UserEvent ue = null;

	public Object execute(Connection conn) throws BusinessActionExecuteException {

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
				// DAYTIME must be text in the form year-month-day, a literal T, then 24-hour
				// hours, minutes and seconds, because the database converts it with to_date using
				// that mask.
				cstmtUpdate = conn
						.prepareCall("{call EcDp_Revn_Forecast.updateFcstGSalesRevenue(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
				// The long member number is widened to a double for binding, so 12345 is sent as
				// 12345.0.
				cstmtUpdate.setDouble(1, memberNo);
				cstmtUpdate.setString(2, dayTime);

				log.debug("memberNo: " + memberNo);
				log.debug("dayTime: " + dayTime);

				cstmtUpdate.execute();
			}
			response.setStatusCode(0);
		} catch (SQLException e) {
			// Only SQL errors become status 2 with the driver's message. A missing property
			// element or a non-numeric MEMBER_NO throws a runtime exception that leaves this
			// method.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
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
