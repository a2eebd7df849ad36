/*
 * Deletes transaction templates whose start and end dates are equal, taking them from the modified
 * objects in the user event's XML. init must run first to store the event. execute then walks each
 * /data/object with status modify, resolves its OBJECT_ID key and compares the OBJECT_START_DATE
 * and OBJECT_END_DATE datavalue attributes. For each match it calls
 * EcDp_Contract_Setup.DelTransactionTemplate through one reused callable statement. The response
 * carries status 0 on success, or 2 with an ERR-00001 text on a database or DAO failure.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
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
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TransactionTemplDeleteBusinessAction  implements BusinessAction{

  private static final Logger LOG =
        Logger.getLogger(TransactionTemplDeleteBusinessAction.class);
  
  /**
   * Set by init and read by execute; it stays null until init has been called.
   */
  protected UserEvent ue = null;
  
  
  public TransactionTemplDeleteBusinessAction() {
    super();
  }

  public Object execute(Connection conn)
         throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        CallableStatement cs = null;
        try {
            Document document = ue.getDocument();
            List list = document.selectNodes("/data/object[@status = 'modify']");

            // Prepared once before the loop and rebound for each object, so all deletes in one
            // call share this statement; the finally block closes it.
            cs = conn.prepareCall("{call EcDp_Contract_Setup.DelTransactionTemplate(?)}");
            Iterator iter = list.iterator();
            while(iter.hasNext()) {
              Element object = (Element) iter.next();
              String id = object.element("id").getStringValue();
              // Resolves the OBJECT_ID key column of TRANSACTION_TEMPLATE from the text of the
              // object's id element; a lookup failure surfaces as DAOException.
              String objectId = DAOHelper.getKeyPropertyValueFromId("TRANSACTION_TEMPLATE", "OBJECT_ID", id);
                
              Element objectEndDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_END_DATE\"]");
              Element objectStartDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]");
              
              // A missing datavalue attribute becomes an empty string, so the comparison below
              // never has to handle null.
              String startDate = objectStartDate.attributeValue("datavalue") == null ? "": objectStartDate.attributeValue("datavalue");
              String endDate = objectEndDate.attributeValue("datavalue") == null ? "": objectEndDate.attributeValue("datavalue");
                            
              //delete if start/end date are the same date
              if (startDate.compareTo(endDate) == 0 && !"".equals(startDate)) {
                // Dates are compared as exact strings: equal non-empty values such as A and A
                // trigger the delete, while two empty values are excluded by the second test.
                cs.setString(1, objectId);
                if (LOG.isDebugEnabled()) {
                  LOG.debug("About to delete object: " + objectId);
                }  
                cs.execute();
              }
            }
                   
            response.setStatusCode(0);
        } catch (SQLException e) {
            LOG.warn("Failed update ");
            // The first failing call stops the loop, and this method does not undo deletes already
            // executed for earlier objects.
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            if (LOG.isDebugEnabled()){
                e.printStackTrace();
            }
        } catch(DAOException e) {
          LOG.warn("Failed update ");
          response.setStatusCode(2);
          response.setText("ERR-00001: " + e.getMessage());
          if (LOG.isDebugEnabled()){
              e.printStackTrace();
          }
        }finally{
            ConnectionFactory.cleanUp(cs, null);
        }
        return response;        
    }

    /**
     * Only stores the event; with debug logging on, a failure to format the document as XML aborts
     * creation with UnableToMakeBusinessAction.
     */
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
