/*
 * Applies the rows of a line item template grid to the database through stored procedures in
 * EcDp_Line_Item. init keeps the user event and its document, and execute then walks each
 * /data/object element. Depending on the element's status attribute, execute inserts (create),
 * updates (modify) or deletes (remove) a template. For create and modify, setVariableValues first
 * copies the object's property datavalues into the instance fields that the parameter binding
 * reads, so those fields hold only the current object's values. Each handled object is detached
 * from the document, and the first failure ends the loop and is reported in the response with
 * status 2.
 */
package com.ec.revn.sp.model.ejb;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveOtherLITemplateBusinessAction implements BusinessAction {
  private static final Logger LOG = Logger.getLogger(SaveOtherLITemplateBusinessAction.class);

  /**
   * Set by init; execute reads the user principal from ue and the rows from eventDoc, so init must
   * run before execute.
   */
  protected UserEvent ue = null;
  protected Document eventDoc = null;

  protected String contractId = null;
  protected String transTemplId = null;
  protected String sortOrder = null;
  protected String lineItemId = null;
  protected String lineItemTemplateCode = null;
  protected String lineItemBasedType = null;
  protected String lineItemType = null;
  protected String liName = null;
  protected String liValue = null;
  protected String pctValue = null;
  protected String unitPrice = null;
  protected String unitPriceUnit = null;
  protected String ecUser = null;
  protected String daytime = null;
  protected String calculationID = null;
  protected String priceObjectId = null;
  protected String vatCode = null;
  protected String ifacConnectionCode = null;

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    List objects = eventDoc.selectNodes("/data/object");

    // An empty or absent list skips all database work and still answers status 0.
    boolean doIt = (objects != null && objects.size() > 0);

    CallableStatement cstmt = null;
    ResultSet rs = null;
    String sql = "";

    if (LOG.isDebugEnabled()) {
      LOG.debug("objects.size = " + objects.size());
      LOG.debug("doIt = " + doIt);
    }

    UserEventResponse response = new UserEventResponse();

    if (doIt) {
      try {
        // Starts as success; only the catch blocks below change it to 2.
        response.setStatusCode(0);
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
          Element object = (Element)iter.next();
          // The three status checks are separate ifs but compare the same value, so at most one
          // runs per object; objects with no status or another value are left in the document
          // untouched.
          if (object.attributeValue("status") != null) {
            if ("create".equalsIgnoreCase(object.attributeValue("status"))) {
              setVariableValues(object);

              ecUser = ECSessionContext.getUserId(this.ue.getUserPrincipal());

              // Sixteen placeholders: the insert takes the transaction template id and the code
              // first. The daytime string is converted by to_date with a literal T between date
              // and time, so it must arrive in yyyy-mm-ddThh24:mi:ss form.
              sql = "call EcDp_Line_Item.InsNewLITemplateFromApp(?, ?, ?, ?, ?, ?, " + "?, " + "?, " + "?, ?, ?, " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?,?,?,?)";

              cstmt = conn.prepareCall("{" + sql + "}");

              cstmt.setString(1, transTemplId);
              cstmt.setString(2, lineItemTemplateCode);
              // An empty sort order has been turned into "Null"
              if ("Null".equals(sortOrder)) {
                cstmt.setNull(3, Types.NUMERIC);
              } else {
                cstmt.setString(3, sortOrder);
              }
              cstmt.setString(4, lineItemBasedType);
              cstmt.setString(5, lineItemType);
              cstmt.setString(6, liName);

              // Empty or missing numbers go to the procedure as SQL NULL. Otherwise the text is
              // parsed as a double, e.g. "12.5" binds 12.5. Text that is not a number throws
              // NumberFormatException, which the generic catch turns into status 2.
              if (pctValue != null && !"".equals(pctValue)) {
                cstmt.setDouble(7, new Double(pctValue).doubleValue());
              } else {
                cstmt.setNull(7, Types.DOUBLE);
              }
              ;
              if (liValue != null && !"".equals(liValue)) {
                cstmt.setDouble(8, new Double(liValue).doubleValue());
              } else {
                cstmt.setNull(8, Types.DOUBLE);
              }
              ;
              if (unitPrice != null && !"".equals(unitPrice)) {
                cstmt.setDouble(9, new Double(unitPrice).doubleValue());
              } else {
                cstmt.setNull(9, Types.DOUBLE);
              }
              ;

              cstmt.setString(10, unitPriceUnit);
              cstmt.setString(11, vatCode);
              cstmt.setString(12, daytime);
              cstmt.setString(13, ecUser);

              // Optional ids are sent as NULL rather than as an empty string when blank.
              if (calculationID != null && !"".equals(calculationID)) {
                cstmt.setString(14, calculationID);
              } else {
                cstmt.setNull(14, Types.VARCHAR);
              } ;
              if (priceObjectId != null && !"".equals(priceObjectId)) {
                cstmt.setString(15, priceObjectId);
              } else {
                cstmt.setNull(15, Types.VARCHAR);
              }
              ;

              if (ifacConnectionCode != null && !"".equals(ifacConnectionCode)) {
                cstmt.setString(16, ifacConnectionCode);
              } else {
                cstmt.setNull(16, Types.VARCHAR);
              } ;

              if (LOG.isDebugEnabled()) {
                LOG.debug("execute sql: " + sql);
              }

              cstmt.execute();
              cstmt.close();
              // Detaching removes the object from eventDoc once its procedure call has run, so
              // only objects that were not handled stay in the document.
              object.detach();
            }

            if ("modify".equalsIgnoreCase(object.attributeValue("status"))) {
              setVariableValues(object);

              ecUser = ECSessionContext.getUserId(this.ue.getUserPrincipal());

              // Uses the same sixteen slots as the insert, but keyed by the line item's OBJECT_ID
              // in slot 1, with the code moved to slot 15 and passed as NULL when blank.
              sql = "call EcDp_Line_Item.UpdLineItemTemplateFromApp(?, ?, ?, ?, ?, " + "?, " + "?, " + "?, ?, ?, "
                  + "to_date(?," + "'YYYY-MM-DD\"T\"HH24:MI:SS'), ?,?,?,?,?)";

              cstmt = conn.prepareCall("{" + sql + "}");

              cstmt.setString(1, lineItemId);
              // An empty sort order has been turned into "Null"
              if ("Null".equals(sortOrder)) {
                cstmt.setNull(2, Types.NUMERIC);
              } else {
                cstmt.setString(2, sortOrder);
              }
              cstmt.setString(3, lineItemBasedType);
              cstmt.setString(4, lineItemType);
              cstmt.setString(5, liName);

              if (pctValue != null && !"".equals(pctValue)) {
                cstmt.setDouble(6, new Double(pctValue).doubleValue());
              } else {
                cstmt.setNull(6, Types.DOUBLE);
              }
              ;
              if (liValue != null && !"".equals(liValue)) {
                cstmt.setDouble(7, new Double(liValue).doubleValue());
              } else {
                cstmt.setNull(7, Types.DOUBLE);
              }
              ;
              if (unitPrice != null && !"".equals(unitPrice)) {
                cstmt.setDouble(8, new Double(unitPrice).doubleValue());
              } else {
                cstmt.setNull(8, Types.DOUBLE);
              }
              ;

              cstmt.setString(9, unitPriceUnit);
              cstmt.setString(10, vatCode);
              cstmt.setString(11, daytime);
              cstmt.setString(12, ecUser);

              if (calculationID != null && !"".equals(calculationID)) {
                cstmt.setString(13, calculationID);
              } else {
                cstmt.setNull(13, Types.VARCHAR);
              } ;
              if (priceObjectId != null && !"".equals(priceObjectId)) {
                cstmt.setString(14, priceObjectId);
              } else {
                cstmt.setNull(14, Types.VARCHAR);
              }
              ;

              if (lineItemTemplateCode != null && !"".equals(lineItemTemplateCode)) {
                cstmt.setString(15, lineItemTemplateCode);
              } else {
                cstmt.setNull(15, Types.VARCHAR);
              }
              ;

              if (ifacConnectionCode != null && !"".equals(ifacConnectionCode)) {
                cstmt.setString(16, ifacConnectionCode);
              } else {
                cstmt.setNull(16, Types.VARCHAR);
              } ;

              if (LOG.isDebugEnabled()) {
                LOG.debug("execute sql: " + sql);
              }

              cstmt.execute();
              cstmt.close();
              object.detach();
            }

            if ("remove".equalsIgnoreCase(object.attributeValue("status"))) {
              setVariableValues(object);
              // Removal needs only OBJECT_ID; the other fields are still refreshed by
              // setVariableValues but are not bound.
              sql = "call Ecdp_Line_Item.DelLineItemTemplate(?)";
              cstmt = conn.prepareCall("{" + sql + "}");
              cstmt.setString(1, lineItemId);

              if (LOG.isDebugEnabled()) {
                LOG.debug("execute sql: " + sql);
              }

              cstmt.execute();
              cstmt.close();
              object.detach();
            }

          }

        }

      } catch (SQLException e) {
        LOG.warn("Save operation failed: ", e);

        // SQL errors reach the response text as one line, with line breaks replaced by spaces.
        String msg = e.getMessage();
        // Clean up
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');

        response.setStatusCode(2);
        response.setText(msg);
      } catch (Exception e) {
        LOG.warn("Save operation failed: ", e);

        // An exception without a message falls back to toString, so the text at least names the
        // exception.
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        // Clean up
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');

        response.setStatusCode(2);
        response.setText(msg);
      } finally {
        // rs is never assigned here, so only the statement is handed over for cleanup.
        ConnectionFactory.cleanUp(cstmt, rs);
      }
    } else {
      LOG.info("do not perform save operation on this since it got no rows");
      response.setStatusCode(0);
    }

    return response;
  }

  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    // The document is serialized only when debug logging is on, so an IOException from that
    // formatting can fail init only in that case.
    if (LOG.isDebugEnabled()) {
      try {
        LOG.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }

    this.ue = userEvent;
    this.eventDoc = userEvent.getDocument();

  }

  /*************************************************************************************************
   * Help functions
   ************************************************************************************************/

  private void setVariableValues(Element object) {
    // Every property is read through getObjectAttributeValue, so a field is "" rather than null
    // when its datavalue is absent; the blank checks in execute cover both cases.
    transTemplId = getObjectAttributeValue(object, "TRANSACTION_TEMPLATE_ID");
    lineItemId = getObjectAttributeValue(object, "OBJECT_ID");
    sortOrder = getObjectAttributeValue(object, "SORT_ORDER");

    // A blank sort order becomes the marker "Null", which execute binds as a NUMERIC NULL instead
    // of sending "".
    if ("".equals(sortOrder)) {
      sortOrder = "Null";
    }

    lineItemBasedType = getObjectAttributeValue(object, "LINE_ITEM_BASED_TYPE");
    lineItemTemplateCode = getObjectAttributeValue(object, "CODE");
    lineItemType = getObjectAttributeValue(object, "LINE_ITEM_TYPE");
    liName = getObjectAttributeValue(object, "NAME");
    pctValue = getObjectAttributeValue(object, "PERCENTAGE_VALUE");
    liValue = getObjectAttributeValue(object, "LINE_ITEM_VALUE");
    unitPrice = getObjectAttributeValue(object, "UNIT_PRICE");
    unitPriceUnit = getObjectAttributeValue(object, "UNIT_PRICE_UNIT");
    calculationID = getObjectAttributeValue(object, "CALCULATION_ID");
    priceObjectId = getObjectAttributeValue(object, "PRICE_OBJECT_ID");
    vatCode = getObjectAttributeValue(object, "VAT_CODE");
    daytime = getObjectAttributeValue(object, "DAYTIME");
    ifacConnectionCode = getObjectAttributeValue(object, "IFAC_LI_CONN_CODE");

    // Also sets ecUser, which execute reads again from the same principal before binding.
    ecUser = ECSessionContext.getUserId(this.ue.getUserPrincipal());

    if (LOG.isDebugEnabled()) {
      LOG.debug("transTemplId: " + transTemplId); // NOSONAR
      LOG.debug("lineItemId: " + lineItemId); // NOSONAR
      LOG.debug("sortOrder: " + sortOrder); // NOSONAR
      LOG.debug("lineItemBasedType: " + lineItemBasedType); // NOSONAR
      LOG.debug("lineItemTemplateCode: " + lineItemTemplateCode); // NOSONAR
      LOG.debug("lineItemType: " + lineItemType); // NOSONAR
      LOG.debug("liName: " + liName); // NOSONAR
      LOG.debug("pctValue: " + pctValue); // NOSONAR
      LOG.debug("liValue: " + liValue); // NOSONAR
      LOG.debug("unitPrice: " + unitPrice); // NOSONAR
      LOG.debug("unitPriceUnit: " + unitPriceUnit); // NOSONAR
      LOG.debug("calcRule: " + calculationID); // NOSONAR
      LOG.debug("priceObjectId: " + priceObjectId); // NOSONAR
      LOG.debug("vatCode: " + vatCode); // NOSONAR
      LOG.debug("daytime: " + daytime); // NOSONAR
      LOG.debug("ecUser: " + ecUser); // NOSONAR
    }
  }

  private String getObjectAttributeValue(Element object, String attrName) {
    Element elm = null;
    String retVal = "";

    // Get the datavalue of the named property, or "" when it has none
    elm = (Element)object.selectSingleNode("property[@name=\"" + attrName + "\"]");
    if (elm.attributeValue("datavalue") != null) {
      retVal = elm.attributeValue("datavalue");
    }

    return retVal;
  }

}
