/*
 * Applies the rows of a quantity line item template grid. init keeps the user event and its
 * document, and execute walks the /data/object elements. For a create row it generates a template
 * from a transaction template via EcDp_Line_Item.GenLItemplateFromTransTempl, and for a remove row
 * it calls DelLineItemTemplate. Property datavalues are read straight into instance fields just
 * before each call. Only one create row is allowed per request; a second one, or any SQL error,
 * stops the loop and puts status 2 and the message in the response.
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveQtyLITemplateBusinessAction implements BusinessAction {
  private Logger log = Logger.getLogger(SaveQtyLITemplateBusinessAction.class);
  
  protected UserEvent ue = null;
  protected Document eventDoc = null;

  protected String contractId = null;
  protected String transTemplId = null;
  protected String lineItemId = null;
  protected String lineItemTemplateCode = null;
  protected String sortOrder = null;
  protected String stimValCatCode = null;
  protected String vatCode = null;
  protected String ecUser = null;
  protected String daytime = null;

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    List objects = eventDoc.selectNodes("/data/object");    
    
    boolean doIt = (objects != null && objects.size() > 0);
    
    // Reused for each property lookup; every selectSingleNode result is dereferenced directly, so
    // each named property must exist on the object.
    Element elm = null;

    CallableStatement cstmt = null;
    ResultSet rs = null;
    String sql = "";
    // Counts create rows across the whole document; the check fires when the second create is
    // reached, after the first create's procedure has already executed.
    int createCounter = 0;

    if (log.isDebugEnabled()) {
      log.debug("objects.size=" + objects.size());
      log.debug("doIt = " + doIt);
    }

    UserEventResponse response = new UserEventResponse();

    if (doIt) {
      try {
        // Success unless a catch below sets 2; an empty object list also answers 0 without any
        // database work.
        response.setStatusCode(0);
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
          Element object = (Element)iter.next();
          if (object.attributeValue("status") != null) {
            if ("create".equalsIgnoreCase(object.attributeValue("status"))) {

              if (++createCounter > 1) {
                throw new Exception("Can not save Line Item Templates. More than one new row was inserted.");
              }

              // Get ContractId value
              elm = (Element)object.selectSingleNode("property[@name=\"CONTRACT_ID\"]");
              contractId = elm.attributeValue("datavalue");

              // Get TransTemplId value
              elm = (Element)object.selectSingleNode("property[@name=\"TRANSACTION_TEMPLATE_ID\"]");
              transTemplId = elm.attributeValue("datavalue");

              // Get stimValCatCode value
              elm = (Element)object.selectSingleNode("property[@name=\"STIM_VALUE_CATEGORY_CODE\"]");
              stimValCatCode = elm.attributeValue("datavalue");

              // Get lineItemTemplateCode value
              elm = (Element)object.selectSingleNode("property[@name=\"CODE\"]");
              lineItemTemplateCode = elm.attributeValue("datavalue");

              // Get SortOrder value
              elm = (Element)object.selectSingleNode("property[@name=\"SORT_ORDER\"]");
              // Sort order is bound as read, with no conversion of a blank value to NULL, and a
              // missing datavalue attribute gives null.
              sortOrder = elm.attributeValue("datavalue");

              // Get VatCode value
              elm = (Element)object.selectSingleNode("property[@name=\"VAT_CODE\"]");
              vatCode = elm.attributeValue("datavalue");

              // Get DayTime value
              elm = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]");
              daytime = elm.attributeValue("datavalue");

              ecUser = ECSessionContext.getUserId(this.ue.getUserPrincipal());

              // Eight placeholders in the order contract id, code, sort order, transaction
              // template id, value category code, VAT code, daytime, user. Daytime goes through
              // to_date with a literal T, so it must be in yyyy-mm-ddThh24:mi:ss form.
              sql = "call EcDp_Line_Item.GenLItemplateFromTransTempl(" 
                  + "?, " 
                  + "?, "
                  + "?, " 
                  + "?, " 
                  + "?, " 
                  + "?, " 
                  + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), " 
                  + "?)";
              cstmt = conn.prepareCall("{" + sql + "}");
              cstmt.setString(1, contractId);
              cstmt.setString(2, lineItemTemplateCode);
              cstmt.setString(3, sortOrder);
              cstmt.setString(4, transTemplId);
              cstmt.setString(5, stimValCatCode);
              cstmt.setString(6, vatCode);
              cstmt.setString(7, daytime);
              cstmt.setString(8, ecUser);

              if (log.isDebugEnabled()) {
                log.debug("execute sql: " + sql);
              }

              cstmt.execute();
              cstmt.close();
              // Clearing the reference after close means the finally cleanup only sees a statement
              // left open by a failure.
              cstmt = null;
              // Detaching removes a handled object from the document, so only rows without a
              // create or remove status stay in it.
              object.detach();
            }

            if ("remove".equalsIgnoreCase(object.attributeValue("status"))) {

              // Get Line Item Id value
              elm = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
              // Removal needs only the line item's OBJECT_ID.
              lineItemId = elm.attributeValue("datavalue");

              sql = "call Ecdp_Line_Item.DelLineItemTemplate(?)";
              cstmt = conn.prepareCall("{" + sql + "}");
              cstmt.setString(1, lineItemId);

              if (log.isDebugEnabled()) {
                log.debug("execute sql: " + sql);
              }

              cstmt.execute();
              cstmt.close();
              cstmt = null;
              object.detach();
            }

          }

        }

      } catch (SQLException e) {
        log.warn("Save operation failed: ", e);

        // Line breaks in the error message become spaces, so the response text is one line.
        String msg = e.getMessage();
        // Clean up
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');

        response.setStatusCode(2);
        response.setText(msg);
      } catch (Exception e) {
        log.warn("Save operation failed: ", e);

        // Falls back to toString when there is no message, so the text at least names the
        // exception.
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        // Clean up
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');

        response.setStatusCode(2);
        response.setText(msg);
      } finally {
        ConnectionFactory.cleanUp(cstmt, rs);
      }
    } else {
      log.info("do not perform save operation on this since it got no rows");
      response.setStatusCode(0);
    }

    return response;
  }

  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    // The document is serialized only with debug logging on, so only then can an IOException make
    // init fail.
    if (log.isDebugEnabled()) {
      try {
      log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }

    this.ue = userEvent;
    this.eventDoc = userEvent.getDocument();

  }

}
