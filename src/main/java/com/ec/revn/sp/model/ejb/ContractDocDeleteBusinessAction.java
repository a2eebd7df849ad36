/*
 * Ends contract documents through EcDp_Contract_Setup.DelContractDoc for every modified object in
 * the request. One callable statement is prepared before the loop, with the session user bound
 * once. For each object the id element is mapped to a CONTRACT_DOC object id and passed with the
 * object's OBJECT_END_DATE value. The first SQL or DAO error stops the loop and sets status 2, and
 * objects before it have already been sent to the procedure.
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
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 *  This business action is for deleting contract documents
 *  using End Date in EcDp_Contract_Setup.DelContractDoc procedure 
 */
public class ContractDocDeleteBusinessAction implements BusinessAction {
  /**
   * log4j logging.
   */
  private static final Logger LOG = Logger
      .getLogger(ContractDocDeleteBusinessAction.class);

  protected UserEvent ue = null;
  

  /*
   * (non-Javadoc)
   * 
   * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
   */
  @SuppressWarnings("unchecked")
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    CallableStatement cs = null;

    try {
      Document document = ue.getDocument();
      // Object's XPath.
      String xpath = "/data"
          + "/object[@status = 'modify']";

      List list = document
      .selectNodes(xpath);
      // The end date is converted in SQL with to_date, so the datavalue must be text in the
      // YYYY-MM-DD"T"HH24:MI:SS form.
      cs = conn
      .prepareCall("{call EcDp_Contract_Setup.DelContractDoc(?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}");
      // Parameter 3 stays bound across executions, so it is set once here; only parameters 1 and 2
      // change per object.
      cs.setString(3, ECSessionContext.getUserId(ue.getUserPrincipal()));
      
      for (Iterator iter = list.iterator(); iter.hasNext();) {
        Element object = (Element) iter.next();
        
        // Each modified object must have an id child element; its text is the id passed to the key
        // lookup.
        String id = object.element("id").getStringValue();
        String objectId = DAOHelper.getKeyPropertyValueFromId("CONTRACT_DOC",
            "OBJECT_ID", id);        
              
        // Each object must carry an OBJECT_END_DATE property.
        Element objectEndDate = (Element) object.selectSingleNode(
        "property[@name=\"OBJECT_END_DATE\"]");
        cs.setString(1, objectId);
        cs.setString(2, objectEndDate
            .attributeValue("datavalue"));
        
        if (LOG.isDebugEnabled()) {
        	LOG.debug("About to delete object: " + objectId);
        }
        cs.execute();
      }
      response.setStatusCode(0);
    } catch (SQLException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      if (LOG.isDebugEnabled()) {
        e.printStackTrace();
      }
    } catch (DAOException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      if (LOG.isDebugEnabled()) {
        e.printStackTrace();
      }
    }
    finally {
      // The single statement serves all objects and is handed to cleanUp once, after the loop or
      // after a failure.
      ConnectionFactory.cleanUp(cs, null);
    }

    return response;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
   */
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    ue = userEvent;
    if (LOG.isDebugEnabled()) {
      try {
        LOG.debug("xml  = " + '\n' + XMLFormatHelper.toXml(ue.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    }
  }  
  
}
