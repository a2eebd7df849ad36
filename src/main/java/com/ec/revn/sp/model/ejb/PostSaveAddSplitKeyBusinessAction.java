/*
 * Adds a child split key for each object with status 'create' in the request document by calling
 * EcDp_Split_Key.InsNewChildSplitKey. Each call uses the object as parent and SPLIT_MEMBER_ID as
 * child, the fixed type COMPANY and allocation basis PERCENTAGE, and the object's DAYTIME. init
 * must run first: it stores the UserEvent and, at debug level, logs the document as XML. A
 * SQLException or an unparseable DAYTIME stops the loop and returns status 2; otherwise the status
 * is 0, including when no object has status create.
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
 * Handles creation of child split keys for default split key allocation.
 */
public class PostSaveAddSplitKeyBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(PostSaveAddSplitKeyBusinessAction.class);
    
    protected UserEvent ue = null;
    
    /**
     * Rebuilt at the start of every execute call.
     */
    private UserEventResponse response = null;

    /**
     * Executes insert of child relation.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        LOG.debug("Executing PostSaveAddSplitKeyBusinessAction.");
        response = new UserEventResponse();

        CallableStatement csStr = null;
            
        try {
            response.setStatusCode(0);
            // get document
            Document document = ue.getDocument();
            // iterate over objects
            List<Element> list = document.selectNodes("/data/object[@status = 'create']");
            Iterator<Element> iter = list.iterator();      
            while (iter.hasNext()) {
                Element object = iter.next();
                // Each property is found by XPath; if OBJECT_ID, SPLIT_MEMBER_ID or DAYTIME is
                // missing, selectSingleNode yields null and the cast-then-attributeValue throws
                // NullPointerException, which none of the catch blocks handle.
                String objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
                String splitMemberId = ((Element) object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");
                String dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
                if (LOG.isDebugEnabled()) {
                    LOG.debug("objectId: " + objectId);
                    LOG.debug("splitMemberId: " + splitMemberId);
                    LOG.debug("dayTime: " + dayTime);
                }
                
                // create child relation 
                ConnectionFactory.cleanUp(csStr, null);
                csStr = conn.prepareCall("{call EcDp_Split_Key.InsNewChildSplitKey(?,?,?,?,?)}"); 
                // set parent
                csStr.setString(1, objectId);
                // set child
                csStr.setString(2, splitMemberId);
                // set type
                csStr.setString(3, "COMPANY");
                // set allocation basis
                csStr.setString(4, "PERCENTAGE");
                // set daytime
                java.sql.Date pDate = DateHelper.toDate(dayTime);
                csStr.setDate(5, pDate);
                // execute
                csStr.execute();
                response.setStatusCode(0);
            }
        } catch (SQLException e) {
            LOG.warn("Failed update ");        
            response.setStatusCode(2);
            response.setText("ERR-00001: "+e.getMessage());
            if (LOG.isDebugEnabled())
                e.printStackTrace();
            
        } catch(ParseException e){
        	response.setStatusCode(2);
        	// For parse failures, the response text is the stack trace rendered as a string rather
        	// than the exception message.
        	response.setText(ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
        	if (LOG.isDebugEnabled())
        		e.printStackTrace();
        }
        finally {
            ConnectionFactory.cleanUp(csStr, null);
        }        
        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
        if (LOG.isDebugEnabled()) {
            try {
                // The document is only rendered when debug logging is on; an IOException while
                // rendering it aborts init with UnableToMakeBusinessAction.
                LOG.debug("Recieved XML document before execute: \n" + XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }
}
