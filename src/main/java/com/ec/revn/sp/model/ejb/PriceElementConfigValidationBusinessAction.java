/*
 * Finds each object the user modified whose PRICE_BASIS_CODE is FACTOR and whose FACTOR_BASIS is
 * filled in. For each one, execute stores the factor basis with
 * EcDp_Contract.setPriceElementFactorBasis and then calls EcDp_Contract.GetPriceElemVal with the
 * same keys and date. init must run first, because execute reads both the submitted dom4j document
 * and the user principal from the stored UserEvent. Field values are read from property child
 * elements through getAttributeValue, and validate decides whether a value counts as present. The
 * result is a UserEventResponse with status 0 on success, or status 2 with ERR-00001 text when a
 * required value is missing or a SQL call fails.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PriceElementConfigValidationBusinessAction implements BusinessAction {
	// Variables
	// ====================================================================================
	private static final Logger LOG = Logger.getLogger(PriceElementConfigValidationBusinessAction.class);

	/**
	 * Holds the event stored by init and stays null until then, so calling execute without init
	 * fails on ue.getDocument().
	 */
	protected UserEvent ue = null;

	// Interface
	// ====================================================================================

	@Override
	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		// Declared outside the try so the finally block can close whichever pair of statements was
		// prepared last.
		CallableStatement cstmt = null;
		CallableStatement cstmt2 = null;

		try {
			// The document is a DOM representation of the result of the user's modification.
			Document document = ue.getDocument();

			// Only objects marked as modified are looked at; created or removed objects are
			// ignored by this action.
			List list = document.selectNodes("/data/object[@status = 'modify']");

			if (list != null && !list.isEmpty()) {
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					Element object = (Element) iter.next();

					String basis = getAttributeValue(object, "PRICE_BASIS_CODE");
					String factor_basis = getAttributeValue(object, "FACTOR_BASIS");
					// Rows with another basis, and FACTOR rows with an empty factor basis, are
					// skipped without error; because factor_basis is already checked here, its
					// second check below always passes.
					if (basis.equals("FACTOR") && validate(factor_basis)) {
						String object_id = getAttributeValue(object, "OBJECT_ID");
						String price_element_object_id = getAttributeValue(object, "PRICE_ELEMENT_OBJECT_ID");
						String product_object_id = getAttributeValue(object, "PRODUCT_OBJECT_ID");
						String price_concept_object_id = getAttributeValue(object, "PRICE_CONCEPT_OBJECT_ID");
						String daytime = getAttributeValue(object, "DAYTIME");
						// Closes the statements prepared for the previous object before preparing
						// new ones, so at most one pair is open at any time.
						ConnectionFactory.cleanUp(null, cstmt2, null);
						ConnectionFactory.cleanUp(null, cstmt, null);
						cstmt = con
								.prepareCall("{call EcDp_Contract.setPriceElementFactorBasis(?, ?, ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}");
						cstmt2 = con
								.prepareCall("{?= call EcDp_Contract.GetPriceElemVal(?, ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");
						// A missing key or date stops the whole request with status 2, and objects
						// earlier in the list have already had their calls run on con.
						if (validate(object_id) && validate(price_element_object_id) && validate(product_object_id)
								&& validate(price_concept_object_id) && validate(factor_basis) && validate(daytime)) {
							cstmt.setString(1, object_id);
							cstmt.setString(2, price_element_object_id);
							cstmt.setString(3, product_object_id);
							cstmt.setString(4, price_concept_object_id);
							cstmt.setString(5, factor_basis);
							// daytime is passed as text and converted by to_date in the SQL, so it
							// must match the pattern YYYY-MM-DD"T"HH24:MI:SS.
							cstmt.setString(6, daytime);
							cstmt.setString(7, ECSessionContext.getUserId(ue.getUserPrincipal()));
							cstmt.execute();

							// Out parameter 1 receives the function result as VARCHAR, so the
							// inputs start at index 2; the last argument is passed as SQL NULL.
							cstmt2.registerOutParameter(1, Types.VARCHAR);
							cstmt2.setString(2, object_id);
							cstmt2.setString(3, price_element_object_id);
							cstmt2.setString(4, product_object_id);
							cstmt2.setString(5, price_concept_object_id);
							cstmt2.setString(6, daytime);
							cstmt2.setNull(7, Types.VARCHAR);
							cstmt2.execute();

						} else {
							throw new RequiredArgumentException("Not all necessary arguments present.");
						}

					}

				}

			}
			response.setStatusCode(0);
		} catch (RequiredArgumentException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;

		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} finally {
			ConnectionFactory.cleanUp(null, cstmt2, null);
			ConnectionFactory.cleanUp(null, cstmt, null);
		}
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;

	}

	// Überladungen für getAttributeValue

	private String getAttributeValue(Element object, String attributeName) {
		// Reads the datavalue attribute, which holds the submitted value of a property.
		return getAttributeValue(object, attributeName, "datavalue");
	}
	
	/**
	 * Returns the requested attribute of the first property child whose name matches. It returns
	 * an empty string when no such property exists and null when the property exists without that
	 * attribute. The name is placed inside the XPath quotes as it is, so it must not contain a
	 * double quote.
	 */
	private String getAttributeValue(Element object, String attributeName, String propertyName) {
		String retValue = "";
		Element temp = (Element) object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		if (temp !=null) {
			retValue = temp.attributeValue(propertyName);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(propertyName + " of " + attributeName + " is '" + retValue + "'.");
		}

		return retValue;
	}

	/**
	 * True only for a non-null, non-empty string; a value made only of whitespace counts as
	 * present.
	 */
	private boolean validate(String toValidate) {
		if (toValidate != null && toValidate.length() != 0)
			return true;
		return false;
	}

}
