/*
 * Rejects text items whose column values are too long. `execute` passes every object in the
 * event's XML to `validate`. `validate` checks COLUMN1, or COLUMN1 to COLUMN3, against a
 * 500-character limit depending on TEXT_ITEM_COLUMN_TYPE, and throws on the first value over it.
 * `execute` turns any exception into status 2 with the message, and otherwise returns status 0.
 * `init` must set the event first.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DocumentValidatorBusinessAction implements BusinessAction {
    
    /**
     * Compared with `String.length`, so a value of exactly 500 characters passes and 501 fails.
     */
    private static int TEXT_LENGTH = 500;

    private static final Logger LOG = Logger.getLogger(DocumentValidatorBusinessAction.class);
    protected UserEvent ue = null;
    
    public Object execute(Connection con) throws BusinessActionExecuteException {
         
       
        if(LOG.isDebugEnabled())
		{ LOG.debug("Running DocumentValidatorBusinessAction.execute()"); }
        
        UserEventResponse response = new UserEventResponse();
        
        try {
            Document document = ue.getDocument();
            
                
            List list = document.selectNodes("/data/object");

            validate(list);
            
            if(LOG.isDebugEnabled())
    		{ LOG.debug("Document validated successfully."); }
            
            response.setStatusCode(0);
        } catch (Exception e) {
        	e.printStackTrace();
            LOG.warn(e.getMessage());
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }
        
        return response;
    }


    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.ue = userEvent;
    }
    
    /**
     * A missing property, or a null or empty datavalue, passes. Only the length limit can fail
     * here.
     */
    private static void validateMultiColumn(Element object, String columnName) throws Exception {
    	
    	Element columnNode = (Element)object.selectSingleNode("property[@name=\"" + columnName + "\"]");
    	if(columnNode != null) {
    		String columnValue = columnNode.attributeValue("datavalue");
    		if(!"".equals(columnValue) && columnValue != null) {
    			if(columnValue.length() > TEXT_LENGTH)
    				throw new Exception("Each column should not contain more than " + TEXT_LENGTH + " characters in a multi column row.");
    		}
    	}
    }
    
    /**
     * Same check as the multi-column version; only the error message differs.
     */
    private static void validateSingleColumn(Element object, String columnName) throws Exception {
    	
    	Element columnNode = (Element)object.selectSingleNode("property[@name=\"" + columnName + "\"]");
    	if(columnNode != null) {
    		String columnValue = columnNode.attributeValue("datavalue");
    		if(!"".equals(columnValue) && columnValue != null) {
    			if(columnValue.length() > TEXT_LENGTH)
    				throw new Exception("Each column should not contain more than " + TEXT_LENGTH + " characters in a single column row.");
    		}
    	}
    }
    
    /**
     * Validation stops at the first value that fails. Objects without TEXT_ITEM_COLUMN_TYPE, or
     * with an empty value for it, are not checked.
     */
    public static void validate(List list) throws Exception {
       
    	            
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
            	Element object = (Element) iter.next();
            	
            	Element columnTypeNode = (Element)object.selectSingleNode("property[@name=\"TEXT_ITEM_COLUMN_TYPE\"]");
            	if(columnTypeNode != null) {
            		String columnTypeValue = columnTypeNode.attributeValue("datavalue");
            		// Each column type found is printed to standard output as well as being
            		// checked.
            		System.out.println("columnTypeValue: " + columnTypeValue);
            		if(!"".equals(columnTypeValue) && columnTypeValue != null) {
            			if("SINGLE_COLUMN".equals(columnTypeValue)) {
                			validateSingleColumn(object, "COLUMN1");
            			} else {
                			// Any non-empty type other than SINGLE_COLUMN is treated as
                			// multi-column, so all three columns are checked.
                			validateMultiColumn(object, "COLUMN1");
                			validateMultiColumn(object, "COLUMN2");
                			validateMultiColumn(object, "COLUMN3");
            			}
            		}
            	}
            }
      
        }
    	
}
