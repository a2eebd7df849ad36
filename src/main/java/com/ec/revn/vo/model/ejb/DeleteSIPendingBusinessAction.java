/*
 * Deletes pending stream item changes chosen in a screen: execute takes every object marked remove
 * in the request document stored by init and reads its STIM_PENDING_NO and PERIOD properties. For
 * each one it deletes the matching stim_pending_item rows first and then the stim_pending header.
 * The first SQL error stops the loop and is reported as status 2 with an ERR-00001 prefix; deletes
 * already issued before it are not undone here.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteSIPendingBusinessAction  implements BusinessAction
{
    /** Log4J implementation of logger */
    private Logger log = Logger.getLogger( DeleteSIPendingBusinessAction.class );
    
    /** user event containing user request object */
    protected UserEvent ue = null;           
    
    /**
     * Implements business action that deletes stim_pending.
     * 
     * @param conn The database connection
     * @return event user event response
     * @throws BusinessActionExecuteException
     */
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException
    {
        String sqlRemoveItem = "DELETE FROM stim_pending_item WHERE stim_pending_no = ? AND period = ?";
        String sqlRemoveMain = "DELETE FROM stim_pending WHERE stim_pending_no = ? AND period = ?";
        String sqlCountItems = "SELECT Count(*) FROM stim_pending_item WHERE stim_pending_no = ? AND period = ?";
        String stimPendingNo = null;
        String period = null;

        UserEventResponse response = new UserEventResponse();
        // Get the request document
        Document document = ue.getDocument();
        
        // Get objects to be removed
        List removeList = document.selectNodes("/data/object[@status = 'remove']");
        
        PreparedStatement pstm = null;
        try
        {
            // An empty remove list skips the loop and still returns status 0.
            Iterator iter = removeList.iterator();
    
            while (iter.hasNext())
            {
                Element object = (Element) iter.next();
                // Extract StimPendingNo and period attributes
                stimPendingNo = ((Element)object.selectSingleNode("property[@name=\"STIM_PENDING_NO\"]")).attributeValue("datavalue");
                // Each remove object needs both properties, and STIM_PENDING_NO must be numeric
                // text, since it is parsed to int for both deletes.
                period = ((Element)object.selectSingleNode("property[@name=\"PERIOD\"]")).attributeValue("datavalue");

                log.debug("Preparing stim pending delete. Pending_no: " + stimPendingNo);
                
                // First delete the items
                pstm = conn.prepareStatement(sqlRemoveItem);
                pstm.setInt(1, Integer.parseInt(stimPendingNo));
                pstm.setString(2, period);
                
                int res = pstm.executeUpdate();
                // Each statement is released right after use so pstm can hold the next one; the
                // finally block releases the one still held if an error stops the loop.
                ConnectionFactory.cleanUp(pstm, null);

                log.debug(res + " stim_pending_item record(s) deleted.");
                
                // Then delete the main record
                pstm = conn.prepareStatement(sqlRemoveMain);
                // The header delete runs only after the item delete for the same number and period
                // has succeeded.
                pstm.setInt(1, Integer.parseInt(stimPendingNo));
                pstm.setString(2, period);
                
                res = pstm.executeUpdate();
                ConnectionFactory.cleanUp(pstm, null);
                
                log.debug(res + " stim_pending record(s) deleted.");

            }
            response.setStatusCode(0);
        }
        catch (SQLException e)
        {
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }
        finally
        {
            ConnectionFactory.cleanUp(pstm, null);
        }
        
        return response;
    }

    /**
     * @see com.ec.eccore.controller.event.BusinessAction#init(UserEvent)
     */
    @Override
    public void init( UserEvent userEvent ) throws UnableToMakeBusinessAction
    {
        // execute reads the request document from this event, so init must run before execute.
        ue = userEvent;
    }
}
