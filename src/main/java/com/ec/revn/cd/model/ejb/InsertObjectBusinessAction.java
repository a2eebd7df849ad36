/*
 * Creates new objects from each object node with status "create" in the event document.
 * CLASS_NAME, CODE, NAME, OBJARGS, START_DATE and END_DATE are collected from each node. The code
 * must be non-empty and unused according to EcDp_Objects.getObjIdFromCode, and the name must be
 * non-empty. EcDp_Objects.insNewObj is then called with an attribute list and the session user id.
 * Both callable statements are reused across nodes, and the first validation or SQL failure stops
 * the loop with status 2 and an "ERR-00001: " message after earlier nodes were inserted.
 */
package com.ec.revn.cd.model.ejb;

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

public class InsertObjectBusinessAction implements BusinessAction {
  private static final Logger LOG = Logger.getLogger(InsertObjectBusinessAction.class);

  protected UserEvent ue;

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    CallableStatement cstmt = null;
    CallableStatement cstmt3 = null;
    ResultSet rs = null;

    try {
      /** UPDATE THE NEW CREATED ROWS **/
      Document document = ue.getDocument();

      // Prepared once before the loop; output parameter 1 receives the new object id, and both
      // dates go to to_date as strings, so they must use the yyyy-MM-ddTHH:mm:ss form.
      cstmt = conn
          .prepareCall("{?= call EcDp_Objects.insNewObj(?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?)}");

      List list = document.selectNodes("/data/object[@status = 'create']");

      // These are declared outside the loop and reset for each node, so a property absent from one
      // node is empty.
      String object_id = "", class_name = "", code = "", name = "", objargs = "", start_date = "", end_date = "";
      String check_id = "";
      LOG.debug("-=? InsertObjectBusinessEvent.java ?=-");
      Iterator iter = list.iterator();
      // step through all the nodes that are created...
      while (iter.hasNext()) {
        Element object = (Element) iter.next();
        // object_id and check_id are not cleared here because each is only written from a
        // procedure result later in the iteration.
        class_name = code = name = objargs = start_date = end_date = "";

        Iterator pIt = object.elements().iterator();
        // step through all the nodes within the created node to obtain the attributes
        while (pIt.hasNext()) {
          Element prop = (Element) pIt.next();

          // CLASS_NAME
          if ("CLASS_NAME".equals(prop.attributeValue("name"))) {
            class_name = prop.attributeValue("datavalue");
          }
          // CODE
          else if ("CODE".equals(prop.attributeValue("name"))) {
            code = prop.attributeValue("datavalue");
          }
          // NAME
          else if ("NAME".equals(prop.attributeValue("name"))) {
            name = prop.attributeValue("datavalue");
          }
          // OBJARGS
          else if ("OBJARGS".equals(prop.attributeValue("name"))) {
            objargs = prop.attributeValue("datavalue");
            // Dots become '=' here and dashes become ';' when the attribute list is built, so
            // "A.1-B.2" ends up as "A=1;B=2".
            objargs = objargs.replace('.', '=');
          }
          // START_DATE
          else if ("START_DATE".equals(prop.attributeValue("name"))) {
            start_date = prop.attributeValue("datavalue");
          }
          // END_DATE
          else if ("END_DATE".equals(prop.attributeValue("name"))) {
            end_date = prop.attributeValue("datavalue");
          }
        }

        LOG.debug("CLASS_NAME: " + class_name);
        LOG.debug("CODE: " + code);
        LOG.debug("NAME: " + name);
        LOG.debug("OBJARGS: " + objargs);
        LOG.debug("START_DATE: " + start_date);
        LOG.debug("END_DATE: " + end_date);

        // check that "Code" is not empty
        if (code.length() == 0) {
          // Checks run as empty code, code in use, then empty name, so a node with both code and
          // name empty reports only the code.
          throw new RequiredArgumentException("'Code' cannot be empty.");
        }

        // check if "code" is already in use
        if (cstmt3 == null) {
          // Prepared lazily on the first node, reused for the rest and closed in the finally
          // block.
          cstmt3 = conn.prepareCall("{?= call EcDp_Objects.getObjIdFromCode(?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
        }
        cstmt3.registerOutParameter(1, Types.VARCHAR);
        cstmt3.setString(2, class_name);
        cstmt3.setString(3, code);
        // The code lookup is made as of the node's START_DATE.
        cstmt3.setString(4, start_date);
        cstmt3.execute();
        check_id = cstmt3.getString(1);
        LOG.debug("CHECK_ID: " + check_id);
        // Any non-empty id for this class and code means the code is taken; null or "" lets the
        // node continue.
        if (check_id != null && check_id.length() > 0) {
          throw new RequiredArgumentException("Entered 'Code' already in use.");
        }

        if (name.length() == 0) {
          throw new RequiredArgumentException("'Name' cannot be empty.");
        }

        // OBJARGS
        String attr_list;
        // With NAME "Foo" and OBJARGS "A.1-B.2" the list becomes "NAME=Foo;A=1;B=2"; without
        // OBJARGS the bare name is passed instead.
        if (objargs != null && objargs.length() > 0) {
          attr_list = "NAME=" + name + ";" + objargs.replace('-', ';');
        } else {
          attr_list = name;
        }

        /*** SET ALL PROPERTIES OF THE CURRENT NODE ***/
        // FUNCTION RESULT (object id)
        cstmt.registerOutParameter(1, Types.VARCHAR);

        // CLASS_NAME
        cstmt.setString(2, class_name);

        // CODE
        cstmt.setString(3, code);

        // ATTR_LIST
        cstmt.setString(4, attr_list);

        // START_DATE
        cstmt.setString(5, start_date);

        // END_DATE
        cstmt.setString(6, end_date);

        // CHECK_CODE
        cstmt.setString(7, "Y");

        // USER_CODE
        cstmt.setString(8, ECSessionContext.getUserId());

        LOG.debug( //
            "-=: EcDp_Objects.insNewObj(" + class_name + ", " + code + ", " + attr_list + ", to_date(" + start_date
                + ",'YYYY-MM-DD\"T\"HH24:MI:SS')" + ", to_date(" + end_date + ",'YYYY-MM-DD\"T\"HH24:MI:SS'))");

        /*** EXECUTE STORE PROC WITH DATA COLLECTED SO FAR ***/
        cstmt.execute();

        // The returned id is only logged; nothing writes it back into the document.
        object_id = cstmt.getString(1);
        LOG.debug("object_id: " + object_id);
      }
      // An empty node list also leaves status 0.
      response.setStatusCode(0);

    } catch (RequiredArgumentException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      return response;
    } catch (SQLException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      return response;
    } finally {
      // Both statements are closed on every path, including the early returns from the catch
      // blocks.
      ConnectionFactory.cleanUp(null, cstmt3, null);
      ConnectionFactory.cleanUp(null, cstmt, rs);
    }

    return response;
  }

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
