/*
 * Checks the quantity line items of one modified contract document. init stores the user event.
 * execute takes the first /data/object with status modify, decodes its id into DAYTIME and
 * DOCUMENT_KEY, and checks quantities only when DOCUMENT_LEVEL_CODE_POPUP was changed to VALID1.
 * For each QTY line item it reads four quantity and unit pairs and rejects the document at the
 * first row that breaks a blank or sign rule. A rule break or a database, XML or key-decoding
 * error gives status 2 with an ERR-00001 text. Otherwise the status is 0, or the response comes
 * back unchanged when the new level code is not VALID1.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Validates the quantities of the line items of a modified document.
 * 
 */
public class TransQtyValidatorBusinessAction implements BusinessAction {

	private UserEvent ue = null;
	private Logger log = Logger.getLogger(TransQtyValidatorBusinessAction.class);
	/**
	 * Kept as a field but set and read only within a single execute call.
	 */
	private Element docLevelCode = null;

	@Override
	public Object execute(Connection conn)
			throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		Document document = ue.getDocument();
		// Only the first object marked modify is examined, and any other objects in the document
		// are ignored.
		Element object = (Element)document.selectSingleNode("/data/object[@status = 'modify']");
		
		// extract id/keys
		Element idElem = (Element)object.selectSingleNode("id");
		String id = idElem.getText();
		String date = null;
		String docKey = null;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			if (log.isDebugEnabled()){
				log.debug("id is: "+id);
			}

			// Splits the composite CONT_DOCUMENT id into its key columns. DOCUMENT_KEY selects the
			// line items, while DAYTIME is only logged.
			Map<String,String> objectKeys = DAOHelper.convertIDToMap("CONT_DOCUMENT", id);

			date = objectKeys.get("DAYTIME");
			docKey = objectKeys.get("DOCUMENT_KEY");

			if (log.isDebugEnabled()){
				log.debug("date: "+date);
				log.debug("docKey: "+docKey);
			}

			log.debug(XMLFormatHelper.toXml(document));
		
			// Get the document level code.
			docLevelCode = (Element) object.selectSingleNode("property[@name=\"DOCUMENT_LEVEL_CODE_POPUP\"]");

			// Validate only when the doc level code has been updated.
			if (docLevelCode.attributeValue("status").equals("modify")) {
				if (!docLevelCode.attributeValue("datavalue").equals("VALID1")) {
					log.debug("Exiting - no validation necessary");
					// return so we don't do the validation if VALID1 is not the selected doc level code.
					return response;
				}

				// check the quantities...
				String nf = "'999999999999990.9999999999','NLS_NUMERIC_CHARACTERS='',.'''";
				// Each row yields four pairs of columns, each pair being a quantity formatted as
				// text followed by its unit code, and only rows of type QTY for this document are
				// read.
				String sql = new StringBuilder()
									.append("SELECT to_char(qty1,").append(nf).append("),uom1_code,")
									.append("to_char(qty2,").append(nf).append("),uom2_code,to_char(qty3,")
									.append(nf).append("),uom3_code,").append("to_char(qty4,").append(nf)
									.append("),uom4_code FROM cont_line_item ")
									.append("WHERE document_key = ? AND line_item_based_type = 'QTY'")
									.toString();
				
				ps = conn.prepareStatement(sql);
				ps.setString(1, docKey);
				rs = ps.executeQuery();

				log.debug("Query executed");

				while(rs.next()) {
					log.debug("Result record: " + rs.getRow());
					Double[] qty = new Double[4];
					String[] uom = new String[4];
					for (int i = 0; i < qty.length; i++) {
						// The unit code sits in column 2i+2 and the quantity in column 2i+1, so
						// slot 0 reads columns 1 and 2 and slot 3 reads columns 7 and 8.
						String uomTemp = rs.getString(i*2+2);
						uom[i] = uomTemp == null ? null : new String(uomTemp);

						String qtyTemp = rs.getString((i*2)+1);
						// A missing quantity becomes NaN so the later check can tell a blank from
						// a zero.
						if (qtyTemp == null || qtyTemp.equals("")){
							qty[i] = new Double(Double.NaN);
						} else {
							qty[i] = new Double(qtyTemp);
						}
					}

					if (log.isDebugEnabled()) {
					log.debug("qty1: " + qty[0].doubleValue() + " " + uom[0]);
					log.debug("qty2: " + qty[1].doubleValue() + " " + uom[1]);
					log.debug("qty3: " + qty[2].doubleValue() + " " + uom[2]);
					log.debug("qty4: " + qty[3].doubleValue() + " " + uom[3]);
					}
					boolean posFound = false;
					boolean negFound = false;
					boolean zeroFound = false;
					boolean blankFound = false;

					for (int i = 0; i < qty.length; i++) {
						// Slots without a unit are skipped entirely, so a blank quantity is
						// accepted there.
						if (uom[i] == null) {
							log.debug("uom" + (i+1) + " is null, continuing...");
							continue;
						}
						// A quantity that has a UOM must not be blank
						if (uom[i] != null && qty[i].isNaN()) {
							blankFound = true;
						}

						// NaN fails all three comparisons, so a blank quantity sets only
						// blankFound and never a sign flag.
						double qtyTemp = qty[i];
						if (qtyTemp == 0.0) {
							zeroFound = true;
						} else if (qtyTemp > 0.0) {
							posFound = true;
						} else if(qtyTemp < 0.0) {
							negFound = true;
						}
					}

					// The checks run in this order, so a blank takes precedence over sign errors.
					// For example, with units set, quantities 5 and -3 give the same-sign error, 5
					// and 0 give the positive-or-zero error, -2 and 0 give the negative-or-zero
					// error, and 0 and 0 pass.
					if (blankFound) {
						// rule:
						// The quantity can only be blank that does not have a UOM.
						throw new GenericException("Blank quantities are not allowed.");
					} else if (posFound && negFound) {
						// rule:
						// The quantities must have the same sign.
						throw new GenericException("The quantities must have the same sign.");
					} else if (posFound && zeroFound) {
						// rule:
						// All the quantities must either be positive or zero. Combinations are not allowed.
						throw new GenericException("All the quantities must either be positive or zero. Combinations are not allowed.");
					} else if (negFound && zeroFound) {
						// rule:
						// All the quantities must either be negative or zero. Combinations are not allowed.
						throw new GenericException("All the quantities must either be negative or zero. Combinations are not allowed.");
					}

				}
			}

			response.setStatusCode(0);
		} catch (SQLException e) {
			// Each caught failure sets status 2 and returns at once, so a rule break on one row
			// stops checking of the later rows while the finally block still releases the
			// statement and result set.
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			return response;
		} catch (GenericException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			return response;
		} catch (IOException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			return response;
		} catch (DAOException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
			return response;
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}

		return response;

	}


	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Stores the event for execute. With debug logging on, the document is serialized here,
		// and a serialization failure aborts creation of the action.
		ue = userEvent;

		 // If debugging mode is enabled, print the user event document.
		 if (log.isDebugEnabled()) {
		 log.debug("Now about to validate the quantities.");
			try {
				log.debug("xml  = \n"+XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		} 
	}

}
