/*
 * Applies a user's edits to contract transactions from an XML document and checks them against
 * interface tables through stored-procedure calls on the caller's connection. init must run first,
 * because it stores the UserEvent that execute reads both the user principal and the document
 * from. For each object marked "modify", execute reads property values and their "status"
 * attributes and turns them into change flags. It validates date ranges and the cargo and period
 * interface tables, then runs a fixed chain of procedures, and the flags switch the optional steps
 * on or off. A failure does not propagate as an exception: it yields a response with status code 2
 * and an "ERR-00001: " text.
 */
package com.ec.revn.sp.model.ejb;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The ue field is the only per-instance state, so execute relies on init having been called on the
 * same instance beforehand.
 */
public class UpdFromTransactionGeneral implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(UpdFromTransactionGeneral.class);

	/**
	 * Holds the document and user principal; it stays null until init runs, and execute
	 * dereferences it before its try block, so calling execute first throws out of the method
	 * uncaught.
	 */
	protected UserEvent ue = null;

	/**
	 * Returns the same response object for every outcome. It is left as built by its constructor
	 * when all objects pass, and gets status 2 plus a message on the first failure, which also
	 * stops processing of the remaining objects. The connection belongs to the caller: statements
	 * are closed here, but the method never commits, rolls back or closes the connection.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		// Resolved once, outside the try, and passed as the acting user to every procedure and
		// update below.
		String user = ECSessionContext.getUserId(ue.getUserPrincipal());
		if (LOG.isDebugEnabled())
		   LOG.debug("User is set to: " + user);
		try {
			Document document = ue.getDocument();
			Element elem = null;
			// Only objects whose own status attribute equals 'modify' are selected; an empty
			// document or no matching objects means the loop never runs and the untouched response
			// is returned.
			List objectList = document.selectNodes("/data/object[@status = 'modify']");
			Iterator iter = objectList.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();
				// Fresh defaults for each object: values later tested against "" start empty,
				// while values bound straight into SQL start as null, so an absent property is
				// sent to the database as NULL.
				String objectId = "";
				String transactionKey = "";
				String transactionScope = "";
				String vessel = "";
				String deliveryPoint = "";
				String deliveryPlant = "";
				String loadingPort = "";
				String dischargePort = "";
				String entryPoint = "";
				String destinationCountryId = "";
				String originCountryId = "";
				String fromDate = "";
				String toDate = "";
				String cargo = "";
				String parcel = "";
				String qtyType = "";
				String cargoStatus = "";
				String parcelStatus = "";
				String qtyTypeStatus = "";
				String uom1Code = "";
				String periodFromStatus = null; // used to find out if period value has changed.
				String periodFrom = null;
				String periodTo = null;
				String priceObjectId = null;
				String deliveryPointId = null;
				String documentKey = null;

				// The eight rate flags come in pairs, a rate and its inverse, so that the later
				// rule forbidding both halves of one pair can be checked; updTransExRates is their
				// OR.
				boolean updTransCargo = false;
				boolean updTransDates = false;
				boolean updTransPeriod = false;
				boolean updTransExRates = false;
				boolean pb = false;
				boolean invpb = false;
				boolean pm = false;
				boolean invpm = false;
				boolean bl = false;
				boolean invbl = false;
				boolean bg = false;
				boolean invbg = false;

				// A missing OBJECT_ID or TRANSACTION_KEY leaves an empty string, which is still
				// bound into every query and call below.
				elem = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
				if (elem != null) {
					objectId = elem.attributeValue("datavalue");
				}
				elem = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]");
				if (elem != null) {
					transactionKey = elem.attributeValue("datavalue");
				}

				// 1. Check if exchange rates are modified

				// --- Price currency
				elem = (Element) object.selectSingleNode("property[@name=\"EX_PRICING_BOOKING\"]");
				// A property counts as changed only when its status attribute is exactly "modify";
				// a missing element or any other status leaves the flag false.
				if (elem != null)
					pb = "modify".equals(elem.attributeValue("status"));
				elem = (Element) object.selectSingleNode("property[@name=\"EX_INV_PRICING_BOOKING\"]");
				if (elem != null)
					invpb = "modify".equals(elem.attributeValue("status"));

				// --- Memo currency
				elem = (Element) object.selectSingleNode("property[@name=\"MEMO_CURR_CODE\"]");
				// Memo rates are looked at only when a non-empty memo currency code is present;
				// without one, pm and invpm stay false even if their properties are marked
				// modified.
				if (elem != null && !"".equals(elem.attributeValue("datavalue"))) {
					elem = (Element) object.selectSingleNode("property[@name=\"EX_PRICING_MEMO\"]");
					if (elem != null)
						pm = "modify".equals(elem.attributeValue("status"));
					elem = (Element) object.selectSingleNode("property[@name=\"EX_INV_PRICING_MEMO\"]");
					if (elem != null)
						invpm = "modify".equals(elem.attributeValue("status"));
				}
				// --- Local currency
				elem = (Element) object.selectSingleNode("property[@name=\"LOCAL_CURR_CODE\"]");
				// Same gating as the memo pair: the local rate flags need a non-empty
				// LOCAL_CURR_CODE.
				if (elem != null && !"".equals(elem.attributeValue("datavalue"))) {
					elem = (Element) object.selectSingleNode("property[@name=\"EX_BOOKING_LOCAL\"]");
					if (elem != null)
						bl = "modify".equals(elem.attributeValue("status"));
					elem = (Element) object.selectSingleNode("property[@name=\"EX_INV_BOOKING_LOCAL\"]");
					if (elem != null)
						invbl = "modify".equals(elem.attributeValue("status"));
				}
				// --- Group currency
				elem = (Element) object.selectSingleNode("property[@name=\"GROUP_CURR_CODE\"]");
				// Same gating again, keyed on GROUP_CURR_CODE for the group rate pair.
				if (elem != null && !"".equals(elem.attributeValue("datavalue"))) {
					elem = (Element) object.selectSingleNode("property[@name=\"EX_BOOKING_GROUP\"]");
					if (elem != null)
						bg = "modify".equals(elem.attributeValue("status"));
					elem = (Element) object.selectSingleNode("property[@name=\"EX_INV_BOOKING_GROUP\"]");
					if (elem != null)
						invbg = "modify".equals(elem.attributeValue("status"));
				}
				// Example: LOCAL_CURR_CODE is set and only EX_BOOKING_LOCAL is modified, so bl is
				// true and the flag is set; UpdTransExRate then runs after the main update.
				if (pb || invpb || pm || invpm || bg || invbg || bl || invbl) {
					updTransExRates = true;
				}

				// 2. Check if cargoName or qtyType is modified - if so,
				//    check if it exists in cargo interface for any payments.
				//    If it exists in interface, we must reject the modification.

				elem = (Element) object.selectSingleNode("property[@name=\"CARGO_NAME\"]");
				// The status decides whether the cargo interface checks run, and the datavalue
				// becomes the cargo bind in the lookup for unused interface rows.
				if (elem != null) {
					cargoStatus  = elem.attributeValue("status");
					cargo = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found cargo: " + cargo);
					}
				}

				elem = (Element) object.selectSingleNode("property[@name=\"PARCEL_NAME\"]");
				if (elem != null) {
					parcelStatus = elem.attributeValue("status");
					parcel = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found parcel: " + parcel);
					}
				}

				elem = (Element) object.selectSingleNode("property[@name=\"QTY_TYPE\"]");
				if (elem != null) {
					qtyTypeStatus  = elem.attributeValue("status");
					qtyType = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found qty type: " + qtyType);
					}
	    	   }

	           // Any one of the three being modified triggers the checks; the other two still take
	           // part with their current datavalue, or "" when their property is absent.
	           updTransCargo = "modify".equals(cargoStatus) ||"modify".equals(parcelStatus) ||"modify".equals(qtyTypeStatus);

				// Element for checking Period changed. Start.
				elem = (Element) object.selectSingleNode("property[@name=\"SUPPLY_FROM_DATE\"]");
				if (elem != null) {
					periodFromStatus = elem.attributeValue("status");
					periodFrom = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
							LOG.debug("Supply From: " + periodFrom);
					}
				} else {
					if (LOG.isDebugEnabled()) {
							LOG.debug("Supply From: Could not be resolved");
					}
				}



				// Only the value is read here; a missing SUPPLY_TO_DATE stays null, and the period
				// query then falls back to the last day of the start month.
				elem = (Element) object.selectSingleNode("property[@name=\"SUPPLY_TO_DATE\"]");
				if (elem != null) {
					periodTo = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
							LOG.debug("Supply To: " + periodTo);
					}
				}else {
					if (LOG.isDebugEnabled()) {
							LOG.debug("Supply To: Could not be resolved");
					}
				}



				// Used three times in the period query: to derive the product, to derive the price
				// concept, and as the price object match.
				elem = (Element) object.selectSingleNode("property[@name=\"PRICE_OBJECT_ID\"]");
				if (elem != null) {
					priceObjectId = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
							LOG.debug("Price Object: " + priceObjectId);
					}
				}else {

					if (LOG.isDebugEnabled()) {
							LOG.debug("Price Object: Could not be resolved");
					}
				}

				// Bound directly as the delivery point in the period query; it is separate from
				// the DELIVERY_POINT_POPUP value used for the delivery point insert.
				elem = (Element) object.selectSingleNode("property[@name=\"DELIVERY_POINT_ID\"]");
				if (elem != null) {
					deliveryPointId = elem.attributeValue("datavalue");
				if (LOG.isDebugEnabled()) {
							LOG.debug("Delivery Point: " + deliveryPointId);
				}
				} else {
					if (LOG.isDebugEnabled()) {
							LOG.debug("Delivery Point: Could not be resolved");
					}
				}

				elem = (Element) object.selectSingleNode("property[@name=\"UOM1_CODE\"]");
				if (elem != null) {
					uom1Code = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
							LOG.debug("UOM 1 Code: " + uom1Code);
					}
				} else {
					if (LOG.isDebugEnabled()) {
							LOG.debug("UOM 1 Code: Could not be resolved");
					}
				}

				// Key of the document as sent in the XML; it drives the status and customer
				// filters of the period query and is distinct from documentId, which is fetched
				// from the database further down.
				elem = (Element) object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
				if (elem != null) {
					documentKey = elem.attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
							LOG.debug("Document Key: " + documentKey);
					}
				} else {
					if (LOG.isDebugEnabled()) {
							LOG.debug("Document Key: Could not be resolved");
					}
				}

				// Element for checking Period changed. End.

				updTransPeriod = "modify".equals(periodFromStatus);

				// 3. Check if Transaction date or any Cargo date are modified. If so
				//    Transaction date, Tax date and Product Price effective date must be altered
				// 3a. Get the scope of this transaction
				elem = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_SCOPE\"]");
				// The scope picks which date properties count as a transaction date change: cargo
				// dates for cargo-based transactions and supply dates otherwise.
				if (elem != null) {
					transactionScope = elem.attributeValue("datavalue");
				}
				// 3b. If not determined yet - check for Transaction Date and Product Price effective date
				if (!updTransDates) {
					elem = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_DATE\"]");
					if (elem != null) {
						updTransDates = "modify".equals(elem.attributeValue("status"));
					}
					if (LOG.isDebugEnabled()) {
					  LOG.debug("Transaction Date status: " + (elem != null ? elem.attributeValue("status") : null));
					  if (updTransDates) {
					    LOG.debug("updTransDates : true");
					  } else {
					  	LOG.debug("updTransDates : false");
					  }
					}
				}
				if (!updTransDates) {
					elem = (Element) object.selectSingleNode("property[@name=\"PRICE_DATE\"]");
					if (elem != null) {
						updTransDates = "modify".equals(elem.attributeValue("status"));
					}
					if (LOG.isDebugEnabled()) {
					  LOG.debug("Price Date status: " + (elem != null ? elem.attributeValue("status") : null));
					  if (updTransDates) {
					    LOG.debug("updTransDates : true");
					  } else {
					  	LOG.debug("updTransDates : false");
					  }
					}
				}
				// Compared case-insensitively; any other value, including the empty default when
				// the property is missing, takes the period branch.
				if (transactionScope.equalsIgnoreCase("CARGO_BASED")) {
					// Check if Cargo dates were modified
					if (LOG.isDebugEnabled()) {
						LOG.debug("Checking Cargo Dates for changes. ");
					}
					if (!updTransDates) {
						// Checks loading, delivery and BL dates in turn; the first one marked
						// modified sets the flag and the rest are skipped.
						elem = (Element) object.selectSingleNode("property[@name=\"LOADING_DATE_COMMENCED\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
					}
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"LOADING_DATE_COMPLETED\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
					}
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"DELIVERY_DATE_COMMENCED\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
					}
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"DELIVERY_DATE_COMPLETED\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
					}
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"BL_DATE\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
					}
				} else {
					// Check if Period dates were modified
					if (LOG.isDebugEnabled()) {
						LOG.debug("Checking Period Dates for changes. ");
					}
					// A modified SUPPLY_FROM_DATE therefore sets both updTransPeriod and
					// updTransDates, so the period interface check and the date propagation both
					// run.
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"SUPPLY_FROM_DATE\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
						if (LOG.isDebugEnabled()) {
						  LOG.debug("Supply From Date status: " + (elem != null ? elem.attributeValue("status") : null));
						  if (updTransDates) {
						    LOG.debug("updTransDates : true");
						  } else {
						  	LOG.debug("updTransDates : false");
						  }
						}
					}
					if (!updTransDates) {
						elem = (Element) object.selectSingleNode("property[@name=\"SUPPLY_TO_DATE\"]");
						if (elem != null) {
							updTransDates = "modify".equals(elem.attributeValue("status"));
						}
						if (LOG.isDebugEnabled()) {
						  LOG.debug("Supply To Date status: " + (elem != null ? elem.attributeValue("status") : null));
						  if (updTransDates) {
						    LOG.debug("updTransDates : true");
						  } else {
						  	LOG.debug("updTransDates : false");
						  }
						}
					}
				}
				// Each popup value that is read here and is non-empty later triggers its matching
				// EcDp_Transaction insert; an absent property leaves "", and that skips the
				// insert.
				if (object.selectSingleNode("property[@name=\"CARRIER_POPUP\"]") != null) {
					vessel = ((Element) object.selectSingleNode("property[@name=\"CARRIER_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found vessel: " + vessel);
					}
				}
				if (object.selectSingleNode("property[@name=\"DELIVERY_POINT_POPUP\"]") != null) {
					deliveryPoint = ((Element) object.selectSingleNode("property[@name=\"DELIVERY_POINT_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found deliveryPoint: " + deliveryPoint);
					}
				}
				if (object.selectSingleNode("property[@name=\"DELIVERY_PLANT_POPUP\"]") != null) {
					deliveryPlant = ((Element) object.selectSingleNode("property[@name=\"DELIVERY_PLANT_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found deliveryPlant: " + deliveryPlant);
					}
				}
				if (object.selectSingleNode("property[@name=\"LOADING_PORT_POPUP\"]") != null) {
					loadingPort = ((Element) object.selectSingleNode("property[@name=\"LOADING_PORT_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found loadingPort: " + loadingPort);
					}
				}
				if (object.selectSingleNode("property[@name=\"DISCHARGE_PORT_POPUP\"]") != null) {
					dischargePort = ((Element) object.selectSingleNode("property[@name=\"DISCHARGE_PORT_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found dischargePort: " + dischargePort);
					}
				}
				if (object.selectSingleNode("property[@name=\"ENTRY_POINT_POPUP\"]") != null) {
					entryPoint = ((Element) object.selectSingleNode("property[@name=\"ENTRY_POINT_POPUP\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found entryPoint: " + entryPoint);
					}
				}
				// The destination and origin country ids are passed along with the delivery point
				// and both port inserts and may still be empty.
				if (object.selectSingleNode("property[@name=\"COUNTRY_ID\"]") != null) {
					destinationCountryId = ((Element) object.selectSingleNode("property[@name=\"COUNTRY_ID\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found destinationCountryId: " + destinationCountryId);
					}
				}
				if (object.selectSingleNode("property[@name=\"ORIGIN_COUNTRY_ID\"]") != null) {
					originCountryId = ((Element) object.selectSingleNode("property[@name=\"ORIGIN_COUNTRY_ID\"]")).attributeValue("datavalue");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found originCountryId: " + originCountryId);
					}
				}
				// check that the pricing from date is not after the to date
				elem = (Element) object.selectSingleNode("property[@name=\"PRICING_PERIOD_FROM_DATE\"]");
				if (elem != null) {
					fromDate = elem.attributeValue("datavalue");
				}
				elem = (Element) object.selectSingleNode("property[@name=\"PRICING_PERIOD_TO_DATE\"]");
				if (elem != null) {
					toDate = elem.attributeValue("datavalue");
				}
				// Both values must be non-empty. after() is strict, so equal from and to dates
				// pass; a from date one day past the to date is rejected.
				if (fromDate != null && !"".equals(fromDate) && toDate != null && !"".equals(toDate)) {
					Date fDate = DateHelper.toDate(fromDate);
					Date tDate = DateHelper.toDate(toDate);
					if (fDate.after(tDate)) {
						if (LOG.isDebugEnabled())
							LOG.debug("From date after to date " + fromDate + " " + toDate);
						// The method returns straight away, so later objects are not processed,
						// while calls already made for earlier objects remain on the connection.
						response.setStatusCode(2);
						response.setText("ERR-00001: Pricing From date can not be after To date.");
						return response;
					}
				}
				// check that the contract from date is not after the to date
				elem = (Element) object.selectSingleNode("property[@name=\"CNTR_DURATION_FROM_DATE\"]");
				if (elem != null) {
					fromDate = elem.attributeValue("datavalue");
				}
				elem = (Element) object.selectSingleNode("property[@name=\"CNTR_DURATION_TO_DATE\"]");
				if (elem != null) {
					toDate = elem.attributeValue("datavalue");
				}
				if (fromDate != null && !"".equals(fromDate) && toDate != null && !"".equals(toDate)) {
					Date fDate = DateHelper.toDate(fromDate);
					Date tDate = DateHelper.toDate(toDate);
					if (fDate.after(tDate)) {
						if (LOG.isDebugEnabled())
							LOG.debug("From date after to date " + fromDate + " " + toDate);
						response.setStatusCode(2);
						response.setText("ERR-00001: Contract From date can not be after To date.");

						return response;
					}
				}

				// 4. If the cargo name or the qty type has been modified, then any interfaced cargo used
				//    on the payment must be updated.
				// 4a. If the transaction has interfaced cargo and the new cargo does not exist in
				//     interface, the cargo is released from the transaction.
				// 4b. If modifying cargo and entering a cargo name which exists in interface
				//     - reject the modification.
				// check if transaction is set for a cargo name, parcel name and qty type
				if (updTransCargo) {
					boolean transFound = false;
					boolean cargoExists = false;
					// Only asks whether any interface row is already linked to this transaction
					// key; rownum = 1 makes the database stop after the first match.
					String sqlCargoTransFound = "SELECT cargo_no FROM ifac_cargo_value cv "
                        + "WHERE cv.transaction_key = ? "
                        + "AND rownum = 1";
					// Looks for an interface row with exactly the new cargo, parcel and quantity
					// type that is not yet tied to a transaction, is flagged as the maximum
					// allocation and is not ignored.
					String sqlCargoExists =
                         " SELECT cargo_no FROM ifac_cargo_value cv\r\n"
                       + " WHERE cv.cargo_no = ?\r\n"
                       + " AND cv.parcel_no = ?\r\n"
                       + " AND cv.qty_type = ?\r\n"
                       + " AND cv.trans_key_set_ind = 'N'\r\n"
                       + " AND cv.alloc_no_max_ind = 'Y'\r\n"
                       + " AND cv.ignore_ind = 'N'\r\n"
                       + " AND rownum = 1 ";

					pstmt = conn.prepareStatement(sqlCargoTransFound);
					pstmt.setString(1, transactionKey);
					rs = pstmt.executeQuery();
					// The loop only records that a row came back; rownum = 1 limits it to one row
					// at most.
					while (rs.next()) {
						transFound = true;
					}
					// Statement and result set are closed before pstmt is reused, so each query
					// leaves no open cursor behind.
					ConnectionFactory.cleanUp(pstmt, rs);
					pstmt = conn.prepareStatement(sqlCargoExists);
					pstmt.setString(1, cargo);
					pstmt.setString(2, parcel);
					pstmt.setString(3, qtyType);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						cargoExists = true;
					}
					ConnectionFactory.cleanUp(pstmt, rs);
					if (cargoExists) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cargo handling: Found unused interfaced cargo records with cargo name: " + cargo + ", parcel: " + parcel + ", qty type: " + qtyType);
						}
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cargo handling: Did NOT find unused interfaced cargo records with cargo name: " + cargo + ", parcel: " + parcel + ", qty type: " + qtyType);

						}
					}
					if (transFound) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cargo handling: Found one or more interfaced cargo records with this transaction key: " + transactionKey);
						}
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cargo handling: Did NOT find any interfaced cargo records with this transaction key: " + transactionKey);

						}
					}
					String sqlReleaseCargo = "UPDATE ifac_cargo_value SET transaction_key = NULL, trans_key_set_ind = 'N' WHERE transaction_key = ?";
					// Clears the transaction key and resets the indicator on every interface row
					// linked to this transaction, so those rows become unused again; the
					// quantities already on the line items stay.
					if (transFound && !cargoExists) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Going from an existing cargo on transaction to a non-existing: Releasing cargo from transaction. Keeping quantities on line items.");
						}
						pstmt = conn.prepareStatement(sqlReleaseCargo);
						pstmt.setString(1, transactionKey);
						pstmt.execute();
						ConnectionFactory.cleanUp(pstmt, null);
					}
					if (cargoExists) {
						// Caught by the generic handler below, so this text becomes the response
						// message after the "ERR-00001: " prefix.
						throw new Exception("The entered cargo [" + cargo + "] exists in the interface table and can not be referenced manually.\n\n" + "Use automated Cargo Document processing to apply this to a document.\n\n" + "To process this cargo please delete current document and go to the Cargo Document screen and click the \"Process Documents\" button.");
					}
				}
				if (updTransPeriod) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Period handling: Supply From Date has changed.");
					}
					boolean periodExists = false;
					// Searches the period interface view for the contract and the exact period.
					// The start is parsed in YYYY-MM-DDTHH24:MI:SS form and the end defaults to
					// the last day of the start month. Product and price concept come from the
					// price object, a null price object matches a null view value through nvl 'X',
					// the required quantity type comes from the transaction template, and the
					// document status and customer come from the document key.
					String sqlPeriod =
                         "SELECT contract_id\r\n"
                       + "  FROM v_period_mth_contract pmc\r\n"
                       + " WHERE pmc.contract_id = ?\r\n"
                       + "   AND pmc.period_start_date = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') \r\n"
                       + "   AND pmc.period_end_date = nvl(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),last_day(pmc.period_start_date))\r\n"
                       + "   AND pmc.product_id = ec_product_price.product_id(?)\r\n"
                       + "   AND pmc.price_concept_code = ec_product_price.price_concept_code(?)\r\n"
                       + "   AND pmc.delivery_point_id = ?\r\n"
                       + "   AND pmc.uom1_code = ?\r\n"
                       + "   AND nvl(pmc.price_object_id,'X') = nvl(?,'X')\r\n"
                       + "   AND pmc.qty_status = ec_transaction_tmpl_version.req_qty_type(ec_cont_transaction.trans_template_id(?), pmc.period_start_date, '<=')\r\n"
                       + "   AND NVL(pmc.doc_status,'X') = CASE WHEN EC_CONT_DOCUMENT.STATUS_CODE(?) IS not NULL THEN EC_CONT_DOCUMENT.STATUS_CODE(?)\r\n"
                       + "                                       ELSE NVL(PMC.DOC_STATUS, 'X') END "
                       + "   AND NVL(pmc.customer_id, 'X') = NVL(EC_CONT_DOCUMENT.CUSTOMER_ID(?), 'X')";
					// The bind order must follow the placeholders: priceObjectId fills positions
					// 4, 5 and 8, transactionKey fills 9, and documentKey fills 10 through 12.
					pstmt = conn.prepareStatement(sqlPeriod);
					pstmt.setString(1, objectId);
					pstmt.setString(2, periodFrom);
					pstmt.setString(3, periodTo);
					pstmt.setString(4, priceObjectId);
					pstmt.setString(5, priceObjectId);
					pstmt.setString(6, deliveryPointId);
					pstmt.setString(7, uom1Code);
					pstmt.setString(8, priceObjectId);
					pstmt.setString(9, transactionKey);
                    pstmt.setString(10, documentKey);
                    pstmt.setString(11, documentKey);
                    pstmt.setString(12, documentKey);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						periodExists = true;
						if (LOG.isDebugEnabled()) {
							LOG.debug("Period handling: Unreferenced period records were found in interface.");
							}
					}
					ConnectionFactory.cleanUp(pstmt, rs);
					// Any matching row is enough to reject the edit, regardless of how many rows
					// match.
					if (periodExists) {
						throw new Exception("The interface table for periodic quantities contains quantities for the entered period (" + periodFrom + "). These can not be referenced manually.\n\n" + "Use automated Period Document processing to apply this to a document.\n\n" + "To process this period please delete current document and go to the Period Document screen and click the \"Process Documents\" button.");
					}
				}
				// Get document key
				cstmt = conn.prepareCall("{? = call ec_cont_transaction.document_key(?)}");
				cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
				cstmt.setString(2, transactionKey);
				cstmt.execute();
				String documentId = cstmt.getString(1);
				ConnectionFactory.cleanUp(cstmt, null);
				//  Get daytime
				cstmt = conn.prepareCall("{? = call ec_cont_transaction.daytime(?)}");
				cstmt.registerOutParameter(1, java.sql.Types.DATE);
				cstmt.setString(2, transactionKey);
				cstmt.execute();
				java.sql.Date daytime = cstmt.getDate(1);
				ConnectionFactory.cleanUp(cstmt, null);
				//  Get priceDate
				cstmt = conn.prepareCall("{? = call ec_cont_transaction.price_date(?)}");
				cstmt.registerOutParameter(1, java.sql.Types.DATE);
				cstmt.setString(2, transactionKey);
				cstmt.execute();
				java.sql.Date priceDate = cstmt.getDate(1);
				ConnectionFactory.cleanUp(cstmt, null);
				//  InsNewCarrier
				if (!"".equals(vessel) && (vessel != null)) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewCarrier(?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, vessel);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  InsNewDeliveryPoint
				if (!"".equals(deliveryPoint) && (deliveryPoint != null)) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewDeliveryPoint(?, ?, ?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, deliveryPoint);
					cstmt.setString(5, destinationCountryId);
					cstmt.setString(6, originCountryId);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  InsNewDeliveryPlant
				if (!"".equals(deliveryPlant) && (deliveryPlant != null)) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewDeliveryPlant(?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, deliveryPlant);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  InsNewPort LOADING
				if (!"".equals(loadingPort) && (loadingPort != null)) {
					// Loading and discharge ports go through the same procedure and differ only in
					// the "L" or "D" passed as the fifth argument.
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewPort(?, ?, ?, ?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, loadingPort);
					cstmt.setString(5, "L");
					cstmt.setString(6, destinationCountryId);
					cstmt.setString(7, originCountryId);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  InsNewPort DISCHARGE
				if (!"".equals(dischargePort) && (dischargePort != null)) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewPort(?, ?, ?, ?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, dischargePort);
					cstmt.setString(5, "D");
					cstmt.setString(6, destinationCountryId);
					cstmt.setString(7, originCountryId);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  InsNewEntryPoint
				if (!"".equals(entryPoint) && (entryPoint != null)) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.InsNewEntryPoint(?, ?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, entryPoint);
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				//  UpdFromTransactionGeneral
				if (LOG.isDebugEnabled()) {
					LOG.debug("Executing: EcDp_Transaction.UpdFromTransactionGeneral(" + objectId + "," + documentId + ", " + transactionKey + ", " + daytime + "," + user + ")");
				}

				// The main update is prepared and bound before the rate-pair check; if the check
				// fails, the method returns without executing it, and the finally block closes the
				// statement.
				cstmt = conn.prepareCall("{call EcDp_Transaction.UpdFromTransactionGeneral(?, ?, ?, ?, ?)}");
				cstmt.setString(1, objectId);
				cstmt.setString(2, documentId);
				cstmt.setString(3, transactionKey);
				cstmt.setDate(4, daytime);
				cstmt.setString(5, user);

				// Rejects the object when a rate and its own inverse were both modified. Example:
				// pb and invpb both true fail, while pb together with invpm passes, because each
				// pair is tested on its own.
				if ((pb && invpb) || (pm && invpm) || (bl && invbl) || (bg && invbg)){
					LOG.warn("Failed exchange rate check ");
					response.setStatusCode(2);
					response.setText("ERR-00001: You can not enter both the exchange rate and the inverse of the exchange rate in one save operation.");
					return response;
				}

				cstmt.execute();
				ConnectionFactory.cleanUp(cstmt, null);
				// If one or more of the exchange rates have changed - call EcDp_Transaction.UpdTransExRate
				if (LOG.isDebugEnabled()) {
					if (updTransExRates) {
						if (LOG.isDebugEnabled())
							LOG.debug("Exchange rates has changed -> Running EcDp_Transaction.UpdTransExRate");
					}
				}
				// Runs only after the main update has executed; the third argument is always "Y"
				// here.
				if (updTransExRates) {
					cstmt = conn.prepareCall("{call EcDp_Transaction.UpdTransExRate(?, ?, ?)}");
					cstmt.setString(1, transactionKey);
					cstmt.setString(2, user);
					cstmt.setString(3, "Y");
					cstmt.execute();
					ConnectionFactory.cleanUp(cstmt, null);
				}
				// These two logging calls are not wrapped in an isDebugEnabled check, unlike the
				// others in this method.
				if (updTransDates){
					LOG.debug("Update required for transaction dates");
				}else{
					LOG.debug("Update not required for transaction dates");
				}
				if (updTransDates) {
					// Propagate daytime to document
					if (LOG.isDebugEnabled()) {
						LOG.debug("Executing : EcDp_Contract_Setup.UpdateAllDocumentDates(" + objectId + "," + documentId + "," + daytime + ",ec_cont_document.document_date(" + documentId + ")," + user + ")");
					}
					// The document date argument is evaluated inside the call itself by
					// ec_cont_document.document_date on the same documentId, so it reflects the
					// stored document at call time.
					cstmt = conn.prepareCall("{call EcDp_Contract_Setup.UpdateAllDocumentDates(?, ?, ?, ec_cont_document.document_date(?), ?)}");
					cstmt.setString(1, objectId);
					cstmt.setString(2, documentId);
					cstmt.setDate(3, daytime);
					cstmt.setString(4, documentId);
					cstmt.setString(5, user);
					cstmt.execute();
				    ConnectionFactory.cleanUp(cstmt, null);
					// Recalculate Reported Quantity line item
				    if (LOG.isDebugEnabled()) {
						LOG.debug("Executing : EcDp_Transaction.FillTransaction('" + transactionKey + "',"+priceDate+",'" + user + "')");
					}
					// Refills the transaction using the price date fetched before the main update
					// ran, not a value read back afterwards.
					cstmt = conn.prepareCall("{call EcDp_Transaction.FillTransaction(?, ?, ?)}");
				    cstmt.setString(1, transactionKey);
				    cstmt.setDate(2, priceDate);
				    cstmt.setString(3, user);
				    cstmt.execute();
				    ConnectionFactory.cleanUp(cstmt, null);
					// Mark the line items of this transaction as recalculated by the current user
				    String sql = "UPDATE cont_line_item SET rev_text = 'Recalculation due to new exchange rates',  last_updated_by = ? WHERE object_id = ? AND transaction_key = ?";
					if (LOG.isDebugEnabled()) {
						LOG.debug("Updating : " + sql);
					}
					cstmt = conn.prepareCall(sql);
				    cstmt.setString(1, user);
				    cstmt.setString(2, objectId);
				    cstmt.setString(3, transactionKey);
				    cstmt.executeUpdate();
				    ConnectionFactory.cleanUp(cstmt, null);
				}

				//  UpdDocumentVat - always do this
				if (LOG.isDebugEnabled()) {
					LOG.debug("Executing: EcDp_Document.UpdDocumentVat(" + documentId + "," + daytime + "," + user + ")");
				}
				// Runs for every processed object, whatever the change flags say.
				cstmt = conn.prepareCall("{call EcDp_Document.UpdDocumentVat(?, ?, ?)}");
				cstmt.setString(1, documentId);
				cstmt.setDate(2, daytime);
				cstmt.setString(3, user);
				cstmt.execute();
				ConnectionFactory.cleanUp(cstmt, null);

				// Update other Transaction
				cstmt = conn.prepareCall("{call EcDp_Transaction.populateOtherTrans(?, ?, ?)}");
				cstmt.setString(1, documentId);
				cstmt.setString(2, transactionKey);
				cstmt.setString(3, user);
				cstmt.execute();
				ConnectionFactory.cleanUp(cstmt, null);


			}
			// Reached only when every selected object got through all its steps without an early
			// return or exception.
			return response;

		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e) {
			LOG.warn("Failed parse ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			LOG.warn("Failed executing UpdFromTransactionGeneral Business Action");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closes whatever statement the last step left in cstmt or pstmt, which covers the
			// case where an exception interrupted a step before its own cleanup ran.
			ConnectionFactory.cleanUp(cstmt, null);
			ConnectionFactory.cleanUp(pstmt, null);
		}
		return response;
	}

	/**
	 * Stores the event for execute. Only when debug logging is on is the document formatted and
	 * logged, and in that case a formatting IOException aborts setup with
	 * UnableToMakeBusinessAction.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
