/*
 * For each INV_VALUATION row sent as a modified object with DO_SAVE set to Y, writes a changed
 * booking date and sets the next or previous period indicators, recording the row's object id and
 * daytime when anything was written. A recorded row is kept for transfer only if its document
 * level and the INV_4EYE_VALIDATION system setting allow it. When DO_TRANSFER is Y, the kept rows
 * are passed to TransferBusinessAction.transferInventory and joined into a comma separated list.
 * That list is then handed to the class named by the ERP_INTERFACE_CLASS system attribute, which
 * is loaded and run as another business action. execute obtains its own connection, and init must
 * supply the event first.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.cd.model.ejb.TransferBusinessAction;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * Title: TransferInventory
 * 
 * Description: This UM class is used to do the set some boolean to Y in the
 * INV_VALUATION table based on the selection has been made by end user.
 * 
 * 
 */
public class TransferInventory implements BusinessAction {
  private static final Logger LOG = Logger.getLogger(TransferInventory.class);
  protected  UserEvent ue = null;

  /**
   * Read once when the instance is created, and written as LAST_UPDATED_BY by all three updates.
   */
  String userId = ECSessionContext.getUserId();

  public Object execute(Connection conn)
      throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();

    // Holds requestObject entries, at most one per modified object, for rows that qualify for
    // transfer.
    Vector reqObjects = new Vector();
    String setToNext = "", setToPrev = "", object_id = "", datestr = "", documentLevelCode = "";
    // doSave and doTransfer are not cleared per object, so each keeps the value from the last
    // object that carried the property.
    String doSave = "", doTransfer = "";
    String bookingDate = "";
    ResultSet rset = null;
    Statement validStmt = null;
    PreparedStatement pstmtNext = null, pstmtPrev = null, pstmtBookingDate = null;
    try {
      Document document = ue.getDocument();
      // The connection argument is replaced here; this new connection is used for the rest of the
      // method, including the ERP action.
      conn = com.ec.eccore.util.sql.ConnectionFactory.getConnection();

      String inventoryIdCsv = "";
      // check INV_4EYE_VALIDATION
      String validSql = "SELECT ec_ctrl_system_attribute.attribute_text(sysdate, 'INV_4EYE_VALIDATION', '<=') FROM dual ";
      validStmt = conn.createStatement();
      rset = validStmt.executeQuery(validSql);
      String fourEyesValidation = "";
      // The last row wins; if there is no row, the setting stays empty.
      while (rset.next()) {
        fourEyesValidation = rset.getString(1);
      }
      // Any value other than Y, including null, counts as N, which decides the transfer rule
      // below.
      if (!"Y".equals(fourEyesValidation)) {
        fourEyesValidation = "N";
      }

      String sql = "update INV_VALUATION set SET_TO_NEXT_IND = 'Y', LAST_UPDATED_BY = ? "
          + "where OBJECT_ID = ? and DAYTIME = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
      pstmtNext = conn.prepareStatement(sql);

      sql = "update INV_VALUATION set SET_TO_PREV_IND = 'Y', LAST_UPDATED_BY = ? "
          + "where OBJECT_ID = ? and DAYTIME = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
      pstmtPrev = conn.prepareStatement(sql);

      sql = "update INV_VALUATION set BOOKING_DATE = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), " 
      + "LAST_UPDATED_BY = ? where OBJECT_ID = ? and DAYTIME = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
      pstmtBookingDate = conn.prepareStatement(sql);

      List listModify = document
          .selectNodes("/data/object[@status = 'modify']");
      int listModifySize = listModify.size();
      if (LOG.isDebugEnabled()) LOG.debug("-=: listModifySize: " + listModifySize);
      if (!listModify.isEmpty()) {
        Iterator iter = listModify.iterator();

        while (iter.hasNext()) {
          Element object = (Element) iter.next();
          // Cleared per object so that a flag or date from the previous object is not reused;
          // documentLevelCode is not cleared and can carry over.
          setToNext = "";
          setToPrev = "";
          bookingDate = "";
          /*
           * Get the UniqueID attributes
           */
          String id = object.element("id").getStringValue();
          // The id string is split into key columns, and its OBJECT_ID and DAYTIME entries select
          // the row for all three updates.
          Map<String, String> objectKeys = DAOHelper.convertIDToMap(
              "INV_VALUATION", id);
          object_id = objectKeys.get("OBJECT_ID");
          datestr = objectKeys.get("DAYTIME");
          // Extract the properties and values to be updated
          Iterator pIt = object.elements().iterator();
          while (pIt.hasNext()) {
            Element prop = (Element) pIt.next();
            if ("DO_SAVE".equals(prop.attributeValue("name"))) {
              doSave = prop.attributeValue("datavalue");
            }
            if ("DO_TRANSFER"
                .equals(prop.attributeValue("name"))) {
              doTransfer = prop
                  .attributeValue("datavalue");
            }
            if ("SET_TO_NEXT"
                .equals(prop.attributeValue("name"))) {
              setToNext = prop.attributeValue("datavalue");
            }
            if ("SET_TO_PREV"
                .equals(prop.attributeValue("name"))) {
              setToPrev = prop.attributeValue("datavalue");
            }
            if ("DOCUMENT_LEVEL_CODE".equals(prop.attributeValue("name"))) {
              documentLevelCode = prop.attributeValue("datavalue");
            }
            if ("BOOKING_DATE".equals(
                prop.attributeValue("name"))) {
              // A booking date is written only when that property itself is marked modify, so an
              // unchanged date leaves the column alone.
              if("modify".equals(prop.attributeValue("status"))){
                bookingDate = prop.attributeValue("datavalue");
              }
            };
          }
          // Ensures the object's row is recorded once, even when the booking date and both
          // indicators are all written.
          boolean isAdded = false;
          
          if (!bookingDate.equals("") && "Y".equals(doSave)){
            pstmtBookingDate.clearParameters();
            pstmtBookingDate.setString(1, bookingDate);
            pstmtBookingDate.setString(2, userId);
            pstmtBookingDate.setString(3, object_id);
            pstmtBookingDate.setString(4, datestr);

            if (LOG.isDebugEnabled()) LOG.debug("About to BOOKING_PERIOD for INV_VALUATION : Object_id = " + object_id + " daytime = " + datestr);

            pstmtBookingDate.execute();

            requestObject tmpRO = new requestObject();
            tmpRO.setObject_id(object_id);
            tmpRO.setDate(datestr);

            if (!isAdded)
              reqObjects.add(tmpRO);
            isAdded = true;            
          }
          if ("Y".equals(setToNext) &&
              "Y".equals(doSave)) {
            pstmtNext.clearParameters();
            pstmtNext.setString(1, userId);
            pstmtNext.setString(2, object_id);
            pstmtNext.setString(3, datestr);

            if (LOG.isDebugEnabled()) LOG.debug("About to SET_TO_NEXT for INV_VALUATION : Object_id = " + object_id + " daytime = " + datestr);

            pstmtNext.execute();

            requestObject tmpRO = new requestObject();
            tmpRO.setObject_id(object_id);
            tmpRO.setDate(datestr);

            if (!isAdded)
              reqObjects.add(tmpRO);
            isAdded = true;
          }
          if ("Y".equals(setToPrev) &&
              "Y".equals(doSave)) {
            pstmtPrev.clearParameters();
            pstmtPrev.setString(1, userId);
            pstmtPrev.setString(2, object_id);
            pstmtPrev.setString(3, datestr);

            if (LOG.isDebugEnabled()) LOG.debug("About to SET_TO_PREV for INV_VALUATION : Object_id = " + object_id + " daytime = " + datestr);

            pstmtPrev.execute();

            requestObject tmpRO = new requestObject();
            tmpRO.setObject_id(object_id);
            tmpRO.setDate(datestr);

            if (!isAdded) {
              reqObjects.add(tmpRO);
            }
            isAdded = true;
          }
          // Keeps the entry just added only for VALID2 with four-eyes Y, VALID1 with four-eyes N,
          // or BOOKED; VALID1 with four-eyes Y, for example, removes it. Removing the last element
          // is right because isAdded means this object added exactly one entry.
          if (isAdded && !(("VALID2".equals(documentLevelCode) &&
              "Y".equalsIgnoreCase(fourEyesValidation)) ||
              ("VALID1".equals(documentLevelCode) &&
                "N".equalsIgnoreCase(fourEyesValidation)) ||
                "BOOKED".equals(documentLevelCode))) {
            reqObjects.remove(reqObjects.size() - 1);
          }
        }

        LOG.debug("Inventory documentLevelCode: " + documentLevelCode);
        /** Transfer must be done:
         * 1. From VALID2 if fourEyesValidation is set to Y
         * 2. if it is VALID1 and fourEyeValidation is set to N
         * 3. Always from BOOKED
         */
        if ("Y".equals(doTransfer)) {
          // Rows are transferred in the order their objects appeared in the document, all on the
          // same connection.
          requestObject tmpObject = null;
          for (int i = 0; i < reqObjects.size(); i++) {
            tmpObject = (requestObject) reqObjects.elementAt(i);
            LOG.debug("Object_id: " + tmpObject.getObject_id());
            LOG.debug("date: " + tmpObject.getDate());

            TransferBusinessAction.transferInventory(conn, tmpObject
                .getObject_id(), tmpObject.getDate());
            
            // Each entry is the object id, a dollar sign and the date, joined by commas with none
            // after the last: rows A and B give A$dateA,B$dateB.
            if (i == reqObjects.size() - 1)
              inventoryIdCsv += (tmpObject.getObject_id() + "$" + tmpObject.getDate());
            else
              inventoryIdCsv += (tmpObject.getObject_id() + "$" + tmpObject.getDate() + ",");
          }
        }
        // Reset after the loop over modified objects.
        documentLevelCode = "";
        object_id = "";
        datestr = "";
      }
      
      /** Get class from system attribute ERP_INTERFACE_CLASS;
       *    if this is not null, invoke it as a business action
       *    and pass the list of inventoryId as csv to it 
       */
      String erpInterfaceClass = getERPInterfaceClass(conn);
      if (erpInterfaceClass != null && !"".equals(erpInterfaceClass)) {
        try {
          // The named class must implement BusinessAction and have a public no-argument
          // constructor.
          Class c = Class.forName(erpInterfaceClass);
          BusinessAction businessAction = (BusinessAction) c.newInstance();
          // A fresh event carries only the inventoryId parameter, so the called action receives no
          // document from this request.
          UserEvent event = new UserEvent();
          event.setParameter("inventoryId", inventoryIdCsv);
          businessAction.init(event);
          businessAction.execute(conn);
        } catch (Exception e) {
          String tag = "[feedback]";
          String detail = e.getMessage();  
          // the business error text follows the feedback tag in the message
          if (detail != null && detail.contains(tag)) {
            detail = detail.substring(detail.indexOf(tag) + tag.length(), detail.length());
            response.setText("Selection is set to Transfer, but ERP interface processing failed."
                + "\n\nPossible reason for failure: " + detail);
          } else {
            response.setText("Selection is set to Transfer, but ERP interface processing failed."
                + "\n\nDetail: " + detail);
          }
          response.setStatusCode(2);
          // Returns at once with status 2, and the finally block still closes the statements and
          // the connection.
          return response;
        }
      }

      // Status 0 is reached only when everything above, including the ERP action, finished without
      // an exception.
      response.setStatusCode(0);
    } catch (SQLException e) {
      LOG.warn("Got a SQLException : " + e.getMessage());
      response.setStatusCode(2);
      // Each caught error gives status 2, with the message followed by the stack trace text.
      response.setText("ERR-00001: " + e.getMessage()
          + "ERR-00001: "
          + ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
    } catch (NamingException e) {
      LOG.warn("Got a NamingException : " + e.getMessage());
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage()
          + "ERR-00001: "
          + ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
    } catch (DAOException e) {
      LOG.warn("Got a SQLException : " + e.getMessage());
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage()
          + "ERR-00001: "
          + ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
    } finally {
      // Runs on every exit, including the early return after an ERP failure; the last call also
      // takes the connection opened in execute.
      ConnectionFactory.cleanUp(pstmtNext, null);
      ConnectionFactory.cleanUp(pstmtPrev, null);
      ConnectionFactory.cleanUp(pstmtBookingDate, null);
      ConnectionFactory.cleanUp(conn, validStmt, rset);
    }
    return response;
  }

  public void init(UserEvent userEvent){
    ue = userEvent;
  }

  /**
   * Returns the class name from the ERP_INTERFACE_CLASS system attribute, or null when no row is
   * found or the query throws, in which case the ERP step is skipped.
   */
  private String getERPInterfaceClass(Connection connection) {
    String className = null;
    String sql = "select ec_ctrl_system_attribute.attribute_text(sysdate, 'ERP_INTERFACE_CLASS', '<=') " +
                 "from dual";
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try {
      ps = connection.prepareStatement(sql);
      rs = ps.executeQuery();
      while(rs.next())
        className = rs.getString(1);
    } catch (SQLException e) {
      // ignore
    } finally {
      ConnectionFactory.cleanUp(ps, rs);  
    }
    
    return className;
  }
  
  /**
   * Pairs an INV_VALUATION object id with its daytime string, the two values needed to transfer a
   * row.
   */
  private class requestObject {
    private String object_id;
    private String date;

    public requestObject() {
      object_id = null;
      date = null;
    }

    /**
     * Only the first two arguments are stored; fincode and fromapp are ignored.
     */
    public requestObject(String oid, String daytime, String fincode,
        String fromapp) {
      object_id = oid;
      date = daytime;
    }

    public String getDate() {
      return date;
    }

    public String getObject_id() {
      return object_id;
    }

    public void setDate(String string) {
      date = string;
    }

    public void setObject_id(String string) {
      object_id = string;
    }
  }
};
