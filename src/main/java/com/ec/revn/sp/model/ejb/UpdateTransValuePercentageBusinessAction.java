/*
 * Recalculates the percentage line items of a contract transaction, but only when the modified
 * object is a percentage based line item. init keeps the user event. execute takes the last object
 * marked 'modify' in its document, converts its id to keys, and reads the line item row to get the
 * stored transaction key and base type. It calls EcDp_Transaction.UpdPercentageLineItem only when
 * that base type contains PERCENTAGE. Errors end up in the returned response as status 2 with an
 * ERR-00001 text rather than being thrown.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * BusinessAction that takes the modified CONT_LINE_ITEM, TRANS_DETAIL_PERCENTAGE or
 * CONT_TRANSACTION object from the user event and, if it is a percentage based line item,
 * calls EcDp_Transaction.UpdPercentageLineItem for its transaction.
 * 
 * Any other object name is ignored.
 */
public class UpdateTransValuePercentageBusinessAction implements BusinessAction 
{

     /**
      * Assigned in init and read in execute; execute dereferences it, so init has to be called
      * first.
      */
     private UserEvent ue = null;
     private Logger log = null;
     
     
     public UpdateTransValuePercentageBusinessAction()
     {
          log  = Logger.getLogger(UpdateTransValuePercentageBusinessAction.class);
     }

    /**
     * Three phases share the doUpdate flag: pick the modified object, resolve its keys, then look
     * up the row and possibly call the procedure. A phase that clears the flag skips the later
     * ones.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException 
    {

        UserEventResponse response = new UserEventResponse();
            
        Document document = ue.getDocument();

        boolean doUpdate = false;
        // An event with no object marked 'modify' never enters the loop, so doUpdate stays false
        // and the response comes back with status 0.
        List nodes = document.selectNodes("/data/object[@status = 'modify']");
        
        // declared variables
        String objectId = null;
        String lineItemId = null;
        String transId = null;
        String source = null;
        String id = null;
        Map keyMap = null;
        
        // Success or nothing to do keeps status 0; the catch blocks are the only places that set
        // 2.
        response.setStatusCode(0);
        
    	//Determine id and source (last modified object wins)
        for ( Iterator it = nodes.iterator(); it.hasNext(); ) 
        {
            // Only the last modified object survives the loop: if a CONT_LINE_ITEM comes after a
            // CONT_TRANSACTION, only the line item is checked.
            doUpdate = true;
            
            Element node = (Element) it.next();
            source = node.attributeValue("name");
            Element idNode = (Element) node.selectSingleNode("id");
            id = idNode.getText();
            
            if (log.isDebugEnabled())
            {
                log.debug("id is: " + id);
                log.debug("source is: " + source);
            }
        }
        
        //Determine transId & LineItemId
        if (doUpdate) 
        {
            try 
            {
                
            
	        	// The name is upper-cased before conversion, so mixed-case names reach the
	        	// conversion in one form.
	        	keyMap = DAOHelper.convertIDToMap(source.toUpperCase(), id);
	               	
            	objectId = (String)keyMap.get("OBJECT_ID"); 
            	if (log.isDebugEnabled())
            		log.debug("objectId: "+objectId);

	        	//Line Item Detail or Percentage
	            if ( source.equalsIgnoreCase("CONT_LINE_ITEM")  || source.equalsIgnoreCase("TRANS_DETAIL_PERCENTAGE") )
	            {
	                if (log.isDebugEnabled())
	                	log.debug("Entered into "+source+"...");
	                
	            	// TRANS_DETAIL_PERCENTAGE ids are read with the same TRANSACTION_KEY and
	            	// LINE_ITEM_KEY entries as line items and use the same cont_line_item lookup
	            	// below.
	            	transId = (String)keyMap.get("TRANSACTION_KEY"); 
	            	lineItemId = (String)keyMap.get("LINE_ITEM_KEY"); 
	            	if (log.isDebugEnabled()) {
	            		log.debug("transId: "+transId);	
	            		log.debug("lineItemId: "+lineItemId);	
	            	}
	            }
	            //Transaction Detail
	            else if (source.equalsIgnoreCase("CONT_TRANSACTION"))
	            {
	                if (log.isDebugEnabled())
	                	log.debug("Entered into CONT_TRANSACTION...");
	                
	            	// A transaction change yields only the object and transaction keys, leaving
	            	// lineItemId null.
	            	transId = (String)keyMap.get("TRANSACTION_KEY"); 
	            	if (log.isDebugEnabled()) 
	            		log.debug("transId: "+transId);
	            }
	            else //unknown source
	            {
	            	// Any other object name ends processing here, with no query and status still
	            	// 0.
	            	doUpdate = false;
	            	if (log.isDebugEnabled())
	            		log.debug("doUpdate is false, this should never happen!");
	            }
            }
            
            catch (DAOException ex)
            {
                log.warn("Failed update ");
                // The key conversion failed, so no SQL runs; the response carries status 2 and the
                // exception message.
                response.setStatusCode(2);
                response.setText("ERR-00001: " + ex.getMessage());
                ex.printStackTrace();
                doUpdate = false;
            }

        }
    
        //Determine if user is updating a PERCENTAGE line item
        if (doUpdate) 
        {
            PreparedStatement ps = null;
            ResultSet rs = null;
            CallableStatement cstmt = null;

            try 
            {
                String docId = null;
                String thisSqlStatement = null;
                String liBaseType = null;

            	//for Line Item Detail or Percentage changes
	            if ( source.equalsIgnoreCase("CONT_LINE_ITEM")  ||  source.equalsIgnoreCase("TRANS_DETAIL_PERCENTAGE") )
	            {
	            	//look up the line item's transaction, document and base type
	            	thisSqlStatement = "SELECT transaction_key,document_key,line_item_based_type FROM cont_line_item WHERE object_id = ? AND transaction_key = ? AND line_item_key = ?"; 
	            	if (log.isDebugEnabled()) {
	            		log.debug(source +" select statement: "+thisSqlStatement +" with parameters: "+objectId+",  "+transId+",  "+lineItemId);
	            	}
	            	
	                ps = conn.prepareStatement(thisSqlStatement);
	            	ps.setString(1, objectId);
	                ps.setString(2, transId);
	                ps.setString(3, lineItemId);
	
	            	rs = ps.executeQuery();
	
	        		rs.next();
	        			
	                // The transaction key stored on the line item row replaces the one from the id
	                // and is the value passed to the procedure.
	                transId = rs.getString(1);
	                docId = rs.getString(2);
	                liBaseType = rs.getString(3);
	            }
	            else //for transaction changes
	            {
                    //get the document key of the transaction
                	thisSqlStatement = "SELECT document_key FROM cont_transaction WHERE object_id = ? AND transaction_key = ?"; 
	                ps = conn.prepareStatement(thisSqlStatement);
	            	ps.setString(1, objectId);
	                ps.setString(2, transId);
	
	            	rs = ps.executeQuery();
	
	        		rs.next();
	        			
	                // A transaction change only reads the document key; the call below never fires
	                // for this source, so a CONT_TRANSACTION edit ends with status 0 and no
	                // procedure call.
	                docId = rs.getString(1);
	            }
                if (log.isDebugEnabled()) {
                	log.debug("transId: "+transId);
                	log.debug("docId: "+docId);
                	log.debug("lineItemId: "+lineItemId);
                	log.debug("liBaseType: "+liBaseType);
                }

                //only percentage based line items are updated
                if ( (source.equalsIgnoreCase("CONT_LINE_ITEM")  || source.equalsIgnoreCase("TRANS_DETAIL_PERCENTAGE")) 
                		&& liBaseType != null && liBaseType.toUpperCase().indexOf("PERCENTAGE") >= 0)
                {
                    // The test ignores case and matches anywhere in the value: a base type like
                    // 'Percentage' or 'QTY_PERCENTAGE' contains PERCENTAGE once upper-cased and
                    // triggers the call, while 'QTY' or a null value skips it.
                    log.debug("EcDp_Transaction.UpdPercentageLineItem for Percentage line item");
                    // The arguments are the transaction key and the id of the event's user; the
                    // call uses the caller's connection and no commit is issued here.
                    cstmt = conn.prepareCall("{call EcDp_Transaction.UpdPercentageLineItem(?,?)}");
                    cstmt.setString(1, transId);
                    cstmt.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
                    cstmt.execute();
                }

        	} 
    		catch (SQLException ex)
    		{
    			// An SQL failure from the lookup or the procedure is turned into status 2 in the
    			// response instead of propagating.
    			log.warn("Failed update ");
    			response.setStatusCode(2);
    			response.setText("ERR-00001: " + ex.getMessage());
    			ex.printStackTrace();
    		}  
    		catch (GenericException ex)
    		{
    			log.warn("Failed update ");
    			response.setStatusCode(2);
    			response.setText("ERR-00001: " + ex.getMessage());
    			ex.printStackTrace();
    		}  
            finally 
            {
                // Runs whether or not an exception was caught, releasing the statements and result
                // set opened above.
                ConnectionFactory.cleanUp(ps, rs);
    			ConnectionFactory.cleanUp(cstmt, null);
                
            }
    	}
            
    	return response;
    }

    
    public void init(UserEvent event) throws UnableToMakeBusinessAction 
    {
        // Stores the event for execute; the document is turned into XML text only when debug
        // logging is enabled.
        this.ue = event;
        
        if (log.isDebugEnabled()) 
        {
            try 
            {
                log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
            }
            catch (IOException e) 
            {
                // This failure can only come from the debug dump, so the same event is accepted
                // when debug logging is off.
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }

    

}//class
