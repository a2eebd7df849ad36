/*
 * Passes one modified master/detail transaction row to the
 * EcDp_Transaction.UpdTransactionMasterDetail procedure. execute takes the object marked 'modify'
 * and splits its id text into document, object and transaction ids. It then calls the procedure
 * with them and the session user. init stores the event and, when debug logging is on, logs the
 * document as XML.
 */
package com.ec.revn.sp.model.ejb;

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
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateTransQtyMasterDetailBusinessAction implements BusinessAction {
    private UserEvent ue = null;
    private Logger log = Logger.getLogger(UpdateTransQtyMasterDetailBusinessAction.class);
    
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();

        Document document = ue.getDocument();  
        
        Element object = (Element) document.selectSingleNode("/data/object[@status = 'modify']");
        Element idElem = (Element) object.selectSingleNode("id");
        
        // id has the form docId$objectId$transId$...
        String id = idElem.getText();
        if (log.isDebugEnabled()) log.debug("id is: "+id);
        // Worked example: for "D1$O2$T3$X" the first '$' is at 2, so docId is "D1". objectId runs
        // from 3 to the '$' at 5, giving "O2". transId starts at 2+2+2=6 and ends at the last '$'
        // at 8, giving "T3". Anything between the second and the last '$' lands in transId.
        int docIdEnd = id.indexOf('$');
        String docId = id.substring(0,docIdEnd);
        String objectId = id.substring(docId.length()+1,id.indexOf('$',docId.length()+1));
        String transId = id.substring(objectId.length()+docId.length()+2,id.lastIndexOf('$'));                                                                    
    
        if (log.isDebugEnabled()) {
        	log.debug("objectId: "+objectId);
			log.debug("transId: " + transId);        	        	
        }
        
        CallableStatement cs=null;
        try { 
			if (log.isDebugEnabled()) log.debug("docId: "+docId);
            // UPDATE THE DATABASE
            log.debug("About to update master/detail...");

            // The parameters are the object id, document id, transaction id, then the user id from
            // the session principal.
            cs = conn.prepareCall("{call EcDp_Transaction.UpdTransactionMasterDetail(?,?,?,?)}");										                
            cs.setString(1,objectId);
            cs.setString(2,docId);
            cs.setString(3,transId);
            cs.setString(4,ECSessionContext.getUserId(ue.getUserPrincipal()));
            
            cs.execute();
			
			log.debug("Update done...");	            
            response.setStatusCode(0);
            
        } catch (SQLException e) {
    
            log.warn("Failed update ");

            response.setStatusCode(2);
            response.setText("ERR-00001: "+e.getMessage());
            e.printStackTrace();

        } catch (GenericException e) {

            log.warn("Failed update ");

            response.setStatusCode(2);
            response.setText("ERR-00001: "+e.getMessage());
            
            e.printStackTrace();
         
        } finally {
            ConnectionFactory.cleanUp(cs, null);            
        }

        return response;
    }

    
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // With debug logging on, the whole document is formatted and logged, and a formatting
        // IOException aborts creation of the action with UnableToMakeBusinessAction.
        ue = userEvent;
        if (log.isDebugEnabled())
            try
            {
                log.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
            }
            catch (IOException e)
            {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
    }

}
