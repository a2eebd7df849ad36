/*
 * Reads DELIVERY_POINT_POPUP, TRANSACTION_SCOPE and COUNTRY_ID datavalues from the first
 * /data/object of the request XML. It rejects the request when the scope is PERIOD_BASED, a
 * delivery point is given and the country is empty. init stores the event that execute reads, so
 * it must run first.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business Action that checks that the delivery point popup has a country.
 * 
 * 
 */
public class CheckCountryBusinessAction implements BusinessAction {

	private static final Logger log = Logger
			.getLogger(CheckCountryBusinessAction.class.getName());
	protected UserEvent ue = null;

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {
			// Get a handle to the XML document with the data for the rows to
			// update
			Document document = ue.getDocument();
			// Search through the document for the rows
			String deliveryPoint = "";
			// Each value defaults to the empty string, so an absent property counts as empty in
			// the check below.
			String transactionScope = "";
			String countryId = "";

			Element object = (Element) document
					.selectSingleNode("/data/object");
			if ((Element) object
					.selectSingleNode("property[@name=\"DELIVERY_POINT_POPUP\"]") != null) {
				deliveryPoint = ((Element) object
						.selectSingleNode("property[@name=\"DELIVERY_POINT_POPUP\"]"))
						.attributeValue("datavalue");
			}
			if ((Element) object
					.selectSingleNode("property[@name=\"TRANSACTION_SCOPE\"]") != null) {
				transactionScope = ((Element) object
						.selectSingleNode("property[@name=\"TRANSACTION_SCOPE\"]"))
						.attributeValue("datavalue");
			}
			if ((Element) object
					.selectSingleNode("property[@name=\"COUNTRY_ID\"]") != null) {
				countryId = ((Element) object
						.selectSingleNode("property[@name=\"COUNTRY_ID\"]"))
						.attributeValue("datavalue");
			}
			// Example: scope PERIOD_BASED, delivery point DP1 and no COUNTRY_ID property give
			// status 2 with a message naming DP1. Any other scope, or an empty delivery point,
			// passes whatever the country.
			if ("".equals(countryId) && "PERIOD_BASED".equals(transactionScope) && (!"".equals(deliveryPoint) && deliveryPoint!=null)) {
				throw new IllegalArgumentException("Selected Delivery Point "+deliveryPoint+" has no Country attached. Please go to Configuration and select a Country for the Delivery Point before using it.");
			}

			response.setStatusCode(0);

		} catch (IllegalArgumentException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}

		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;

	}
}
