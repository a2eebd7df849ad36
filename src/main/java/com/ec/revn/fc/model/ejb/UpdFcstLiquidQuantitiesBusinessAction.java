/*
 * Calls a quantity update stored procedure for each object marked modify in the event document.
 * Rows whose STATUS property is Adjustment, or has no datavalue, are skipped. init must supply the
 * event before execute runs. An SQL failure stops the loop and returns status code 2 with the
 * driver's message, while calls already made stay executed.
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
 * This Business Action will call the stored procedure to update fullChain
 * Liquid Revenue Calculation data grid for modified objects.
 */

public class UpdFcstLiquidQuantitiesBusinessAction implements BusinessAction {

	private Logger log = Logger
			.getLogger(UpdFcstLiquidQuantitiesBusinessAction.class);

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
			// update the quantities.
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
				// A missing STATUS property element throws a NullPointerException here. An element
				// present without a datavalue attribute just gives null, and the row is skipped.
				String status = ((Element) object
						.selectSingleNode("property[@name=\"STATUS\"]"))
						.attributeValue("datavalue");
				// format the SQL query
				ConnectionFactory.cleanUp(cstmtUpdate, null);
				// The call is prepared and bound for every row, including rows that are then
				// skipped. It is closed on the next pass or in the finally block.
				cstmtUpdate = conn
						.prepareCall("{call EcDp_Revn_Forecast.updateFcstLiquidQuantities(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
				cstmtUpdate.setDouble(1, memberNo);
				cstmtUpdate.setString(2, dayTime);

				log.debug("memberNo: " + memberNo);
				log.debug("dayTime: " + dayTime);
				//if status is not Adjustment then call the stored procedure
				if (status!= null && !status.equals("Adjustment") )  {
					cstmtUpdate.execute();
				}
			}
			response.setStatusCode(0);
		} catch (SQLException e) {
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
