/*
 * Creates contract line items of a percentage-based kind for every object marked status 'create'
 * in the event's XML document. For each object, setVariables copies property datavalues into
 * instance fields and validateLIBasedType clears unit-based fields for the percentage based types.
 * Execute then binds those fields to the Ecdp_Line_Item.InsNewLineItemFromApp database function,
 * using getNextSortOrderNumber when no sort order was given. The returned key is encoded into the
 * object's id. init must run first, because execute reads the event it stores.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The fields below hold the values of only the object currently being processed; each iteration of
 * execute overwrites them.
 */
public class CreateTransValuePercentageBusinessAction implements BusinessAction {

    private UserEvent ue = null;

    private Logger log = Logger.getLogger(CreateTransValuePercentageBusinessAction.class);

    private String objectId = null;

    private String documentId = null;

    private String li_type = null;

    private String li_based_type = null;

    private String lineItemId = null;

    private String transId = null;

    /**
     * Numeric fields stay null when the matching datavalue is empty, and execute then binds SQL
     * NULL in their place.
     */
    private Double pctBaseAmount = null;

    private Double pctValue = null;

    private Double freeUnitQty = null;

    private Double pricingValue = null;

    private Double unitPrice = null;

    private String unitPriceUnit = null;

    private String description = null;

    private String id = null;

    private Date daytime = null;

    private Element elm = null;

    /**
     * Prepared anew for each object and closed in that iteration's finally block.
     */
    private CallableStatement cstm = null;

    private String priceObjectId = null;

    private Double sortOrder = null;

    /**
     * Yields ten above the highest sort_order already stored for the transaction, or 10 when it
     * has none; with existing orders 10, 20 and 30 the next is 40.
     */
    private String NEXT_SORT_ORDER_NUM = "SELECT nvl(max(c.sort_order) + 10, 10) sort_order FROM cont_line_item c WHERE c.transaction_key = ? ";

    public Object execute(Connection conn) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        // Starts as success. A failing object sets it to 2, and a later success never resets it,
        // so one failure marks the response as failed while the remaining objects are still
        // attempted.
        response.setStatusCode(0);

        Document document = ue.getDocument();

        // Simple creation
        List list = document.selectNodes("/data/object[@status = 'create']");

        // Reused for each object and cleared before filling, so keys from a previous object cannot
        // end up in the next id.
        Map<String, String> objectKeys = new HashMap<String, String>();

        for (Iterator it = list.iterator(); it.hasNext();) {

            // setVariables and validateLIBasedType run outside the try below, so a missing
            // property element or a non-numeric value raising NumberFormatException is not turned
            // into status 2 and propagates out of execute.
            Element object = (Element) it.next();

            /* Mapping for variables */
            setVariables(object);

            // Must run after setVariables, because it overrides fields that setVariables has just
            // filled.
            validateLIBasedType(object);

            if (log.isDebugEnabled()) {
                log.debug("DESCRIPTION: " + description);
                log.debug("OBJECT_ID: " + objectId);
                log.debug("DAYTIME: " + daytime);
                log.debug("DOCUMENT_ID: " + documentId);
                log.debug("TRANSACTION_ID: " + transId);
                log.debug("LINE_ITEM_TYPE: " + li_type);
                log.debug("LINE_ITEM_BASED_TYPE: " + li_based_type);
                log.debug("PERCENTAGE_BASE_AMOUNT: " + pctBaseAmount);
                log.debug("PERCENTAGE_VALUE: " + pctValue);
                log.debug("FREE_UNIT_QTY: " + freeUnitQty);
                log.debug("UNIT_PRICE: " + unitPrice);
                log.debug("UNIT_PRICE_UNIT: " + unitPriceUnit);
                log.debug("PRICING_VALUE: " + pricingValue);
                log.debug("PRICE_OBJECT_ID: " + priceObjectId);
                log.debug("SORT_ORDER: " + sortOrder);
            }

            try {
                int index = 0;

                // Both the line item type and the based type are required; the check runs before
                // any statement is prepared, so an empty value costs no database work.
                if (li_type == null || li_type.equals("") || li_based_type == null || li_based_type.equals("")) {
                    throw new GenericException("Neither Line Item Concept nor Line Item Type can be empty.");
                } else {
                    // One return value plus 18 inputs. The binds below use index++ in the
                    // procedure's parameter order, so inserting or reordering a bind shifts every
                    // later argument.
                    cstm = conn.prepareCall("{? = call Ecdp_Line_Item.InsNewLineItemFromApp(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)}");
                    index = 1;
                    // Position 1 is the function's result, the new line item key, which is read
                    // back after execute.
                    cstm.registerOutParameter(index++, java.sql.Types.VARCHAR);
                    cstm.setString(index++, objectId);
                    cstm.setDate(index++, daytime);
                    cstm.setString(index++, documentId);
                    cstm.setString(index++, transId);
                    cstm.setNull(index++, java.sql.Types.VARCHAR);
                    // The user id is taken from the event's user principal rather than from the
                    // XML.
                    cstm.setString(index++, ECSessionContext.getUserId(ue.getUserPrincipal()));
                    cstm.setNull(index++, java.sql.Types.VARCHAR);
                    cstm.setString(index++, li_type);
                    cstm.setString(index++, li_based_type);
                    // Each nullable number is bound as SQL NULL when its field is null, so the
                    // position count stays the same either way.
                    if (pctBaseAmount != null) {
                        cstm.setDouble(index++, pctBaseAmount.doubleValue());
                    } else {
                        cstm.setNull(index++, java.sql.Types.INTEGER);
                    }
                    if (pctValue != null) {
                        cstm.setDouble(index++, pctValue.doubleValue());
                    } else {
                        cstm.setNull(index++, java.sql.Types.INTEGER);
                    }
                    if (unitPrice != null) {
                        cstm.setDouble(index++, unitPrice.doubleValue());
                    } else {
                        cstm.setNull(index++, java.sql.Types.INTEGER);
                    }
                    cstm.setString(index++, unitPriceUnit);

                    if (freeUnitQty != null) {
                        cstm.setDouble(index++, freeUnitQty.doubleValue());
                    } else {
                        cstm.setNull(index++, java.sql.Types.INTEGER);
                    }
                    if (pricingValue != null) {
                        cstm.setDouble(index++, pricingValue.doubleValue());
                    } else {
                        cstm.setNull(index++, java.sql.Types.INTEGER);
                    }
                    cstm.setString(index++, this.description);
                    cstm.setString(index++, priceObjectId);
                    // An explicit SORT_ORDER wins. Otherwise the next number is queried, and a
                    // null result, which means the query failed, aborts this object with a
                    // GenericException.
                    if (sortOrder != null) {
                        cstm.setDouble(index++, sortOrder.doubleValue());
                    } else {
                        Double nextSortOrder = getNextSortOrderNumber(conn, transId);
                        if (nextSortOrder == null) {
                            throw new GenericException("Next sort order could not be determined.");
                        }
                        cstm.setDouble(index++, nextSortOrder.doubleValue());
                    }
                    cstm.execute();

                    // Retrieve the new line_item_id returned by the function
                    lineItemId = cstm.getString(1);

                    // Build the object id from the new line item key
                    objectKeys.clear();
                    objectKeys.put("OBJECT_ID", objectId);
                    objectKeys.put("LINE_ITEM_KEY", lineItemId);
                    objectKeys.put("TRANSACTION_KEY", transId);
                    objectKeys.put("DOCUMENT_KEY", documentId);
                    // DAYTIME is encoded through DAOHelper.parseToIsoDate together with a zero
                    // Time value. The OBJECT_ID and LINE_ITEM_KEY entries of this CONT_LINE_ITEM
                    // id are what the delete action decodes again.
                    objectKeys.put("DAYTIME", DAOHelper.parseToIsoDate(daytime, new Time(0)));
                    id = DAOHelper.convertMapToID("CONT_LINE_ITEM", objectKeys);
                    // Writes the encoded id into the object's id element, replacing the value the
                    // client sent.
                    object.selectSingleNode("id").setText(id);

                    if (log.isDebugEnabled()) {
                        log.debug("Insert done... ID: " + id);
                    }

                    // LINE_ITEM_ID is filled only when the property exists and its datavalue is
                    // empty; a non-empty value from the client is kept.
                    Element lid = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_ID\"]");
                    if (lid != null) {

                        if (lid.attributeValue("datavalue").equals("")) {
                            if (log.isDebugEnabled()) {
                                log.debug("LINE_ITEM_ID is empty, setting to " + lineItemId);
                            }
                            lid.addAttribute("datavalue", lineItemId);
                        }

                    }

                    String stateId = ue.getStateID();
                    // This is a substring test, so any state id that contains
                    // transaction_rec_values, even with a prefix or suffix, keeps the received
                    // statuses.
                    if (stateId.indexOf("transaction_rec_values") == -1) {

                        // The initial creation is performed from a context
                        // different from transaction_rec_values

                        // Sending status "unchanged" back to the browser
                        object.addAttribute("status", "unchanged");

                        // Status must also be "unchanged" for all properties
                        // connected to the "object" element.
                        Iterator pIt = object.elements().iterator();
                        while (pIt.hasNext()) {
                            Element prop = (Element) pIt.next();
                            prop.addAttribute("status", "unchanged");
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Source is transaction_rec_values... Status is left as is.");
                        }
                    }

                }
            } catch (SQLException se) {
                // The four catch blocks behave alike: each logs a warning, sets status 2 and sets
                // the text to ERR-00001 followed by the exception message.
                log.warn("Failed insert ");
                response.setStatusCode(2);
                response.setText("ERR-00001: " + se.getMessage());
                se.printStackTrace();
            } catch (GenericException ge) {
                log.warn("Failed insert ");
                response.setStatusCode(2);
                response.setText("ERR-00001: " + ge.getMessage());
                ge.printStackTrace();
            } catch (DAOException de) {
                log.warn("Failed insert ");
                response.setStatusCode(2);
                response.setText("ERR-00001: " + de.getMessage());
                de.printStackTrace();
            } catch (ParseException e) {
                log.warn("Failed insert ");
                response.setStatusCode(2);
                response.setText("ERR-00001: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closes the statement after every object, on success or failure.
                ConnectionFactory.cleanUp(cstm, null);
            }
        }

        return response;
    }

    /**
     * For PERCENTAGE_ALL, PERCENTAGE_QTY and PERCENTAGE_MANUAL, the unit price, its unit and the
     * free quantity are cleared. Any other based type keeps what setVariables set.
     */
    private void validateLIBasedType(Element object) {
        if ("PERCENTAGE_ALL".equals(li_based_type) || "PERCENTAGE_QTY".equals(li_based_type) || "PERCENTAGE_MANUAL".equals(li_based_type)) {
            unitPriceUnit = null;
            freeUnitQty = null;
            unitPrice = null;
        }

    }

    /**
     * Looks up each property by its name attribute and takes its datavalue. Every property looked
     * up here must be present, since elm is used without a null check. For numeric and date
     * properties an empty string means no value, and the field becomes null.
     */
    private void setVariables(Element object) {
        // Description
        elm = (Element) object.selectSingleNode("property[@name=\"NAME\"]");
        description = elm.attributeValue("datavalue");

        // Object Id
        elm = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
        objectId = elm.attributeValue("datavalue");

        // Accounting date - DAYTIME
        elm = (Element) object.selectSingleNode("property[@name=\"DAYTIME\"]");
        // A DAYTIME that DateHelper cannot parse is only printed; daytime stays null and is passed
        // as null to setDate in execute.
        daytime = null;
        if (!elm.attributeValue("datavalue").equals("")) {
            try {
                daytime = DateHelper.toDate(elm.attributeValue("datavalue"));
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // Document Id
        elm = (Element) object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
        documentId = elm.attributeValue("datavalue");

        // Transaction Id
        elm = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]");
        transId = elm.attributeValue("datavalue");

        // Line Item Concept
        elm = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_TYPE\"]");
        li_type = elm.attributeValue("datavalue");

        // Unit price is not used
        unitPrice = null;

        // Percentage base amount
        elm = (Element) object.selectSingleNode("property[@name=\"PERCENTAGE_BASE_AMOUNT\"]");
        pctBaseAmount = null;
        if (!elm.attributeValue("datavalue").equals("")) {
            // new Double follows Double's parsing rules, so '12.5' gives 12.5 while '12,5' throws
            // NumberFormatException.
            pctBaseAmount = new Double(elm.attributeValue("datavalue"));
        }

        // Percentage value
        elm = (Element) object.selectSingleNode("property[@name=\"PERCENTAGE_VALUE\"]");
        pctValue = null;
        if (!elm.attributeValue("datavalue").equals("")) {
            pctValue = new Double(elm.attributeValue("datavalue"));
        }

        // Free unit quantity and unit price unit are not used
        freeUnitQty = null;
        unitPriceUnit = null;

        // Pricing value
        elm = (Element) object.selectSingleNode("property[@name=\"PRICING_VALUE\"]");
        pricingValue = null;
        if (!elm.attributeValue("datavalue").equals("")) {
            pricingValue = new Double(elm.attributeValue("datavalue"));
        }
        // Line Item Based Type
        elm = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_BASED_TYPE\"]");
        li_based_type = elm.attributeValue("datavalue");
        // SORT ORDER
        elm = (Element) object.selectSingleNode("property[@name=\"SORT_ORDER\"]");
        sortOrder = null;
        if (!elm.attributeValue("datavalue").equals("")) {
            sortOrder = new Double(elm.attributeValue("datavalue"));
        }

    }

    /**
     * Stores the event for execute. Only at debug level is the document formatted and logged, and
     * an IOException while formatting aborts creation of the action.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;

        if (log.isDebugEnabled()) {
            try {
                log.debug("xml  = \n" + com.ec.eccore.util.xml.XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }

    }

    /**
     * Runs NEXT_SORT_ORDER_NUM for the transaction and returns the last row's sort_order as a
     * Double. Any exception is logged and swallowed, and null is returned, which execute turns
     * into a GenericException. The local cstm shadows the field, so closing it here leaves
     * execute's statement untouched.
     */
    private Double getNextSortOrderNumber(Connection conn, String transactionKey) {
        Double nextSortOrderNumber = null;
        PreparedStatement cstm = null;
        ResultSet rs = null;
        try {
            cstm = conn.prepareStatement(NEXT_SORT_ORDER_NUM);
            cstm.setString(1, transactionKey);
            rs = cstm.executeQuery();
            while (rs.next()) {
                String sortOrderNumber = rs.getString("sort_order");
                if (sortOrderNumber != null) {
                    nextSortOrderNumber = Double.parseDouble(sortOrderNumber);
                } else {
                    // A null column maps to 0 rather than null.
                    nextSortOrderNumber = new Double(0);
                }
            }
        } catch (Exception ex) {
            log.warn("Next sort order query failed", ex);
        } finally {
            ConnectionFactory.cleanUp(cstm, rs);
        }

        return nextSortOrderNumber;
    }
}
