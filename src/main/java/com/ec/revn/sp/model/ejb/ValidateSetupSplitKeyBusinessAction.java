/*
 * Validates the split-key setup of one object for one day by passing its id and daytime from the
 * event document to a database procedure, and reports the outcome as a status code. init must run
 * before execute, since it stores the user event that execute reads. execute returns status 0 when
 * the call succeeds or when no object is present, and status 2 with a message when the call or the
 * date parsing fails.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business Action for validating SP setup.
 */

public class ValidateSetupSplitKeyBusinessAction implements BusinessAction {

  private static final Logger LOG = Logger.getLogger(ValidateSetupSplitKeyBusinessAction.class);

    /**
     * Set by init and read by execute.
     */
    protected UserEvent ue = null;
    private UserEventResponse response = null;
    

    /**
     * Executes the action.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Executing ValidateSetupSplitKeyBusinessAction.");
          }
        
        // A new response is made on each execute call.
        response = new UserEventResponse();
        
        CallableStatement csStr = null;
        
        try {
          response.setStatusCode(0);

          Document document = ue.getDocument();
          List list = document.selectNodes("/data/object");

          Iterator iter = list.iterator();
          // Only the first object element is used and any others are ignored. With none, no
          // database call is made and status stays 0.
          if (iter.hasNext()) {
            Element object = (Element) iter.next();
            // Both values are read from the datavalue attribute of the property child with that
            // name.
            String objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
            String dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
            
            if (LOG.isDebugEnabled()) {
              LOG.debug("objectId: " + objectId);
              LOG.debug("dayTime: " + dayTime);
            }              

            csStr = conn.prepareCall("{call EcDp_Split_Key.ValidateSpSetupSplitKey(?,?)}");
            csStr.setString(1, objectId);
            // A ParseException from this conversion is caught below, so the procedure never runs
            // for an unparseable daytime.
            Date pDate = DateHelper.toDate(dayTime);
            csStr.setDate(2, pDate);

            csStr.execute();
 
            response.setStatusCode(0);
          }                
        } catch (SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            // SQL failures report status 2 with the driver message after a fixed error code.
            response.setText("ERR-00001: " + e.getMessage());

            if (LOG.isDebugEnabled()) {
              e.printStackTrace();
            }
          } 
        catch (ParseException e) {
          response.setStatusCode(2);
          // Parse failures report status 2 with the formatted stack trace as the text, not the
          // exception message.
          response.setText(ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
          
          if (LOG.isDebugEnabled()) {
            e.printStackTrace();
          }
        } 
        finally {
          ConnectionFactory.cleanUp(csStr, null);
        }

        return response;
      }

   /**
    * Inits the action.
    */
    public void init(UserEvent userEvent)  throws UnableToMakeBusinessAction {
        // The event is stored before the debug block, so it is kept even when formatting the
        // document for the log fails.
        ue = userEvent;
        
        if (LOG.isDebugEnabled()) {
          try {
            LOG.debug("Recieved XML document before execute: \n" + XMLFormatHelper.toXml(ue.getDocument()));
          }
          catch (IOException e) {
              // Only reachable with debug logging on, because the document is serialized only for
              // the log.
              throw new UnableToMakeBusinessAction("Error parsing document."); 
          }
        }
    }

}
