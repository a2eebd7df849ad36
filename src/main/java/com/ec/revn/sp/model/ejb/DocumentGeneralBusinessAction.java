/*
 * Saves edits to contract documents and spreads them to each document's children. For every object
 * marked "modify" in the event's XML, `execute` finds its document key and selects that document
 * plus its child documents. On each selected row it applies an UPDATE built from the object's
 * modified columns, then calls stored procedures that recompute document dates and trigger
 * transaction logic. For cargo-based rows where the customer changed, it also updates the
 * consignee. After the loop, if DOCUMENT_LEVEL_CODE was modified to VALID1, it runs document
 * validation. SQL, IO and DAO errors are returned as status 2 with the message rather than thrown.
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DocumentGeneralBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(DocumentGeneralBusinessAction.class);
    protected UserEvent ue = null;

    public Object execute(Connection con) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        PreparedStatement ps = null;
        PreparedStatement upd = null;
        ResultSet rs = null;
        PreparedStatement cstmtUpdate = null;
        CallableStatement csValidate = null;
        // The user id is resolved once from the event's principal and passed to every procedure
        // call below.
        String user = ECSessionContext.getUserId(ue.getUserPrincipal());

        try {
            Document document = ue.getDocument();

            if(LOG.isDebugEnabled()) {
        		LOG.debug(XMLFormatHelper.toXml(document));
        	}
            
            // Only objects whose status is "modify" are processed. If there are none, the loop is
            // skipped and only the validation check runs.
            List list = document.selectNodes("/data/object[@status = 'modify']");

            String object_id = "", documentKey = "", documentNumber = "";
            Date daytime = null;
            String docStatusCode = "";
            String newStatusCode = "";
            String localKey = null;
            String customerIdStatus = null;
            String docScopeValue = null;

            // These XPaths search the whole document, so each takes the first matching property in
            // the event, not one per object. `localKey` is what validation receives later.
            Element elmDocNo = (Element) document.selectSingleNode("/data/object/property[@name=\"DOCUMENT_NUMBER\"]");
            Element elmDocKey = (Element) document.selectSingleNode("/data/object/property[@name=\"DOCUMENT_KEY\"]");
            Element elmDocStatus = (Element) document.selectSingleNode("/data/object/property[@name=\"STATUS_CODE\"]");
            
            if(elmDocNo != null) {
            	documentNumber = elmDocNo.attributeValue("datavalue");
            }
            
            if(elmDocKey != null) {
            	localKey = elmDocKey.attributeValue("datavalue");
            }
            
            if(elmDocStatus != null)
            	newStatusCode = elmDocStatus.attributeValue("datavalue");

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Element object = (Element) iter.next();
                Element idElement = (Element) object.selectSingleNode("id");

                // The document key is extracted from the object's id by the shared DAO helper,
                // using the CONT_DOCUMENT table's DOCUMENT_KEY property.
                documentKey = DAOHelper.getKeyPropertyValueFromId("CONT_DOCUMENT", "DOCUMENT_KEY", idElement.getText());


                if(LOG.isDebugEnabled()) {
                	LOG.debug("DOCUMENT_KEY: " + documentKey);
                }
                
                /* Fetching the document and its child documents */
                String sql = "SELECT object_id, document_key, daytime, status_code, doc_scope FROM cont_document WHERE document_key = ? OR parent_document_key = ? ORDER BY document_key";
                
                if(LOG.isDebugEnabled()) {
                	LOG.debug("Executing: " + sql + " with parameters: " + documentKey + ",  " + documentKey);
                }
                
                // Closes the statement and result set left from the previous object before reuse.
                // On the first pass they are null.
                ConnectionFactory.cleanUp(null, ps, rs);
                ps = con.prepareStatement(sql);
                ps.setString(1, documentKey);
                ps.setString(2, documentKey);
                rs = ps.executeQuery();
                //Generate an update statement. 
                String updateClause = this.genUpdateString(object);
              
                
                //Using a prepared statement only needs to be done once...
                String updateSql = "UPDATE cont_document SET " + updateClause + " WHERE object_id = ? AND document_key = ?";
                // The update statement is rebuilt for each object. When the object has no modified
                // column, `genUpdateString` returns null, `upd` stays null and the rows get no
                // UPDATE, but the date and transaction procedures below still run.
                ConnectionFactory.cleanUp(null, upd, null);
                upd = (updateClause == null) ? null : con.prepareStatement(updateSql);
                //UPDATE statement is executed for each fetched document row
                while (rs.next()) {
                    // The row's values are read before the UPDATE, so `docStatusCode` is the
                    // status as it was before this save.
                    object_id = rs.getString(1);
                    // `documentKey` now holds the row's own key, parent or child, so every
                    // procedure call below targets that row.
                    documentKey = rs.getString(2);
                    daytime = rs.getDate(3);
                    docStatusCode = rs.getString(4);
                    docScopeValue = rs.getString(5);

                    if(LOG.isDebugEnabled())
        			{ LOG.debug("About to execute: " + updateSql + " with parameters: " + object_id + ",  " + documentKey); }
        			
                    // Only the row identity is bound here; the column values are already written
                    // as literals inside the SET clause.
                    if (upd != null) {
                    upd.setString(1, object_id);
                    upd.setString(2, documentKey);
                    upd.executeUpdate();
                    }

                    if(LOG.isDebugEnabled())
        			{ LOG.debug("Executing: EcDp_Contract_Setup.UpdateAllDocumentDates(" + object_id + "," + documentKey + "," + daytime + ",ec_cont_document.document_date(" + documentKey + ")," + user + "," + getUpdateDateLevel(object) + ")"); }
      				
                    // Recomputes the row's dates. It passes the row's daytime, the document date
                    // read in the database at call time, the user, and the level from
                    // `getUpdateDateLevel` for the object's modified fields.
                    cstmtUpdate = con.prepareCall("{call EcDp_Contract_Setup.UpdateAllDocumentDates(?, ?, ?, ec_cont_document.document_date(?), ?, ?)}");	
        				cstmtUpdate.setString(1, object_id);
        				cstmtUpdate.setString(2, documentKey);
        	            cstmtUpdate.setDate(3, daytime);
        	            cstmtUpdate.setString(4, documentKey);
        	            cstmtUpdate.setString(5, user);
        	            cstmtUpdate.setInt(6, getUpdateDateLevel(object));
        	             	            
             		cstmtUpdate.execute();
             		// The call is prepared and closed once per row. If `execute` throws, the
             		// `finally` block closes it instead.
             		cstmtUpdate.close();
             		
                    if(LOG.isDebugEnabled())
        			{ LOG.debug("Executing: Ecdp_Transaction.triggerIULogic(" + documentKey + ")"); }
      				
        			cstmtUpdate = con.prepareCall("{call Ecdp_Transaction.triggerIULogic(?,?,?)}");	
        				cstmtUpdate.setString(1, documentKey);
        				cstmtUpdate.setString(2, user);
        				cstmtUpdate.setString(3, docStatusCode);
             		cstmtUpdate.execute();
             		cstmtUpdate.close();
             		
             		// Whether the customer changed is taken from the edited object, so the same
             		// answer applies to every fetched row. Only rows whose scope is CARGO_BASED
             		// get the consignee update.
             		Element elmCustomerId = (Element) object.selectSingleNode("property[@name=\"CUSTOMER_ID\"]");
             		// Reset for each row so that a value found for an earlier row does not carry
             		// over.
             		customerIdStatus = null;
             		if(elmCustomerId != null) 
                        customerIdStatus = elmCustomerId.attributeValue("status");

                    if("modify".equals(customerIdStatus) && "CARGO_BASED".equals(docScopeValue)) {
                    	cstmtUpdate = con.prepareCall("{call Ecdp_Transaction.updContTransactionConsignee(?,?)}");	
        				cstmtUpdate.setString(1, documentKey);
        				cstmtUpdate.setString(2, user);
             		cstmtUpdate.execute();
             		cstmtUpdate.close();
                    }
                
                }

       
            }
            
            // This is the first DOCUMENT_LEVEL_CODE property anywhere in the event, checked once
            // after all objects are processed.
            Element elemVal = (Element) document.selectSingleNode("/data/object/property[@name=\"DOCUMENT_LEVEL_CODE\"]");
            
            LOG.warn("Running validation");
            if( elemVal != null && "modify".equals(elemVal.attributeValue("status")) ) {
            	// now call the document validation
            	if( "VALID1".equals( elemVal.attributeValue("datavalue")) ) {
            		// Parameter 1 is the document key from the event and parameter 4 is "N";
            		// parameters 2 and 3 are registered as VARCHAR outputs. A null `localKey` is
            		// passed through as is.
            		csValidate = con.prepareCall("begin EcDp_Document.ValidateDocument(?,?,?,?); end;");
            		csValidate.registerOutParameter(2, java.sql.Types.VARCHAR);
                    csValidate.registerOutParameter(3, java.sql.Types.VARCHAR);
            		csValidate.setString(1,localKey);
            		csValidate.setString(4,"N");
            		
            		if(LOG.isDebugEnabled())
        			{ LOG.debug("Executing: EcDp_Document.ValidateDocument(" + localKey + ")"); }
            		
            		csValidate.execute();
            		
            		ConnectionFactory.cleanUp(csValidate, null);
                   
            	}
            }
            
            
            // Status 0 is reached only after every update and procedure call has succeeded.
            response.setStatusCode(0);
            return response;
        }
        catch (SQLException e) {
            LOG.warn("Failed update ");
            // Work already done on the connection is not rolled back here; the caller gets status
            // 2 and the text "ERR-00001: " followed by the message.
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
            return response;
        }
        catch (IOException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
            return response;
        }
        catch (DAOException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
            return response;
        }finally {
        	// Releases all statements on every path; `cleanUp` is handed nulls for anything never
        	// opened.
        	ConnectionFactory.cleanUp(null, upd, null);
            ConnectionFactory.cleanUp(null, ps, rs);
            ConnectionFactory.cleanUp(null, cstmtUpdate, null);
            ConnectionFactory.cleanUp(csValidate, null);
        }
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.ue = userEvent;
    }


    

    /**
     * Builds the SET clause from the object's direct children that have status "modify", as
     * "COL=value, ..., last_updated_by='user'". It returns null when no child qualifies. For
     * example, a modified NAME1 with datavalue O'K under user u gives "NAME1='O''K',
     * last_updated_by='u'".
     */
    public String genUpdateString(Element object) {

        String user = ECSessionContext.getUserId(ue.getUserPrincipal());
        String updateClause = null;

        String attrName = "";
        String attrValue = "";
        String attrDataType = "";
        String status = "";

        Iterator pIt = object.elements().iterator();
        while (pIt.hasNext()) {
            Element prop = (Element) pIt.next();
            status = prop.attributeValue("status");
            if ((status != null) && (status.equals("modify"))) {
                attrName = prop.attributeValue("name");
                attrValue = prop.attributeValue("datavalue");
                // The datatype is derived from the attribute name: names containing DATE or DAYTIME are dates
                attrDataType = ((attrName.indexOf("DATE") == -1) && (attrName.indexOf("DAYTIME") == -1)) ? "TODO:FIX_ME" : "DATE";
          		
         		if(attrName.equalsIgnoreCase("FOREX_SOURCE")) { // FOREX_SOURCE is never updated here
         			continue; 
         		}
          		
          		// Any name containing _POPUP is skipped.
          		if(attrName.indexOf("_POPUP") != -1) {
        			if(LOG.isDebugEnabled())
        			{ LOG.debug("Ignoring _POPUP: " + attrName + "=" + attrValue); }
        			continue; 
        		}

          		// Names that fail the pattern are dropped, so only identifier-shaped names are
          		// placed into the SQL text.
          		if(!isColumnName(attrName)) {
        			if(LOG.isDebugEnabled())
        			{ LOG.debug("Ignoring property that is not a column name: " + attrName); }
        			continue; 
        		}

                // Escape quotes so the value stays inside its SQL literal
                if(attrValue != null) {
                    attrValue = attrValue.replace("'", "''");
                }

                // Date values are wrapped in `to_date` with the ISO mask. A null datavalue becomes
                // the text 'null' inside the literal.
                if(attrDataType.equals("DATE")){
                    attrValue = "to_date('"+ attrValue+"','YYYY-MM-DD\"T\"HH24:MI:SS')";
                } else if(!attrDataType.equals("NUMBER")) {
                 	attrValue = "'" + attrValue + "'";
                }

                if (updateClause == null) {
                    updateClause = attrName + "=" + attrValue + ", ";
                } else {
                    updateClause += attrName + "=" + attrValue + ", ";
                }
            }
        }

        if ((updateClause != null) && (updateClause.length() > 0))
        {
            // Appending this consumes the trailing ", " left by the last column. A null user is
            // written as the literal 'null'.
            updateClause += "last_updated_by='" + (user == null ? null : user.replace("'", "''")) + "'";
        }

        return updateClause;
    }

    /**
     * Accepts a letter followed by letters, digits, '_', '$' or '#'; null is rejected. For
     * example, PAY_DATE passes, while 1X and "A B" fail.
     */
    private static boolean isColumnName(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_$#]*");
    }

    /**
     * Maps the object's modified date fields to a level passed to the date recompute procedure. A
     * later matching child overwrites an earlier one, so order decides: DOCUMENT_DATE then
     * PAY_DATE gives 1. Unknown names leave the level unchanged, so no match gives 0. A modified
     * child without a name throws `NullPointerException`.
     */
    public int getUpdateDateLevel(Element object) {

        int level = 0;
        String attrName = "";
        String status = "";

        Iterator pIt = object.elements().iterator();
        while (pIt.hasNext()) {
            Element prop = (Element) pIt.next();
            status = prop.attributeValue("status");
            attrName = prop.attributeValue("name");
            if ((status != null) && (status.equals("modify"))) {
                
        		if(LOG.isDebugEnabled())
				{ LOG.debug("Attribute: " + attrName + " has been modified"); }

                if(attrName.equalsIgnoreCase("DOCUMENT_DATE")) {
                	level = 5;
				} else if(attrName.equalsIgnoreCase("DOC_RECEIVED_BASE_DATE")) { 
					level = 4;
				} else if(attrName.equalsIgnoreCase("DOCUMENT_RECEIVED_DATE")) {
					level = 3;
				} else if(attrName.equalsIgnoreCase("PAYMENT_DUE_BASE_DATE")) {
					level = 2;
				} else if(attrName.equalsIgnoreCase("PAY_DATE")) {
					level = 1;
				} else if(attrName.equalsIgnoreCase("FOREX_DATE")) {
					// FOREX_DATE is the only field that maps to a negative level.
					level = -1;
				}

            }
        }

        if(LOG.isDebugEnabled())
		{ LOG.debug("returning Level: " + level); }
        return level;
    }

}
