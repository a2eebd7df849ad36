/*
 * Applies user edits from the event's XML document to trans_inv_line_override rows keyed by object
 * id, tag, contract id and daytime. execute first deletes the rows of objects marked 'remove',
 * then batches updates for objects marked 'modify'. One response object is passed through both
 * steps, so an error status from either is kept. init must run first because both steps read the
 * stored UserEvent. Every handled object, and every property of an updated object, is re-marked
 * 'unchanged' in the document.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TransInvLineOverrideBusinessAction implements BusinessAction
{

  private static final Logger  LOG    = Logger.getLogger(TransInvLineOverrideBusinessAction.class);

  protected UserEvent          ue     = null;

  /**
   * @param con
   * @return UserEventResponse
   * @throws BusinessActionExecuteException
   */
  @Override
  public Object execute(Connection con) throws BusinessActionExecuteException
  {
    UserEventResponse response = new UserEventResponse();

    try
    {
      // If the debug dump throws an IOException, both steps are skipped and the default response
      // is returned.
      Document document = ue.getDocument(); // get the whole Xml-document from the UserEvent.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("ssk:\n" + XMLFormatHelper.toXml(document));
      }

      // Deletes run before updates, and each list is handled only when non-empty.
      List deleteList = document.selectNodes("/data/object[@status = 'remove']");
      if (deleteList != null && !deleteList.isEmpty())
      {
        response = deleteOverrides(deleteList, con, response);
      }

      List modifyList = document.selectNodes("/data/object[@status = 'modify']");
      if (modifyList != null && !modifyList.isEmpty())
      {
        response = updateOverrides(modifyList, con, response);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Each object gets its own prepared DELETE. A failure sets status 2 and the loop goes on with
   * the next object, which is still marked unchanged. A missing key property makes the cast result
   * null and throws NullPointerException.
   */
  UserEventResponse deleteOverrides(List list, Connection con, UserEventResponse response)
  {
    String objectId = null;
    String tag = null;
    String contractId = null;
    String daytime = null;

    PreparedStatement ps = null;
    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      Element object = (Element) iter.next();

      // Get property values
      objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]"))
          .attributeValue("datavalue");
      tag = ((Element) object.selectSingleNode("property[@name=\"TAG\"]")).attributeValue(
          "datavalue");
      contractId = ((Element) object.selectSingleNode("property[@name=\"CONTRACT_ID\"]"))
          .attributeValue("datavalue");
      // DAYTIME is bound as text and converted in SQL, so it must follow the yyyy-MM-ddTHH:mm:ss
      // form.
      daytime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue(
          "datavalue");

      String sql = new StringBuilder()
          .append("delete trans_inv_line_override where object_id = ? ")
          .append("and tag = ? ")
          .append("and contract_id = ? ")
          .append("and daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')")
          .toString();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Executing delete statement:\n" + sql);
      }

      try
      {
        ps = con.prepareStatement(sql);
        ps.setString(1, objectId);
        ps.setString(2, tag);
        ps.setString(3, contractId);
        ps.setString(4, daytime);
        ps.executeUpdate();
      }
      catch (SQLException e)
      {
        LOG.warn("Delete failed ");
        response.setStatusCode(2);
        response.setText("ERR-00001: " + e.getMessage());
        e.printStackTrace();
      }
      finally
      {
        // Closed after each object because a new statement is prepared on every pass.
        if (ps != null)
          try
          {
            ps.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
      }

      // Mark the object as unchanged in the document.
      object.addAttribute("status", "unchanged");
    }

    return response;
  }

  /* Column names; the position of each must match its attribute in Attrs. */
  enum Cols
  {
    EXEC_ORDER,
    PRODUCT_SOURCE_METHOD,
    CURRENT_PERIOD_ONLY_IND,
    TRANS_DEF_DIMENSION,
    PRORATE_LINE,
    XFER_IN_TRANS_ID,
    XFER_IN_LINE,
    DIMENSION_OVER_MONTH_IND,
    ROUND_TRANSACTION_IND,
    ROUND_VALUE_IND,
    DESCRIPTION,
    END_DATE;

  }

  /* Attribute names from the document; the position of each must match its column in Cols. */
  enum Attrs
  {
    EXEC_ORDER,
    PRODUCT_SRC_METHOD,
    CURRENT_PERIOD_ONLY,
    TRANS_DEF_DIMENSION,
    PRORATE_LINE,
    XFER_IN_TRANS_ID,
    XFER_IN_LINE,
    DIMENSION_OVER_MONTH_IND,
    ROUND_TRANSACTION_IND,
    ROUND_VALUE_IND,
    DESCRIPTION,
    END_DATE;

  }

  /* Escapes single quotes for use inside an SQL string literal. */
  private static String quote(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Builds one UPDATE per modified property and adds them all to a single batch that runs after
   * the loop. The statement is created lazily, so nothing is executed when no property qualifies.
   * The user id comes from the stored event.
   */
  UserEventResponse updateOverrides(List list, Connection con, UserEventResponse response)
  {
    String objectId = null;
    String tag = null;
    String contractId = null;
    String daytime = null;

    String user = ECSessionContext.getUserId(ue.getUserPrincipal());

    Statement stmt = null;
    try
    {
      Iterator iter = list.iterator();
      while (iter.hasNext())
      {
        Element object = (Element) iter.next();

        // Getting all key elements.
        objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]"))
            .attributeValue("datavalue");
        tag = ((Element) object.selectSingleNode("property[@name=\"TAG\"]")).attributeValue(
            "datavalue");
        contractId = ((Element) object.selectSingleNode("property[@name=\"CONTRACT_ID\"]"))
            .attributeValue("datavalue");
        daytime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]"))
            .attributeValue("datavalue");

        for (Iterator pIt = object.elements().iterator(); pIt.hasNext();)
        {
          Element prop = (Element) pIt.next();
          String name = prop.attributeValue("name");
          String status = prop.attributeValue("status");
          String val = prop.attributeValue("datavalue");
          String col = null;
          String setLine = null;

          // only set attributes that are modified and have a name
          // also exclude any datavalues that are the popup
          if ("modify".equals(status) && name != null && !name.endsWith("_POPUP"))
          {
            // Maps attribute to column by position. For example, PRODUCT_SRC_METHOD has ordinal 1,
            // which selects Cols[1], PRODUCT_SOURCE_METHOD. A name missing from Attrs makes
            // valueOf throw IllegalArgumentException, which no catch here handles.
            col = Cols.values()[Attrs.valueOf(name).ordinal()].name();
            // date columns are converted with to_date
            if (col.indexOf("DATE") <= -1 && col.indexOf("DAYTIME") <= -1)
            {
              // The trailing comma is needed because the last_updated_by assignment follows.
              setLine = "set " + col + " = '" + quote(val) + "', ";
            }
            else
            {
              setLine = "set " + col + " = to_date('" + quote(val) + "','YYYY-MM-DD\"T\"HH24:MI:SS'), ";
            }
            // Every update also sets last_updated_by to the current user and matches the same four
            // keys as the delete.
            String upd = new StringBuilder().append("update trans_inv_line_override ")
                .append(setLine).append("last_updated_by = '").append(quote(user)).append("' ")
                .append("where object_id = '").append(quote(objectId)).append("' ").append("and tag = '")
                .append(quote(tag)).append("' ").append("and contract_id = '").append(quote(contractId))
                .append("' ").append("and daytime = to_date('").append(quote(daytime))
                .append("','YYYY-MM-DD\"T\"HH24:MI:SS')").toString();
            if (stmt == null)
            {
              stmt = con.createStatement();
            }
            stmt.addBatch(upd);
          }

          // Mark the property as unchanged in the document
          // Important to avoid duplicate update statements
          prop.addAttribute("status", "unchanged");
        }
        // The object is marked even when none of its properties were updated.
        object.addAttribute("status", "unchanged");
      }
      if (stmt != null)
      {
        // Runs every collected update at once; an exception before this point means none of the
        // batched updates run.
        stmt.executeBatch();
      }
    }
    catch (SQLException e)
    {
      // Any SQL failure in building or running the batch sets status 2 and ends the loop.
      LOG.warn("Update failed ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      if (stmt != null)
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
    }

    return response;
  }

  /**
   * @param userEvent
   * @throws UnableToMakeBusinessAction
   */
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
  {
    // Only stores the event; unlike the inventory action, nothing is logged here.
    ue = userEvent;
  }

}
