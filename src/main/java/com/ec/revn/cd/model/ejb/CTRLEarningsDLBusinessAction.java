package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business action to handle the insert, update, and deletion of rows in the
 * ctrl_earnings_dl table.
 * 
 */
public class CTRLEarningsDLBusinessAction implements BusinessAction {

  /** The logger for this class. */
  private static final Logger LOG = Logger.getLogger(CTRLEarningsDLBusinessAction.class);

  /** Member vars. */
  protected UserEvent ue;private Connection conn;

  /**
   * Executes the inserts, deletes and updates of the user event document.
   * 
   * @param conn
   *            Connection to the database.
   * @return the UserEventResponse with the status of the operation.
   */
  @Override
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    this.conn = conn;
    Document document = ue.getDocument();

    // Creates, removes and modifies run in that order. The first SQLException skips the rest and
    // returns status 2 with the database message.
    try {

      String sort_order = "";
      String company_code = "";
      String product_code = "";
      String field_code = "";
      String rowid = "";
      // The session user is written as created_by on insert and as last_updated_by on update.
      String userid = ECSessionContext.getUserId(ue.getUserPrincipal());

      // select all objects with status 'create'
      List list = document.selectNodes("/data/object[@status = 'create']");

      // iterate through the objects
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        //Get an object
        Element object = (Element) iter.next();
        sort_order = company_code = product_code = field_code = "";
        //iterate through properties for the object
        Iterator pIt = object.elements().iterator();
        while (pIt.hasNext()) {
          // Get the property and it's value
          Element prop = (Element) pIt.next();
          //get modified value
          if ("SORT_ORDER".equals(prop.attributeValue("name"))) {
            sort_order = prop.attributeValue("datavalue");
          } else if ("COMPANY_CODE".equals(prop.attributeValue("name"))) {
            company_code = prop.attributeValue("datavalue");
          } else if ("PRODUCT_CODE".equals(prop.attributeValue("name"))) {
            product_code = prop.attributeValue("datavalue");
          } else if ("FIELD_CODE".equals(prop.attributeValue("name"))) {
            field_code = prop.attributeValue("datavalue");
          }
        }
        // Insert row
        String sql = "INSERT INTO ctrl_earnings_dl (sort_order, " +
          "company_code, product_code, field_code, created_by ) " +
          "VALUES (?, ?, ?, ?, ?)";
          
        if (LOG.isDebugEnabled()) {
          LOG.debug("Executing insert with:\n" + sql);
        }
        // A new statement is prepared for each row and closed right after its single update.
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
          stmt.setString(1, sort_order);
          stmt.setString(2, company_code);
          stmt.setString(3, product_code);
          stmt.setString(4, field_code);
          stmt.setString(5, userid);
          stmt.executeUpdate();
        } finally {
          stmt.close();
        }
      }

      // select all objects with status 'remove'
      list = document.selectNodes("/data/object[@status = 'remove']");
      
      // iterate through the objects
      iter = list.iterator();
      while (iter.hasNext()) 
      {
        // Get an object
        Element object = (Element) iter.next();
        rowid = "";
        // iterate through properties for the object
        Iterator pIt = object.elements().iterator();
        while(pIt.hasNext())
        {
          // Get the property and it's value
          Element prop = (Element) pIt.next();
          //get rowid
          if ("ROWID".equals(prop.attributeValue("name"))) 
          {
            // The row is identified by its rowid sent as text and turned back into a rowid by
            // CHARTOROWID in the statement.
            rowid = prop.attributeValue("datavalue");
          } 
        }
        // Delete row
        String sql = "DELETE FROM ctrl_earnings_dl WHERE rowid " +
                      "= CHARTOROWID(?)";

        if (LOG.isDebugEnabled()) {
          LOG.debug("Executing delete with:\n" + sql);
        }
        // Text that CHARTOROWID cannot convert raises an SQLException, which ends the action with
        // status 2.
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
          stmt.setString(1, rowid);
          stmt.executeUpdate();
        } finally {
          stmt.close();
        }
      }

      // select all objects with status 'modify'
      list = document.selectNodes("/data/object[@status = 'modify']");
      
      // iterate through the objects
      iter = list.iterator();
      while (iter.hasNext()) 
      {
        //Get an object
        Element object = (Element) iter.next();
        sort_order = company_code = product_code = field_code = rowid = "";
        //iterate through properties for the object
        Iterator pIt = object.elements().iterator();
        while (pIt.hasNext()) {
          // Get the property and it's value
          Element prop = (Element) pIt.next();
          //get modified value
          if ("SORT_ORDER".equals(prop.attributeValue("name"))) {
            sort_order = prop.attributeValue("datavalue");
          } else if ("COMPANY_CODE".equals(prop.attributeValue("name"))) {
            company_code = prop.attributeValue("datavalue");
          } else if ("PRODUCT_CODE".equals(prop.attributeValue("name"))) {
            product_code = prop.attributeValue("datavalue");
          } else if ("FIELD_CODE".equals(prop.attributeValue("name"))) {
            field_code = prop.attributeValue("datavalue");
          } else if ("ROWID".equals(prop.attributeValue("name"))) {
            rowid = prop.attributeValue("datavalue");
          }
        }
        // Update row
        String sql =
          "UPDATE ctrl_earnings_dl SET sort_order = ?" + 
                  ", company_code = ?," + 
                  " product_code = ?, " + 
                  "field_code = ?, " 
            + "last_updated_by = ?"
            + " WHERE rowid = CHARTOROWID(?)";

        if (LOG.isDebugEnabled()) {
          LOG.debug("Executing update with:\n" + sql);
        }
        // All four data columns are overwritten with the values held for this object, not only
        // those that changed.
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
          stmt.setString(1, sort_order);
          stmt.setString(2, company_code);
          stmt.setString(3, product_code);
          stmt.setString(4, field_code);
          stmt.setString(5, userid);
          stmt.setString(6, rowid);
          stmt.executeUpdate();
        } finally {
          stmt.close();
        }
      }

      response.setStatusCode(0);
    } 
    catch (SQLException e) 
    {
      LOG.warn("Failed update");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    } 

    return response;
  }

  /**
   * Standard init load method member vars are instantiated.
   * 
   * @param userEvent
   *            UserEvent Contains document and identifier objects
   * @throws UnableToMakeBusinessAction
   */
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
  {
    ue = userEvent;
    if (LOG.isDebugEnabled()) {
      LOG.debug("--{CTRLEarningsDLBusinessAction}--");
      // asXML throws no checked exception, so unlike the other actions this init cannot fail while
      // logging.
      LOG.debug("xml = \n" + ue.getDocument().asXML());
    }
  }

  /**
   * Takes the criteria and builds a WHERE clause to search the
   * ctrl_earnings_dl table.
   * @param sort_order
   * @param company_code
   * @param product_code
   * @param field_code
   * @return a WHERE clause, that when forming a SQL query, would correspond to
   *         all matching entries.
   */
  public static String buildOptionalArgs(   String sort_order, 
                                            String company_code, 
                                            String product_code,
                                            String field_code )
  {
    // Only non-empty criteria add a clause, and clauses are joined with AND. With none, the result
    // is " 1 = 1 ", so it can always follow WHERE.
    String str = "";
    // Becomes true after the first clause, so AND is placed only between clauses, never before the
    // first.
    boolean addAnd = false;

    if(sort_order != null && !"".equals(sort_order))
    {
      if(addAnd) str += " AND ";
      addAnd = true;
      // Single quotes are doubled to keep the value inside the literal, so O'B becomes 'O''B'.
      str += " SORT_ORDER LIKE '" + sort_order.replace("'", "''") + "' ";
    }
    if(company_code != null && !"".equals(company_code))
    {
      if(addAnd) str += " AND ";
      addAnd = true;
      str += " COMPANY_CODE LIKE '" + company_code.replace("'", "''") + "' ";
    }
    if(product_code != null && !"".equals(product_code))
    {
      if(addAnd) str += " AND ";
      addAnd = true;
      str += " PRODUCT_CODE LIKE '" + product_code.replace("'", "''") + "' ";
    }
    if(field_code != null && !"".equals(field_code))
    {
      if(addAnd) str += " AND ";
      addAnd = true;
      str += " FIELD_CODE LIKE '" + field_code.replace("'", "''") + "' ";
    }

    // Example: company "A*" and field "X?" give " COMPANY_CODE LIKE 'A%'  AND  FIELD_CODE LIKE
    // 'X_' ".
    if("".equals(str)) str = " 1 = 1 ";

    // Apply wildcards (*, ? maps to %, _)
    str = str.replace('*', '%');
    str = str.replace('?', '_');
    return str;
  }

}
