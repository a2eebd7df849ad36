/*
 * Reads the single /data/object from the user event document and loads the stored transaction
 * template version for its OBJECT_ID and DAYTIME. It then compares the stored product, price
 * concept and price object with the submitted values. If any of the three differ, QTY-based line
 * item templates valid at DAYTIME are deleted in the database. If the product differs, the split
 * key setups are also deleted, the product node properties are blanked, and the stream item and
 * product node properties are marked modify. It then looks up the contract document's booking and
 * memo currencies and blanks the exchange price book or memo properties that match the pricing
 * currency. The helpers report failures through the shared response instead of throwing, and init
 * must run before execute so the event is set.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.bean.I_TransactionTemplate;
import com.ec.revn.sp.model.ejb.bean.impl.TransactionTemplate;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business action that updates a transaction template.
 */


public class UpdateTransactionTemplateBusinessAction implements BusinessAction {
	/**
	 * Set by init and read by execute, so execute depends on init having been called first on the
	 * same instance.
	 */
	private UserEvent ue = null;
	private Logger log = Logger.getLogger(UpdateTransactionTemplateBusinessAction.class);
	/**
	 * Bound as the line_item_based_type filter in delLineItem, so only line item templates of this
	 * type are deleted.
	 */
	private final static String LI_BASED_TYPE = "QTY";
	private final static String BLANK = "";
	/**
	 * Written into the status attribute of every property this action blanks or touches in the
	 * event document.
	 */
	private static final String MODIFY_STATUS = "modify";

	/**
	 * Shared by execute, loadTT, delLineItem and delSplitKey, which record failures here as status
	 * 2 plus text; execute resets only the status code, not the text.
	 */
	UserEventResponse response = new UserEventResponse();
	/**
	 *
	 * @param conn Connection
	 * @throws BusinessActionExecuteException
	 * @return Object
	 */
	public Object execute(final Connection conn) throws
	    BusinessActionExecuteException {

		I_TransactionTemplate tt = null;
		Element object = null;
		Document document = ue.getDocument();

		// The debug dump is optional, so a formatting IOException is only logged and execute
		// carries on.
		if (log.isDebugEnabled()) {
			try {
				log.debug("print document: \n" + XMLFormatHelper.toXml(document));
			}
			catch (IOException e) {
				log.warn("Failed update ");
				e.printStackTrace();
			}
		}



		// OBJECT_ID, CONTRACT_DOC_ID and DAYTIME must be present, because attributeValue is called
		// straight on each selectSingleNode result.
		object = (Element) document.selectSingleNode("/data/object");
		String objectId = ( (Element) object.selectSingleNode(
		    "property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
		String contractDocId = ( (Element) object.selectSingleNode(
		    "property[@name=\"CONTRACT_DOC_ID\"]")).attributeValue("datavalue");
		// DAYTIME is kept as a string in the form YYYY-MM-DDTHH24:MI:SS, which matches the to_date
		// masks used in every SQL statement below.
		String daytime = ( (Element) object.selectSingleNode(
		    "property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
		String newPriceObjectID = BLANK;
		String newProductID = BLANK;
		String newPriceConceptCode = BLANK;
		String pricingCurrencyID = BLANK;
		String bookingCurrencyID = BLANK;
		String memoCurrencyID = BLANK;

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		response.setStatusCode(0);

		try {
			// loadTT returns null both when no template row exists and when the lookup failed;
			// either way execute stops with status 2 before any deletion.
			if (tt == null) {
				tt = loadTT(conn, objectId, daytime);
				if (tt == null) {
					response.setStatusCode(2);
					return response;
				}
			}

			newPriceObjectID = ( (Element) object.selectSingleNode(
			    "property[@name=\"PRICE_OBJECT_ID\"]")).attributeValue("datavalue");
            newProductID= ( (Element) object.selectSingleNode(
			    "property[@name=\"PRODUCT_ID\"]")).attributeValue("datavalue");
			newPriceConceptCode = ( (Element) object.selectSingleNode(
			    "property[@name=\"PRICE_CONCEPT_CODE\"]")).attributeValue("datavalue");
			// pricingCurrencyID comes from the submitted document and is compared with the
			// looked-up currencies further down.
			pricingCurrencyID = ( (Element) object.selectSingleNode(
			    "property[@name=\"PRICING_CURRENCY_ID\"]")).attributeValue("datavalue");

			// A change in any one of the three keys invalidates the line item templates. For
			// example, if the stored product is set and the submitted PRODUCT_ID is blank,
			// isProductUpdated returns true and delLineItem runs.
			if (isProductUpdated(newProductID, tt) ||
			    isPriceConceptUpdated(newPriceConceptCode, tt) ||
			    isPriceObjectUpdated(newPriceObjectID, tt)) {
				delLineItem(conn, objectId, daytime);
			}

			// Only a product change also clears the product node, marks the stream item properties
			// modify without changing their values, and deletes this version's split key setups.
			if (isProductUpdated(newProductID, tt)) {

				Element streamItemId = (Element) object.selectSingleNode(
				    "property[@name=\"STREAM_ITEM_ID\"]");
				Element streamItemCode = (Element) object.selectSingleNode(
				    "property[@name=\"STREAM_ITEM_CODE\"]");
				Element productNodeItemId = (Element) object.selectSingleNode(
				    "property[@name=\"PRODUCT_NODE_ITEM_ID\"]");
				Element productNodeItemCode = (Element) object.selectSingleNode(
				    "property[@name=\"PRODUCT_NODE_ITEM_CODE\"]");

				productNodeItemId.addAttribute("datavalue", BLANK);
				productNodeItemCode.addAttribute("datavalue", BLANK);

				streamItemId.addAttribute("status",MODIFY_STATUS);
				streamItemCode.addAttribute("status",MODIFY_STATUS);
				productNodeItemId.addAttribute("status",MODIFY_STATUS);
				productNodeItemCode.addAttribute("status",MODIFY_STATUS);

				delSplitKey(conn, objectId,daytime);
			}

			//Find the booking and memo currency
			try {

				// Both package functions receive the same contract document id and DAYTIME, so
				// parameters 1 and 3 and parameters 2 and 4 carry identical values.
				pstmt = conn.prepareCall(
				    "SELECT ec_contract_doc_version.booking_currency_id(?," +
				    "to_date(?,'YYYY-MM-DD" +
				    "\"T\"HH24:MI:SS'),'<=')," +
				    " ec_contract_doc_version.memo_currency_id(?,to_date(?," +
				    "'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') from dual");

				pstmt.setString(1, contractDocId);
				pstmt.setString(2, daytime);
				pstmt.setString(3, contractDocId);
				pstmt.setString(4, daytime);
				resultSet = pstmt.executeQuery();

				// A select from dual yields one row, and each currency stays BLANK if that row
				// never arrives.
				while (resultSet.next()) {
					bookingCurrencyID = resultSet.getString(1);
					log.debug("bookingCurrencyID: " + bookingCurrencyID);
					memoCurrencyID = resultSet.getString(2);
					log.debug("memoCurrencyID: " + memoCurrencyID);
				}

			}
			catch (SQLException e) {
				log.fatal(e.getMessage());
				response.setStatusCode(2);

			}
			finally {
				ConnectionFactory.cleanUp(pstmt, resultSet);
			}

			// When the pricing and booking currencies are the same id, all four EX_PRICE_BOOK
			// properties are emptied and marked modify.
			if (pricingCurrencyID.equals(bookingCurrencyID)) {
				Element exPriceBookId = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_BOOK_ID\"]");
				Element exPriceBookCode = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_BOOK_CODE\"]");
				Element exPriceBookTS = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_BOOK_TS\"]");
				Element exPriceBookDBC = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_BOOK_DBC\"]");

				exPriceBookId.addAttribute("datavalue", BLANK);
				exPriceBookCode.addAttribute("datavalue", BLANK);
				exPriceBookDBC.addAttribute("datavalue", BLANK);
				exPriceBookTS.addAttribute("datavalue", BLANK);

				exPriceBookId.addAttribute("status", MODIFY_STATUS);
				exPriceBookCode.addAttribute("status", MODIFY_STATUS);
				exPriceBookDBC.addAttribute("status", MODIFY_STATUS);
				exPriceBookTS.addAttribute("status", MODIFY_STATUS);
			}
			// Checked independently of the booking test, so when pricing, booking and memo
			// currencies are all the same id, both property groups are cleared.
			if (pricingCurrencyID.equals(memoCurrencyID)) {
				Element exPriceMemoId = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_MEMO_ID\"]");
				Element exPriceMemoCode = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_MEMO_CODE\"]");
				Element exPriceMemoTS = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_MEMO_TS\"]");
				Element exPriceMemoDBC = (Element) object.selectSingleNode(
				    "property[@name=\"EX_PRICE_MEMO_DBC\"]");

				exPriceMemoId.addAttribute("datavalue", BLANK);
				exPriceMemoCode.addAttribute("datavalue", BLANK);
				exPriceMemoDBC.addAttribute("datavalue", BLANK);
				exPriceMemoTS.addAttribute("datavalue", BLANK);

				exPriceMemoId.addAttribute("status", MODIFY_STATUS);
				exPriceMemoCode.addAttribute("status", MODIFY_STATUS);
				exPriceMemoDBC.addAttribute("status", MODIFY_STATUS);
				exPriceMemoTS.addAttribute("status", MODIFY_STATUS);
			}
			log.debug("Update done...");
		}
		catch (GenericException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			// The ERR-00001 prefix is added only on this path; helper failures put the raw SQL
			// message in the text.
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		}

		return response;
	} // execute method



	/**
	 *
	 * @param userEvent UserEvent
	 * @throws UnableToMakeBusinessAction
	 */
	public void init(final UserEvent userEvent) throws
	    UnableToMakeBusinessAction {
		// Only when debug logging is on is the document formatted, so only then can an IOException
		// become UnableToMakeBusinessAction.
		ue = userEvent;
		if (log.isDebugEnabled()) {
        try {
            log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
        } catch (IOException e) {
            throw new UnableToMakeBusinessAction("Error parsing document.");
        }
        }
	}

	/**
	 *
	 * @param productId String
	 * @param tt I_TransactionTemplate
	 * @return boolean
	 */
	public boolean isProductUpdated(String productId,
	                                I_TransactionTemplate tt) {
		// Null and blank submitted values both mean no product. The result is false when both
		// sides are empty or both are equal, and true otherwise. For example, stored null and
		// submitted P gives true, stored P and submitted P gives false, and stored P and submitted
		// blank gives true.
		boolean productIsUpdated = false;

		if ( (tt.getProductId() == null) &&
		    ( (productId == null) || BLANK.equals(productId))) {
			;
		}
		else if ( (tt.getProductId() != null) &&
		         ( (productId == null) || BLANK.equals(productId))) {
			productIsUpdated = true;
		}
		else if ( (tt.getProductId() == null) && (productId != null) &&
		         !BLANK.equals(productId)) {
			productIsUpdated = true;
		}
		else if ( (tt.getProductId() != null) && (productId != null) &&
		         !BLANK.equals(productId) && !tt.getProductId().equals(productId)) {
			productIsUpdated = true;
		}

		return productIsUpdated;
	}

	/**
	 *
	 * @param priceConceptCode String
	 * @param tt I_TransactionTemplate
	 * @return boolean
	 */
	public boolean isPriceConceptUpdated(String priceConceptCode,
	                      I_TransactionTemplate tt) {
		boolean priceConceptIsUpdated = false;

		// Applies the same four-case comparison as isProductUpdated to the price concept code.
		if ( (tt.getPriceConceptCode() == null) &&
		    ( (priceConceptCode == null) || BLANK.equals(priceConceptCode))) {
			;
		}
		else if ( (tt.getPriceConceptCode() != null) &&
		         ( (priceConceptCode == null) || BLANK.equals(priceConceptCode))) {
			priceConceptIsUpdated = true;
		}
		else if ( (tt.getPriceConceptCode() == null) &&
		         (priceConceptCode != null) && !BLANK.equals(priceConceptCode)) {
			priceConceptIsUpdated = true;
		}
		else if ( (tt.getPriceConceptCode() != null) &&
		         (priceConceptCode != null) && !BLANK.equals(priceConceptCode) &&
		         !tt.getPriceConceptCode().equals(priceConceptCode)) {
			priceConceptIsUpdated = true;
		}

		return priceConceptIsUpdated;
}

	/**
	 *
	 * @param priceObjectId String
	 * @param tt I_TransactionTemplate
	 * @return boolean
	 */
	public boolean isPriceObjectUpdated(String priceObjectId,
	                                    I_TransactionTemplate tt) {
		boolean priceObjectIsUpdated = false;

		// Applies the same four-case comparison as isProductUpdated to the price object id.
		if ( (tt.getPriceObjectId() == null) &&
		    ( (priceObjectId == null) || BLANK.equals(priceObjectId))) {
			;
		}
		else if ( (tt.getPriceObjectId() != null) &&
		         ( (priceObjectId == null) || BLANK.equals(priceObjectId))) {
			priceObjectIsUpdated = true;
		}
		else if ( (tt.getPriceObjectId() == null) && (priceObjectId != null) &&
		         !BLANK.equals(priceObjectId)) {
			priceObjectIsUpdated = true;
		}
		else if ( (tt.getPriceObjectId() != null) && (priceObjectId != null) &&
		         !BLANK.equals(priceObjectId) &&
		         !tt.getPriceObjectId().equals(priceObjectId)) {
			priceObjectIsUpdated = true;
		}

		return priceObjectIsUpdated;
	}

	/**
	 *
	 * @param conn Connection
	 * @param objectId String
	 * @param daytime String
	 * @return I_TransactionTemplate
	 */
	I_TransactionTemplate loadTT(Connection conn, String objectId,
	                             String daytime) {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		I_TransactionTemplate tt = null;
		try {

			// The procedure returns a ref cursor in out parameter 1; DAYTIME is parsed to a java
			// date before binding, and only the first cursor row is used.
			cstmt = conn.prepareCall(
			    "begin ecdp_contract_setup.q_TransactionTemplate(?,?,?); end;");
			cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.setString(2, objectId);
			cstmt.setDate(3, DateHelper.toDate(daytime));
			cstmt.executeQuery();
			rs = (ResultSet) cstmt.getObject(1);

			if (rs.next()) {
				// The row's daytime is turned back into an ISO string, so the template carries the
				// same text form as the event document.
				tt = new TransactionTemplate(rs.getString("object_id"),
				                             rs.getString("product_id"),
				                             rs.getString("price_concept_code"),
				                             rs.getString("price_object_id"),
				                             DateHelper.toIsoDate(rs.getDate(
				    "daytime")));
			}

		}
		catch (SQLException e) {
			log.fatal(e.getMessage());
			response.setStatusCode(2);
			response.setText(e.getMessage());
		}
		catch (ParseException e1) {
			log.fatal(e1.getMessage());
			response.setStatusCode(2);
			response.setText(e1.getMessage());
		}
		catch (Exception e2) {
			log.fatal(e2.getMessage());
			response.setStatusCode(2);
			response.setText(e2.getMessage());
		}
		finally {
			ConnectionFactory.cleanUp(cstmt, rs);

		}
		return tt;
	}

	/**
	 *
	 * @param conn Connection
	 * @param transactionTemplateId String
	 * @param daytime String
	 */
	void delLineItem(Connection conn, String transactionTemplateId,
	                 String daytime) {
		PreparedStatement stmt = null;
		CallableStatement cstmt = null;
		ResultSet rset = null;

		// Selects the line item template ids that are valid at DAYTIME: the start date is at or
		// before DAYTIME and the end date is after it. A null end date is replaced by DAYTIME plus
		// one day, so open-ended templates also match. Parameters 3 to 5 all bind DAYTIME.
		String qtySql =
		    "SELECT DISTINCT object_id FROM ov_line_item_template " +
		    "WHERE transaction_template_id = ? AND line_item_based_type = ? " +
		    "and object_start_date <= TO_DATE(?,'YYYY-MM-DD" +
		    "\"T\"HH24:MI:SS') and NVL(object_end_date, TO_DATE(?,'YYYY-MM-DD" +
		    "\"T\"HH24:MI:SS') + 1) > TO_DATE(?,'YYYY-MM-DD" +
			"\"T\"HH24:MI:SS')";

		try {
			stmt = conn.prepareStatement(qtySql);
			stmt.setString(1, transactionTemplateId);
			stmt.setString(2,LI_BASED_TYPE);
			stmt.setString(3,daytime);
			stmt.setString(4,daytime);
			stmt.setString(5,daytime);
			rset = stmt.executeQuery();
			// The delete call is prepared once and reused for each id, with clearParameters before
			// every rebind.
			cstmt = conn.prepareCall("{call Ecdp_Line_Item.DelLineItemTemplate(?)}");

			while (rset.next()) {
				log.debug("Deleting LineItemTemplate : " + rset.getString(1));
				cstmt.clearParameters();
				cstmt.setString(1, rset.getString(1));
				cstmt.execute();
			}
		}catch (SQLException e) {
			log.fatal(e.getMessage());
			response.setStatusCode(2);
			response.setText(e.getMessage());
		}finally {
			// The query statement is closed on its own, and its result set is closed together with
			// the call statement.
			ConnectionFactory.cleanUp(stmt,null);
			ConnectionFactory.cleanUp(cstmt,rset);
		}

	}

	/**
	 *
	 * @param conn Connection
	 * @param transactionTemplateId String
	 * @param daytime String
	 */
	void  delSplitKey(Connection conn, String transactionTemplateId,
	                  String daytime) {
		PreparedStatement stmt = null;

		// A JDBC escape call run through prepareStatement, with DAYTIME converted by to_date on
		// the database side.
		String sql =
		    "{call EcDp_Transaction.DelTranTmplVerSplitKeySetups(?, TO_DATE(?,'YYYY-MM-DD" +
		    "\"T\"HH24:MI:SS'))}";

		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, transactionTemplateId);
			stmt.setString(2,daytime);
			log.debug("Deleting Stream Items in split for TransactionTemplate : "+sql);
			stmt.executeUpdate();
		}catch (SQLException e) {
			log.fatal(e.getMessage());
			response.setStatusCode(2);
			response.setText(e.getMessage());
		}finally {
			ConnectionFactory.cleanUp(stmt,null);
		}

	}


}//UpdateTransactionTemplateBusinessAction
