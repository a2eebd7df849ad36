/*
 * Gathers the contract id, document key, transaction key and document date from the screen's arg
 * elements and passes them, with the connection, to LineItemCalc.executeCalc. Argument names are
 * matched without regard to case, and each value is resolved against the user event through
 * XMLResolveArgs; an argument that is absent stays null and is passed on as null. An EJBException
 * from the calculation is logged and returned as status 2 with no text.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.revn.sp.model.calculation.LineItemCalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import javax.ejb.EJBException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class LineItemCalcPrepareBusinessAction extends AbstractBusinessAction {

	// Initialize LOG instance
	private static final Logger LOG = Logger.getLogger(LineItemCalcPrepareBusinessAction.class);
    
	public Object execute(Connection con) throws BusinessActionExecuteException {
    	
    	XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    	UserEventResponse response = new UserEventResponse();
    	PreparedStatement ps = null;
        ResultSet rs = null;
        String contractId = null;
        String documentKey = null;
    	String transactionKey = null;
    	String docDate = null;
    	LineItemCalc liCalc = new LineItemCalc();
    	
        try {
		    	// Check incoming arguments
	        	Iterator<?> i = screenArgXML.elementIterator("arg");
	        	while (i.hasNext()) {
	            	Element param = (Element) i.next();
	            	if ("CONTRACT_ID".equalsIgnoreCase(param.attributeValue("name"))){
	            		// The resolved value is cast to String, so an argument that resolves to
	            		// another type throws ClassCastException, which is not caught here.
	            		contractId = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
	            	}
	            	if ("DOCUMENT_KEY".equalsIgnoreCase(param.attributeValue("name"))){
	            		documentKey = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
	            	}
	            	if ("TRANSACTION_KEY".equalsIgnoreCase(param.attributeValue("name"))){
	            		transactionKey = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
	            	}
	            	if ("DOCUMENT_DATE".equalsIgnoreCase(param.attributeValue("name"))){
	            		docDate = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
	            	}	            	
	        	}
    
		    	if(LOG.isDebugEnabled()){
		    		LOG.debug("ContractId: "+contractId+"");
		    		LOG.debug("DocumentKey: "+documentKey+"");
		    		LOG.debug("TransactionKey: "+transactionKey+"");	    			    		
		    		LOG.debug("Doc Date: "+docDate+"");	    			    		
		    	}        
			        	
	        	// Send in to calculation layer
	        	liCalc.executeCalc(con, contractId, documentKey, transactionKey, docDate);
        	
        }
        catch (EJBException e)
        {	LOG.error(e.toString());
	        e.printStackTrace();
			// Set message text and return
	        response.setStatusCode(2);
	        return response;
        } finally {
            ConnectionFactory.cleanUp(ps, rs);
        }
	
        return response;
    }

}
