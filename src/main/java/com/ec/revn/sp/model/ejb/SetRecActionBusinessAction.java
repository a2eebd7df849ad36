/*
 * Sets a recommended-action code on each document the user modified, by calling a stored procedure
 * once per row. `init` must run first, because it stores the user event whose document `execute`
 * reads. `execute` picks the rows marked modify and takes the DOCUMENT_KEY from each row's id
 * element. For each key found, it rebinds one shared callable statement and runs it. It returns a
 * response with status 0 on success, or status 2 with an "ERR-00001" message when an SQL or DAO
 * error stops the loop.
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
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SetRecActionBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger.getLogger(SetRecActionBusinessAction.class);
	/**
	 * Set by init and read by execute, so calling execute before init fails with a
	 * NullPointerException.
	 */
	protected UserEvent ue = null;
	
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();		
    	Document document = ue.getDocument();
    	CallableStatement cs=null;
    	try {
	    	// Only direct object children of the data root with status modify are picked, so
	    	// created or deleted rows never get a recommended action.
	    	List objList = document.selectNodes("/data/object[@status = 'modify']");
	    	String contractId = "";
	    	String docKey = "";
	    	String daytime = "";
	    	       	
	    	// Prepared once, outside the loop, and rebound with a new key for each row.
	    	cs = conn.prepareCall("{call EcDp_Document_Gen.SetDocumentRecActionCode(?)}");
	    	Iterator iter = objList.iterator();
	    	while (iter.hasNext()){
	    		Element object = (Element)iter.next();
	    		// Reset for each row, so a key from the previous row is never sent again for a row
	    		// without an id.
	    		docKey = "";
	    		Iterator pIt = object.elements().iterator();
	    		
	    		while (pIt.hasNext()){
	    			Element prop = (Element) pIt.next();
	    			// If a row holds several id elements, the key from the last one is used.
	    			if ("id".equals(prop.getName())){
	    				Map objectKeys = DAOHelper.convertIDToMap("CONT_DOCUMENT", prop.getText());
	    				docKey = (String) objectKeys.get("DOCUMENT_KEY");
	    			}
	    		}	    		
	    		
	    		// An empty key means no id has been seen in this row, so no call is made for it.
	    		if (!"".equals(docKey)) {
	    			if (LOG.isDebugEnabled()){
	    				LOG.debug("About to update document " + docKey + " with recommended action");
	    			}	    			
	    			cs.setString(1, docKey);
	        		cs.execute();
	    		}
	    	}
			// Reached only when every call succeeded; an exception on one row skips all the rows
			// after it.
			response.setStatusCode(0);
    	}catch(SQLException e){
    		LOG.warn("Failed to set recommended action.");
    		response.setStatusCode(2);
    		response.setText("ERR-00001: "+ e.getMessage());
    		if(LOG.isDebugEnabled()){
    			e.printStackTrace();
    		}
    	}catch(DAOException e){
    		LOG.warn("Failed to set recommended action.");
    		response.setStatusCode(2);
    		response.setText("ERR-00001: "+ e.getMessage());
    		if(LOG.isDebugEnabled()){
    			e.printStackTrace();
    		}
    	}finally{
    		ConnectionFactory.cleanUp(cs, null);
    	}
    	if (LOG.isDebugEnabled()){
			try {
				LOG.debug("Delivering xml after SetRecActionBusinessAction: \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {				
				e.printStackTrace();
			}			
		}
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
		if (LOG.isDebugEnabled()){
			try {
				LOG.debug("Recieved xml for SetRecActionBusinessAction: \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				// The document is serialized only in debug mode, so this failure can only abort
				// creation when debug logging is on.
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}			
		}
	}	
}
