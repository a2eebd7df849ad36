/*
 * Adds contract areas from a client save event. execute walks every /data/object node, and
 * setVariables copies each node's code, area code, status and start date into instance fields that
 * the loop then reads. Only objects with status create and a non-empty area code lead to a call to
 * EcDp_Contract_Setup.AddContractArea. init must run first to cache the document. The first
 * SQLException stops the loop and returns status 2 with the message on one line; a document
 * without objects returns status 0 with no database work.
 */
package com.ec.revn.sp.model.ejb;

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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveContractAreaSetup implements BusinessAction{
    private static final Logger LOG = Logger.getLogger(SaveContractAreaSetup.class);
    
    /**
     * Scratch reference reused for each property lookup in setVariables.
     */
    private Element elm = null;
    protected UserEvent ue = null;
    protected Document eventDoc = null;
    /**
     * Holds null when the object has no OBJECT_START_DATE, and is then passed as null into
     * to_date.
     */
    protected String startDate = null;
    protected String objectStatus = null;
    protected String contractCode = null;
    protected String contractAreaCode = null;
    
    public Object execute(Connection conn)throws BusinessActionExecuteException
    {
    	List objects = eventDoc.selectNodes("/data/object");		
    	// False for a missing or empty node list, which sends execute to the no-rows branch.
    	boolean doIt = objects != null && objects.size() > 0;
    	String sql = ""; 
    	UserEventResponse response = new UserEventResponse();
    	
    	if(doIt)
    	{
	    	CallableStatement cstmt = null;
	        ResultSet rs = null;
	        // Set before the loop; only the catch block changes it.
	        response.setStatusCode(0);
	        try
	        {
	        	  Iterator iter = objects.iterator();
	        	  while(iter.hasNext())
	              {
	        		  Element object = (Element)iter.next();
	        		  setVariables(object);
	        		  if (LOG.isDebugEnabled())
	        		  {
	        			  LOG.debug("Object Status: " + objectStatus);
		                  LOG.debug("contractCode=" + contractCode + ", startDate: " + startDate + ", contractAreaCode: " + contractAreaCode);
		              }  		                 
	                  // Objects whose CONTRACT_AREA_CODE property is missing get "" from
	                  // setVariables and are skipped here.
	                  if(!contractAreaCode.equals(""))
	                  {
		                  // Only a status attribute equal to create reaches the database; any
		                  // other status, or none, produces no call.
		                  if("remove".equals(objectStatus))
		                  {
		                	  //this is for deleting nodes.
		                  }
		                  else if("create".equals(objectStatus))
		                  {
		                	  sql = "call EcDp_Contract_Setup.AddContractArea(?, ?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
		                	  if (LOG.isDebugEnabled())            		  
		                          LOG.debug( "sql: " + sql);
		                      // The statement from the previous object is closed before a new one
		                      // is prepared, so at most one is open; finally closes the last one.
		                      if (cstmt != null)
		                          cstmt.close();
		                      cstmt  = conn.prepareCall("{"+sql+"}");
		                      cstmt.setString(1, contractCode);
		                      cstmt.setString(2, contractAreaCode);
		                      // Must match the mask in the call, for example 2021-03-01T00:00:00.
		                      cstmt.setString(3, startDate);
		                      
		                      if (LOG.isDebugEnabled())            		  
		                          LOG.debug("Executing SQL: " + sql);	                	   
		                      cstmt.execute(); 
		                  }
	                  }
   	      		}			
	        }
	        catch (SQLException e)
	        { 
	             LOG.warn("Saving Contract Area Code: ", e);
	             String msg = e.getMessage();
	             // Carriage returns and line feeds become spaces so the response text stays on one
	             // line.
	             msg = msg.replace('\n',' ');
	             msg = msg.replace('\r',' ');
	             response.setStatusCode(2);
	             response.setText(msg);
	             // Objects after the failing one are not processed; calls already made for earlier
	             // objects have run on this connection.
	             return response;
	        }
	        finally 
	        {
	        	// Runs on the error return and on normal completion; rs is never assigned, so only
	        	// the statement is released.
	        	ConnectionFactory.cleanUp(cstmt, rs);
	        }
    	}
    	else
	    {
	    		LOG.info("Can not perform save on this document since it has no rows");
    			response.setStatusCode(0);
    			return response;
	    }
    	
    	return response;
    	
    }    
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
    	if (LOG.isDebugEnabled())
		{
    		try
			{
				// The document is only serialised when debug is on; a serialisation failure makes
				// init itself fail.
				LOG.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
    	ue = userEvent;
    	// Cached for execute, which reads only this field and never re-reads the event.
    	eventDoc = userEvent.getDocument();
    }
    /**
     * Reads one object's properties into the shared fields. A missing CODE or CONTRACT_AREA_CODE
     * gives "", and a missing OBJECT_START_DATE gives null. Any other exception is only logged at
     * debug level, and fields not yet assigned keep the previous object's values.
     */
    private void setVariables(Element object)
    {
    	try
    	{
    		elm = (Element)object.selectSingleNode("property[@name=\"CODE\"]");
    		contractCode = elm == null ? "" :  elm.attributeValue("datavalue");
    		elm = (Element)object.selectSingleNode("property[@name=\"CONTRACT_AREA_CODE\"]");
    		contractAreaCode = elm == null ? "" :  elm.attributeValue("datavalue");
    		// Read without a default, so a missing status attribute gives null and the object is
    		// skipped by both status checks.
    		objectStatus = object.attributeValue("status");	
    		elm = (Element)object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]");
    		startDate = elm == null ? null :  elm.attributeValue("datavalue");
    	}
    	catch(Exception e)
    	{
    		LOG.debug(e.getMessage());
    	}
    }
}
