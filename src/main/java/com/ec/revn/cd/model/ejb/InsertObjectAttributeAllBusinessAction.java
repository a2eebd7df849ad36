/*
 * Runs EcDp_Objects.insObjAttrAll for each object node with status "create", passing the OBJECT_ID
 * and DAYTIME read from its property children. When OBJECT_END_DATE is given, a version date later
 * than it is rejected first. One callable statement is prepared before the loop and reused for
 * every node. The first parse, date or SQL failure ends the loop with status 2 and an "ERR-00001:
 * " message, after the procedure has already run for earlier nodes.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class InsertObjectAttributeAllBusinessAction implements BusinessAction {
  private static final Logger LOG = Logger.getLogger(InsertObjectAttributeAllBusinessAction.class);

  protected UserEvent ue;

  @Override
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();

    CallableStatement cstmt = null;
    ResultSet rs = null;

    try {
      /** UPDATE THE NEW CREATED ROWS **/
      Document document = ue.getDocument();

      // The to_date format here and the Java pattern below both expect yyyy-MM-ddTHH:mm:ss, so
      // DAYTIME must arrive in that shape.
      cstmt = conn.prepareCall("{call EcDp_Objects.insObjAttrAll(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");

      List list = document.selectNodes("/data/object[@status = 'create']");

      // These are declared outside the loop and reset for each node, so a property absent from one
      // node is empty.
      String object_id = "";
      String daytime = "";
      String object_end_date = "";
      Iterator iter = list.iterator();
      // step through all the nodes that are created...
      while (iter.hasNext()) {
        Element object = (Element) iter.next();
        object_id = daytime = object_end_date = "";

        Iterator pIt = object.elements().iterator();
        // step through all the nodes within the created node to obtain the attributes
        while (pIt.hasNext()) {
          // A later matching property overwrites an earlier one, and one without datavalue sets
          // the field to null.
          Element prop = (Element) pIt.next();

          // OBJECT_ID
          if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
            object_id = prop.attributeValue("datavalue");
          }
          // DAYTIME
          else if ("DAYTIME".equals(prop.attributeValue("name"))) {
            daytime = prop.attributeValue("datavalue");
          }
          // OBJECT_END_DATE
          else if ("OBJECT_END_DATE".equals(prop.attributeValue("name"))) {
            object_end_date = prop.attributeValue("datavalue");
          }
        }

        LOG.debug("OBJECT_ID: " + object_id);
        LOG.debug("DAYTIME: " + daytime);
        LOG.debug("OBJECT_END_DATE: " + object_end_date);

        // validate the daytime against passed end_date
        if (object_end_date != null && object_end_date.length() > 0) {
          // Reached only when an end date is given; OBJECT_END_DATE serves only this check and is
          // never sent to the procedure, and without it DAYTIME goes to the database unparsed.
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
          Date daytime_d = dateFormat.parse(daytime);
          Date object_end_date_d = dateFormat.parse(object_end_date);

          // after is strict, so a daytime equal to the end date passes, while a daytime of
          // T10:00:00 against an end of T09:00:00 on the same day is rejected.
          if (daytime_d.after(object_end_date_d)) {
            throw new IllegalDateException("Chosen version date is after end date.");
          }
        }

        /*** SET ALL PROPERTIES OF THE CURRENT NODE ***/
        // OBJECT_ID
        cstmt.setString(1, object_id);

        // DAYTIME
        cstmt.setString(2, daytime);

        /*** EXECUTE STORE PROC WITH DATA COLLECTED SO FAR ***/
        cstmt.execute();
      }

      // Reached only when every created node ran cleanly; an empty node list also gives status 0.
      response.setStatusCode(0);
    } catch (SQLException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      return response;
    } catch (ParseException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      return response;
    } catch (IllegalDateException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      return response;
    } finally {
      // Runs on success and on each caught failure, closing the shared callable statement.
      ConnectionFactory.cleanUp(null, cstmt, rs);
    }

    return response;

  }

  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    ue = userEvent;

    if (LOG.isDebugEnabled()) {
      try {
        LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    }
  }
}
