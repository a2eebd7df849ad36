/*
 * For each object with status modify, scans its property children for OBJECT_ID, TRANSACTION_ID
 * and TRANSACTION_DATE. It calls EcDp_Contract.CheckLineItemUnitPrice only when the
 * TRANSACTION_DATE property itself carries status modify. One callable statement is prepared
 * before the loop and reused for every object. The first SQL or date parse failure stops the loop
 * and returns status 2 with ERR-00001 text; otherwise the status is 0.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Checks the line item unit price for every modified transaction date.
 */

public class ValidatePointOfSaleDate implements BusinessAction {
	private static final Logger LOG = Logger
			.getLogger(ValidatePointOfSaleDate.class);
	protected UserEvent ue = null;

	/**
	 * 
	 * @param con Connection
	 * @throws BusinessActionExecuteException
	 * @return Object
	 */
	public Object execute(final Connection con)
			throws BusinessActionExecuteException  {
		
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
        ResultSet rs = null;
		try {
			Document document = ue.getDocument();
			// Prepared once before the loop, rebound for each qualifying object, and closed in the
			// finally block.
			cstmt = con.prepareCall("{call EcDp_Contract.CheckLineItemUnitPrice(?, ?, ?)}");
			
			Iterator iter;
			List list = document.selectNodes("/data/object[@status = 'modify']");
			
			// Declared outside the loop and reset for every object, so an object that lacks a
			// property does not keep the value from the previous object.
			String objectId = "";
			String transactionId = "";
			String transactionDate = "";
			String transactionDateStatus = "";
			iter = list.iterator();
			while(iter.hasNext()) {
				// varje data-element kan innehålla en eller flera object-element
				Element object = (Element)iter.next();
				objectId = "";
				transactionId = "";
				transactionDate = "";
				transactionDateStatus = "";
				Element prop = null;
				// All child elements are scanned, so when a property name repeats, the last one
				// found wins.
				Iterator pIt = object.elements().iterator();
				while(pIt.hasNext()) {
					prop = (Element)pIt.next();
					if("OBJECT_ID".equals(prop.attributeValue("name"))) {
						objectId = prop.attributeValue("datavalue");
					} else if("TRANSACTION_ID".equals(prop.attributeValue("name"))) {
						transactionId = prop.attributeValue("datavalue");
					} else if("TRANSACTION_DATE".equals(prop.attributeValue("name"))) {
						transactionDate = prop.attributeValue("datavalue");
						// Only the TRANSACTION_DATE property's own status decides whether the
						// check runs; the object's status just selects it.
						transactionDateStatus = prop.attributeValue("status");
					} 
				}
				if (LOG.isDebugEnabled()) LOG.debug("OBJECT_ID: " + objectId);
				if (LOG.isDebugEnabled()) LOG.debug("TRANSACTION_ID: " + transactionId);
				if (LOG.isDebugEnabled()) LOG.debug("TRANSACTION_DATE: " + transactionDate);
				if (LOG.isDebugEnabled()) LOG.debug("TRANSACTION_DATE_STATUS: " + transactionDateStatus);

				// A modified object whose transaction date is unchanged is skipped. For example,
				// an object with a TRANSACTION_DATE that has no status attribute triggers no call.
				if("modify".equals(transactionDateStatus)) {
					cstmt.setString(1, objectId);
					cstmt.setString(2, transactionId);
					// An unparsable date throws ParseException, which ends the whole loop in the
					// catch below.
					cstmt.setDate(3, DateHelper.toDate(transactionDate));
					cstmt.execute();
				}
				
			}
			
			// Reached only when every qualifying call completed without an exception.
			response.setStatusCode(0);
		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e1) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e1.getMessage());
		}finally {
			// rs is never assigned, so cleanup receives null for it along with a null first
			// argument.
			ConnectionFactory.cleanUp(null, cstmt, rs);
		}
		
		return response;
	}

	/**
	 * 
	 * @param userEvent UserEvent
	 * @throws UnableToMakeBusinessAction
	 */
	public void init(final UserEvent userEvent)
			throws UnableToMakeBusinessAction {
		ue = userEvent;
	}


}
