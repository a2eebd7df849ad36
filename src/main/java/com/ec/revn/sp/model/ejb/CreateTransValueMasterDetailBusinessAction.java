/*
 * Inserts contract line items for every object marked 'create' in the event's XML document and
 * writes the new keys back into that document. For each object, setVariables copies property
 * datavalues into instance fields, validateLIBasedType blanks the properties that do not apply to
 * the line item based type, and execute checks the types and calls
 * Ecdp_Line_Item.InsNewLineItemFromApp. The object's id and LINE_ITEM_ID are then filled in and
 * its statuses may be reset. init must run before execute, because execute reads the event stored
 * there.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CreateTransValueMasterDetailBusinessAction implements BusinessAction {
	
	private UserEvent ue = null;
	private Logger log = Logger.getLogger(CreateTransValueMasterDetailBusinessAction.class);
	private String objectId = null;
	private String documentId = null;
	private String li_type = null;
	private String li_based_type = null;
	private String lineItemId = null;
	private String transId = null;
	private Double pctBaseAmount = null;
	private Double pctValue = null;
	private Double freeUnitQty = null;
	private Double pricingValue = null;
	private Double unitPrice = null;
	private String unitPriceUnit = null;
	private String description = null;
	private String priceObjectId = null;
	private String id = null;
	private Element elm = null;
	private CallableStatement cstm = null;
	private Double sortOrder = null;	
	/**
	 * Gives the highest sort_order on the transaction plus 10, or 10 when it has no line items
	 * because nvl replaces the null max; for example, an existing max of 30 gives 40.
	 */
	private String NEXT_SORT_ORDER_NUM = "SELECT nvl(max(c.sort_order) + 10, 10) " + "sort_order FROM cont_line_item c " + "WHERE c.transaction_key = ? ";

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		Document document = ue.getDocument();
		// Only objects with status 'create' are handled; all other objects in the document are
		// left untouched.
		List list = document.selectNodes("/data/object[@status = 'create']");
		// This one map is reused for every object and cleared before each key is built.
		Map<String, String> objectKeys = new HashMap<String, String>();

		for (Iterator it = list.iterator(); it.hasNext();) {
			Element object = (Element) it.next();
			// Each property that setVariables reads must exist as an element with a datavalue
			// attribute. A non-numeric value in a numeric property throws NumberFormatException,
			// which none of the catch blocks below handle.
			setVariables(object);
			validateLIBasedType(object);
			
			if (log.isDebugEnabled()) {
				log.debug("DESCRIPTION: "+description);
				log.debug("OBJECT_ID: "+objectId);
				log.debug("DOCUMENT_ID: "+documentId);
				log.debug("TRANSACTION_ID: "+transId);
				log.debug("LINE_ITEM_TYPE: "+li_type);
				log.debug("LINE_ITEM_BASED_TYPE: "+li_based_type);
				log.debug("PERCENTAGE_BASE_AMOUNT: "+pctBaseAmount);
				log.debug("PERCENTAGE_VALUE: "+pctValue);
				log.debug("FREE_UNIT_QTY: "+freeUnitQty);
				log.debug("UNIT_PRICE: "+unitPrice);
				log.debug("UNIT_PRICE_UNIT: "+unitPriceUnit);
				log.debug("PRICING_VALUE: "+pricingValue);
				log.debug("PRICE_OBJECT_ID: "+priceObjectId);
				log.debug("SORT_ORDER: "+sortOrder);
				
			}

			// Each object has its own try, so a failed insert is reported and the loop goes on to
			// the next object.
			try {
				
				// This reduces to: li_type is empty and li_based_type is not
				// FREE_UNIT_PRICE_OBJECT. For example, li_type "" with FIXED_VALUE throws, while
				// li_type "" with FREE_UNIT_PRICE_OBJECT goes on to the price object check.
				if ((li_type == null || li_type.equals("") || li_based_type == null || li_based_type.equals(""))
						&& (li_type == null || li_type.equals(""))
						&& !("FREE_UNIT_PRICE_OBJECT".equals(li_based_type)))
					throw new GenericException("Line Item Concept and Line Item Type can not be empty.");
				
				if ("FREE_UNIT_PRICE_OBJECT".equals(li_based_type) && (priceObjectId == null || priceObjectId.equals("")))
					throw new GenericException("Price Object can not be empty when Line Item Concept is 'Free Unit Price Object'.");

				log.debug("Inserting new other line item. If line item based type equals FREE_UNIT_PRICE_OBJECT, one line item will be inserted for each price element found");
				// The call has 19 placeholders: the function result at index 1 and 18 inputs. The
				// result is read back as the new line item key.
				cstm = conn.prepareCall("{? = call Ecdp_Line_Item.InsNewLineItemFromApp(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)}");			
				cstm.registerOutParameter(1, java.sql.Types.VARCHAR);
				cstm.setString(2, objectId);
				cstm.setNull(3, java.sql.Types.DATE);
				cstm.setString(4, documentId);
				cstm.setString(5, transId);
				cstm.setNull(6, java.sql.Types.VARCHAR);
				cstm.setString(7, ECSessionContext.getUserId(ue.getUserPrincipal()));
				cstm.setNull(8, java.sql.Types.VARCHAR);
				cstm.setString(9, li_type);
				cstm.setString(10, li_based_type);
				// Missing numeric values are bound as SQL NULL typed INTEGER; present values are
				// bound as doubles.
				if (pctBaseAmount != null)
					cstm.setDouble(11, pctBaseAmount);
				else
					cstm.setNull(11, java.sql.Types.INTEGER);
				if (pctValue != null)
					cstm.setDouble(12, pctValue);
				else
					cstm.setNull(12, java.sql.Types.INTEGER);
				if (unitPrice != null)
					cstm.setDouble(13, unitPrice);
				else
					cstm.setNull(13, java.sql.Types.INTEGER);
				cstm.setString(14, unitPriceUnit);
				if (freeUnitQty != null)
					cstm.setDouble(15, freeUnitQty);
				else
					cstm.setNull(15, java.sql.Types.INTEGER);
				if (pricingValue != null)
					cstm.setDouble(16, pricingValue);
				else
					cstm.setNull(16, java.sql.Types.INTEGER);
				cstm.setString(17, description);
				cstm.setString(18,priceObjectId);
				// A SORT_ORDER given in the XML is used as is; otherwise the next number after the
				// transaction's current maximum is looked up.
				if (sortOrder != null) {
					cstm.setDouble(19, sortOrder);
				}else{
					// getNextSortOrderNumber returns null when its query fails, so that case is
					// reported here as an SQLException.
					Double nextSortOrder = getNextSortOrderNumber(conn, transId);
					if (nextSortOrder == null)
						throw new SQLException("Unable to determine next sort order.");
					cstm.setDouble(19, nextSortOrder);
				}
				cstm.execute();
				lineItemId = cstm.getString(1);
				
				// The generated id is built from these keys with DAYTIME set to null, and it is
				// written into the object's 'id' child element, which must exist.
				objectKeys.clear();
				objectKeys.put("OBJECT_ID", objectId);
				objectKeys.put("LINE_ITEM_KEY", lineItemId);
				objectKeys.put("TRANSACTION_KEY", transId);
				objectKeys.put("DOCUMENT_KEY", documentId);
				objectKeys.put("DAYTIME", null);
				id = DAOHelper.convertMapToID("CONT_LINE_ITEM", objectKeys);
				
				object.selectSingleNode("id").setText(id);				
				if (log.isDebugEnabled()) {
					log.debug("Insert done... ID: "+id);
				}
				
				Element lid = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_ID\"]");
				// LINE_ITEM_ID is filled in only when that property exists with an empty
				// datavalue; a value that is already set is kept.
				if (lid != null && lid.attributeValue("datavalue").equals("")) {
					if (log.isDebugEnabled())
						log.debug("LINE_ITEM_ID is empty, setting to "+lineItemId);
					lid.addAttribute("datavalue", lineItemId);
				}

				String stateId = ue.getStateID();
				// Unless the state id contains "transaction_rec_values", the object and each of
				// its direct child elements are marked 'unchanged'.
				if (stateId.indexOf("transaction_rec_values") == -1) {
					object.addAttribute("status", "unchanged");
					for (Iterator pIt = object.elements().iterator();pIt.hasNext();) {
						Element prop = (Element) pIt.next();
						prop.addAttribute("status", "unchanged");
					}
				} else {
					if (log.isDebugEnabled())
						log.debug("Source is transaction_rec_values... Status is left as is.");
				}

			} catch (SQLException e) {
				log.warn("Failed insert ");
				// Status 2 stays set even if later objects succeed, and each later error replaces
				// the response text, so only the last error message is returned.
				response.setStatusCode(2);
				response.setText("ERR-00001: " + e.getMessage());
				e.printStackTrace();
			} catch (GenericException e) {
				log.warn("Failed insert ");
				response.setStatusCode(2);
				response.setText("ERR-00001: " + e.getMessage());
				e.printStackTrace();
			} catch (DAOException e) {
				log.warn("Failed insert ");
				response.setStatusCode(2);
				response.setText("ERR-00001: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// Only the statement is closed here; the connection belongs to the caller and
				// stays open.
				ConnectionFactory.cleanUp(cstm, null);
			}
		}

		return response;
	}
	
	/**
	 * For FIXED_VALUE, the unit price, unit and free quantity are blanked in both the XML and the
	 * fields. For any other type, including an empty one, PRICING_VALUE is blanked instead. Each
	 * of these property elements must exist.
	 */
	private void validateLIBasedType(Element object){
		
		if ("FIXED_VALUE".equals(li_based_type)) {
			elm = (Element) object.selectSingleNode("property[@name=\"UNIT_PRICE_UNIT\"]");
			elm.addAttribute("datavalue", "");
			elm = (Element) object.selectSingleNode("property[@name=\"FREE_UNIT_QTY\"]");
			elm.addAttribute("datavalue", "");
			elm = (Element) object.selectSingleNode("property[@name=\"UNIT_PRICE\"]");
			elm.addAttribute("datavalue", "");
			unitPriceUnit = null;
			freeUnitQty = null;
			unitPrice = null;
			pctBaseAmount = null;
			pctValue = null; 
		}else {
			elm = (Element) object.selectSingleNode("property[@name=\"PRICING_VALUE\"]");
			elm.addAttribute("datavalue", "");
			pricingValue = null;
			pctBaseAmount = null;
			pctValue = null;
		}
	}
	
	/**
	 * Empty datavalues for numeric properties become null and others are parsed as Double. String
	 * properties keep their text, so an empty value stays "" rather than null.
	 */
	private void setVariables(Element object){
		elm = (Element) object.selectSingleNode("property[@name=\"NAME\"]");
		description = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
		objectId = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
		documentId = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]");
		transId = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_TYPE\"]");
		li_type = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"UNIT_PRICE\"]");
		unitPrice = null;
		if (!elm.attributeValue("datavalue").equals(""))
			unitPrice = new Double(elm.attributeValue("datavalue"));
		// The percentage fields are never read from the XML, so they are always sent as NULL.
		pctBaseAmount = null;
		pctValue = null; 
		
		elm = (Element) object.selectSingleNode("property[@name=\"FREE_UNIT_QTY\"]");
		freeUnitQty = null;
		if (!elm.attributeValue("datavalue").equals(""))
			freeUnitQty = new Double(elm.attributeValue("datavalue"));
		
		elm = (Element) object.selectSingleNode("property[@name=\"UNIT_PRICE_UNIT\"]");
		unitPriceUnit = elm.attributeValue("datavalue");
		
		elm = (Element) object.selectSingleNode("property[@name=\"PRICING_VALUE\"]");
		pricingValue = null;
		if (!elm.attributeValue("datavalue").equals(""))
			pricingValue = new Double(elm.attributeValue("datavalue"));
		
		elm = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_BASED_TYPE\"]");
		li_based_type = elm.attributeValue("datavalue");

		elm = (Element) object.selectSingleNode("property[@name=\"PRICE_OBJECT_ID\"]");
		priceObjectId = elm.attributeValue("datavalue");

		elm = (Element) object.selectSingleNode("property[@name=\"SORT_ORDER\"]");
		sortOrder = null;
		if (!elm.attributeValue("datavalue").equals(""))
			sortOrder = new Double(elm.attributeValue("datavalue"));
		
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// When debug logging is on, the incoming document is logged, and an IOException while
		// formatting it becomes UnableToMakeBusinessAction.
		ue = userEvent;
		if (log.isDebugEnabled())
			try {
				log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e1) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
	}

	/**
	 * Runs NEXT_SORT_ORDER_NUM for the transaction and parses the sort_order column as a Double. A
	 * null column gives 0. Any exception is printed and swallowed, which leaves the result null.
	 */
	private Double getNextSortOrderNumber(Connection conn, String transactionKey) {

		Double nextSortOrderNumber = null;
		PreparedStatement cstm = null;
		ResultSet rs = null;

		try {

			cstm = conn.prepareStatement(NEXT_SORT_ORDER_NUM);

			cstm.setString(1, transactionKey);
			rs = cstm.executeQuery();

			// The aggregate query yields a single row, so the loop sets the value at most once.
			while (rs.next()) {
				String sortOrderNumber = rs.getString("sort_order");

				if (sortOrderNumber != null) {
					nextSortOrderNumber = Double.parseDouble(sortOrderNumber);
				} else {
					nextSortOrderNumber = new Double(0);
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(cstm, rs);
		}
		return nextSortOrderNumber;
	}
	
}
