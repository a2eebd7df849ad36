/*
 * Deletes object versions flagged for removal in the event document. Each /data/object node with
 * status "remove" supplies OBJECT_ID, DAYTIME and GROUP_LEVEL, which together give the table name
 * PRODUCT_<group>. validateVersion then confirms no later version exists, and delVersion removes
 * the version row, and the object row once no versions are left. The className, response and
 * sqlError fields carry state from execute into both helpers, so init must run first and className
 * must be set before each helper call. The first failure stops the loop with status 2 and its
 * message.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class DeleteIUCBusinessAction implements BusinessAction {

  private static final Logger log = Logger.getLogger(DeleteIUCBusinessAction.class.getName());

  protected UserEvent ue = null;
  /**
   * Table base name for the current node, spliced into SQL by both helpers; e.g. GROUP_LEVEL "A1"
   * gives PRODUCT_A1 and PRODUCT_A1_version.
   */
  String className = "";
  UserEventResponse response;
  /** The last SQL error recorded by delVersion during the current execute, or null. */
  private String sqlError;

  public Object execute(Connection conn) throws BusinessActionExecuteException {

    response = new UserEventResponse();
    // Reset so an error left from an earlier execute on this instance does not abort this one.
    sqlError = null;

    try {

      Document document = ue.getDocument();

      // When nothing matches, the loop is skipped and the event still ends with the trigger action
      // set and status 0.
      List<Node> list = document.selectNodes("/data/object[@status = 'remove']");

      if (list != null && !list.isEmpty()) {

        // remove nodes so they are not in xml next time...
        Iterator<Node> iter = list.iterator();

        // step through all the nodes that are removed...
        while (iter.hasNext()) {

          Element object = (Element) iter.next();

          String objectId = getAttributeValue(object, "OBJECT_ID");
          String isoDaytime = getAttributeValue(object, "DAYTIME");
          String group = getAttributeValue(object, "GROUP_LEVEL");
          // The group value ends up inside SQL table and package names, so it must be a plain
          // identifier; "A1" passes, while "A1 X" fails and stops the whole event.
          if (!isSimpleSqlName("PRODUCT_" + group)) {
            throw new GenericException("Invalid group level.");
          }
          this.className = "PRODUCT_" + group;

          Date daytime = DateHelper.toDate(isoDaytime);

          // Throws GenericException when a later version exists or the query fails, so delVersion
          // never runs for that node.
          this.validateVersion(conn, objectId, daytime);
          this.delVersion(conn, objectId, daytime);
          // delVersion reports SQL failures only through sqlError, so this turns them into the
          // same exception path; nodes handled earlier have already been deleted and detached.
          if (sqlError != null) {
            throw new GenericException(sqlError);
          }

          object.detach();
        }
      }

      // Set the trigger action
      ue.setParameterObject("TRIGGER_ACTION_OBJECT", DocumentHelper.parseText("<noaction/>"));

      response.setStatusCode(0);
    } catch (ParseException e) {
      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
    } catch (GenericException e) {
      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
    } catch (DocumentException e) {
      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
    }

    return response;
  }

  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {

    log.debug("Initialize DeleteInterGroupConversionRevision business event.");

    this.ue = userEvent;

    if (log.isDebugEnabled()) {
      try {
        log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    } // end if debug

  }

  private String getAttributeValue(Element object, String attributeName) {
    return getAttributeValue(object, attributeName, "datavalue");
  }

  private static boolean isSimpleSqlName(String name) {
    return name != null && name.matches("[A-Za-z][A-Za-z0-9_$#]*");
  }

  /**
   * Scans every child and keeps the last element whose name attribute matches, so a duplicate
   * resolves to its final occurrence; returns "" when none matches.
   */
  private String getAttributeValue(Element object, String attributeName, String propertyName) {

    String retValue = "";
    Iterator iter = object.elements().iterator();
    while (iter.hasNext()) {

      Element prop = (Element) iter.next();
      if (attributeName.equals(prop.attributeValue("name"))) {
        retValue = prop.attributeValue(propertyName);
      }
    }

    return retValue;
  }

  /**
   * A non-null next_daytime means a later version exists, so only the newest version passes. SQL
   * errors are written to the response and then thrown as a GenericException.
   */
  private void validateVersion(Connection conn, String objectId, Date daytime) throws GenericException {

    // next_daytime lives in the per-class package ec_<className>_version, so className must
    // already hold a checked name.
    String q = "select ec_" + className + "_version.next_daytime(?,?) from dual";

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {

      pstmt = conn.prepareStatement(q);
      pstmt.setString(1, objectId);
      pstmt.setDate(2, daytime);
      rs = pstmt.executeQuery();

      if (rs.next() && rs.getDate(1) != null) {
        throw new GenericException("Only the last version can be deleted");
      }

    } catch (SQLException e) {

      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
      throw new GenericException(e.getMessage());
    } finally {

      // Runs on every path, including the "Only the last version" throw, which is not a
      // SQLException and so leaves response untouched.
      ConnectionFactory.cleanUp(pstmt, rs);
    }
  }

  /**
   * Deletes one version row, counts the object's remaining versions, and deletes the object's base
   * row when the count is zero; e.g. with one version the count becomes 0 and the object row goes
   * too, with two it becomes 1 and the object stays. Each SQL failure sets status 2, response text
   * and sqlError, then returns.
   */
  protected void delVersion(Connection conn, String objectId, Date daytime) {
    PreparedStatement stmt = null;
    ResultSet rset = null;

    String sql = "delete from " + className + "_version where object_id = ? and daytime = to_date(?"
        + ",'YYYY-MM-DD\"T\"HH24:MI:SS')";

    try {

      stmt = conn.prepareStatement(sql);
      stmt.setString(1, objectId);
      stmt.setString(2, String.valueOf(daytime));
      log.info("Deleting..: " + sql);
      stmt.executeUpdate();

    } catch (SQLException e) {
      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
      // Returning here skips the count and base-row delete, so no object row is removed after a
      // failed version delete.
      sqlError = e.getMessage();
      return;
    }

    finally {
      ConnectionFactory.cleanUp(stmt, null);
    }

    sql = "SELECT count(*) FROM " + className + "_version where object_id = ? ";

    int counter = 0;
    try {

      stmt = conn.prepareStatement(sql);
      stmt.setString(1, objectId);

      rset = stmt.executeQuery();

      if (rset.next()) {
        counter = rset.getInt(1);
      }

    } catch (SQLException e) {
      log.fatal(e.getMessage());
      response.setStatusCode(2);
      response.setText(e.getMessage());
      sqlError = e.getMessage();
      return;
    }

    finally {
      ConnectionFactory.cleanUp(stmt, rset);
    }

    // Zero remaining rows for this object_id, including a count query that returned no row, leads
    // to deleting the base row.
    if (counter == 0) {

      sql = "delete from " + className + " where object_id = ? ";

      try {

        stmt = conn.prepareStatement(sql);
        stmt.setString(1, objectId);
        log.info("Deleting..: " + sql);
        stmt.executeUpdate();

      } catch (SQLException e) {
        log.fatal(e.getMessage());
        response.setStatusCode(2);
        response.setText(e.getMessage());
        sqlError = e.getMessage();
      }

      finally {
        ConnectionFactory.cleanUp(stmt, rset);
      }

    }

  }
}
