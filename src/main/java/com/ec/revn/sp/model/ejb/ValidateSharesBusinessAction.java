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
import org.dom4j.Node;

/**
 * Business Action for validating shares.
 * 
 * Calls the database procedures that validate the shares of the party role
 * and the contract company for the given object and daytime.
 */

public class ValidateSharesBusinessAction implements BusinessAction {

  private static final Logger LOG = Logger
      .getLogger(ValidateSharesBusinessAction.class);
  
	protected UserEvent ue = null;
  protected Document eventDoc = null;
	protected String ownerId = null;
  protected String party_id = null;
  protected String party_role = null;
	protected String daytime = null;
	
	 /**
		 * Executes the action.
		 */
		 public Object execute(Connection conn) throws BusinessActionExecuteException {
			    // Validates the shares of the party role and contract company; all field values
			    // come from init.
			    List objects;
			    
			    objects = eventDoc.selectNodes("/data/object");
			    
			    boolean deleteAll = checkDeleteAllShares(objects);
			    // Validation is skipped when there are no objects or every object is marked for
			    // removal.
			    boolean doIt = (objects == null || objects.size() <= 0 || deleteAll) ? false : true;           

			    if (LOG.isDebugEnabled()) {
			    	LOG.debug("ownerId=" + ownerId + ", daytime: "+ daytime + ", party_role: " + party_role);
				    LOG.debug("objects.size="+objects.size());
			    	LOG.debug("deleteAll="+deleteAll);
				    LOG.debug("do Share Percentage Validation = " + doIt);
			    }
			    
			    String sqlSharePercentage, sqlContractCompany;
          CallableStatement cstmt;
			    ResultSet rs;
          
          UserEventResponse response = new UserEventResponse();
          
			    if (doIt) {
          // Daytime is passed as text and converted in SQL, so it must match the pattern with a
          // literal T between date and time.
          sqlSharePercentage =  "call EcBp_Contract_Parties.validateShare(?, " +
                                "to_date(?," +
                                "'YYYY-MM-DD\"T\"HH24:MI:SS') , ?)";
          
          sqlContractCompany = "call EcDp_Contract_Setup.validateContractCompany(?, " + 
                                "to_date(?," +
                                "'YYYY-MM-DD\"T\"HH24:MI:SS'), " + 
                                "?, ?)";

          cstmt = null;
          rs = null;
          
          try {
            // The share check runs first; if it throws, the contract company check is never
            // reached.
            cstmt = conn.prepareCall("{"+sqlSharePercentage+"}");
            cstmt.setString(1, ownerId);
            cstmt.setString(2, daytime);
            cstmt.setString(3, party_role);
            if(LOG.isDebugEnabled()) LOG.debug("execute sql: " + sqlSharePercentage);
            cstmt.execute();
           

            // The first statement is closed before the variable is reused for the second call.
            cstmt.close();
            cstmt = conn.prepareCall("{"+sqlContractCompany+"}");
            cstmt.setString(1, ownerId);
            cstmt.setString(2, daytime);
            // a missing party id is passed as the text "null"
            cstmt.setString(3, String.valueOf(party_id));
            cstmt.setString(4, party_role);
            if(LOG.isDebugEnabled()) LOG.debug("execute sql: " + sqlContractCompany);
            
            cstmt.execute();
            response.setStatusCode(0);
          }
          catch (SQLException e) {
            LOG.warn("Validation failed: ", e);
            String msg = e.getMessage();
            // Line breaks are replaced with spaces so the message is returned as one line.
            msg = msg.replace('\n', ' ');
            msg = msg.replace('\r', ' ');
            response.setStatusCode(2);
            response.setText(msg);
          }
          finally
		      {
            ConnectionFactory.cleanUp(cstmt, rs);
		      }
        } 
        else {
				   // Skipping validation still counts as success.
				   LOG.info("do not perform validate on this since it got no rows");
				   response.setStatusCode(0);
			  }

			    return response;
		}
	 


  /**
   * Inits the action.
   */
 

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        
		 
		if (LOG.isDebugEnabled()) {
      try {
        LOG.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
		}
		
		// All values are read once here from the first matching property in the document.
		ue = userEvent;
    eventDoc = userEvent.getDocument();
    ownerId = getValue("OBJECT_ID");
    party_role = getValue("PARTY_ROLE");
    // Party id is set only for VENDOR or CUSTOMER roles and stays null for any other role.
    if ("VENDOR".equals(party_role)) {
      party_id = getValue("VENDOR_ID");
    }
    if ("CUSTOMER".equals(party_role)) {
      party_id = getValue("CUSTOMER_ID");
    }

    // Unlike party id, values read through getValue are never null; a missing property gives an
    // empty string.
    daytime = getValue("DAYTIME");
  }

  
  /**
   * Checks if all shares for given parent will be removed.
   * 
   * Note: If all are removed, no validation will be done.
   * Objects without a status are not counted as kept.
   *  
   * @return true if all shares will be removed
   */
  private boolean checkDeleteAllShares(List p_objects) {
    // Starts true, so an empty list counts as deleting all shares.
    boolean deletingAllShares = true;
    
    for(Iterator iter = p_objects.iterator(); iter.hasNext();) {
      Element object = (Element)iter.next();
      
      // Any object with a status other than remove, compared case-insensitively, counts as a kept
      // share.
      if(object.attributeValue("status") != null && "remove".equalsIgnoreCase(object.attributeValue("status")) == false) {
        //if not all shares will be removed, deletingAllShares will be false
        deletingAllShares = false;
    }
      
    }
    return deletingAllShares;
  }
  
	/**
	 * Helper method for using XPath to get value from document.
	 * 
	 * @param name - name of the property below /data/object
	 * @return - value if node found, else empty string.
	 */
	private String getValue(String name) {
    String val = "";
    // The name is placed directly into the XPath expression; only the first match is read.
    Node valNode = eventDoc.selectSingleNode("/data/object/property[@name='" + name + "']/@datavalue");
    if(valNode != null) {
      val = valNode.getText();
      LOG.debug("Value of " + name + " is: " + val);
    } 
    else {
      LOG.debug("No value found for " + name);
      
    }
		return val;
	}

  
}
