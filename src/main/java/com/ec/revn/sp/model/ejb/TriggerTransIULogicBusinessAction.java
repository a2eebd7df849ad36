/*
 * Runs follow-up database logic for the modified transaction documents in a user event. For each
 * object with status modify it calls Ecdp_Transaction.triggerIULogic when the DOC_STATUS_CODE
 * property itself is marked modify. It calls Ecdp_Transaction.updContTransactionConsignee when
 * CUSTOMER_ID is marked modify and the document or one of its child documents has scope
 * CARGO_BASED. init must store the event first, and execute passes the user id from the event's
 * principal to both procedures. The response carries status 0, or 2 with an ERR-00001 text when
 * any SQL call fails.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TriggerTransIULogicBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(TriggerTransIULogicBusinessAction.class);

    /**
     * Set by init and read by execute; null until init runs.
     */
    protected UserEvent ue = null;

    @Override
    public Object execute(Connection con) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();

        String user = ECSessionContext.getUserId(ue.getUserPrincipal());
        String docStatusStatus = null;
        String documentKey = null;
        String customerIdStatus = null;
        String docScopeValue = null;

        PreparedStatement cstmtUpdate = null;
        PreparedStatement cstmtUpdateConsignee = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Document document = ue.getDocument();
            List list = document.selectNodes("/data/object[@status = 'modify']");
            Iterator iter = list.iterator();
            while (iter.hasNext()) {

                Element object = (Element) iter.next();
                // Reset for each object so values from an earlier object never carry over when a
                // property is missing.
                documentKey = null;
                docStatusStatus = null;
                customerIdStatus = null;
                Element elmDocKey = (Element) object
                        .selectSingleNode("property[@name=\"DOCUMENT_KEY\"]");
                Element elmDocStatus = (Element) object
                        .selectSingleNode("property[@name=\"DOC_STATUS_CODE\"]");
                Element elmCustomerId = (Element) object
                        .selectSingleNode("property[@name=\"CUSTOMER_ID\"]");

                if (elmDocKey != null) {
                    documentKey = elmDocKey.attributeValue("datavalue");
                }

                if (elmDocStatus != null) {
                    // Reads the property's status attribute, not its value, so the procedure runs
                    // only when that field itself is flagged as changed.
                    docStatusStatus = elmDocStatus.attributeValue("status");
                }

                if (elmCustomerId != null) {
                    customerIdStatus = elmCustomerId.attributeValue("status");
                }

                //Trigger Transaction IU Logic
                if ("modify".equals(docStatusStatus)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Executing: Ecdp_Transaction.triggerIULogic("
                                + documentKey + ")");
                    }
                    // Closes the statement from an earlier object before the variable is replaced,
                    // since only the last one reaches the finally block.
                    ConnectionFactory.cleanUp(cstmtUpdate, null);
                    cstmtUpdate = con.prepareCall("{call Ecdp_Transaction.triggerIULogic(?,?,?)}");
                    cstmtUpdate.setString(1, documentKey);
                    cstmtUpdate.setString(2, user);
                    cstmtUpdate.setString(3, "X");
                    cstmtUpdate.execute();
                }               

                //Update consignee where CUSTOMER_ID changed for cargo based document scope.
                String sql = "SELECT doc_scope "
                        + "  FROM cont_document "
                        + " WHERE document_key = ?"
                        + " OR parent_document_key = ?"
                        + " ORDER BY document_key";
                        
                        if (LOG.isDebugEnabled()) {
                                LOG.debug("Executing: " + sql);
                            }
                        // The query runs for every object and matches the document itself or any
                        // child whose parent_document_key equals it; with a null key no row
                        // matches.
                        ConnectionFactory.cleanUp(ps, null);
                        ps = con.prepareStatement(sql);
                        ps.setString(1, documentKey);
                        ps.setString(2, documentKey);
                        rs = ps.executeQuery();
                        
                while (rs.next()){
                    docScopeValue = rs.getString(1); 

                    // The call is made once per matching row, always with the outer documentKey: a
                    // document and two child documents that are all CARGO_BASED give three calls
                    // for the same key.
                    if ("modify".equals(customerIdStatus) && "CARGO_BASED".equals(docScopeValue)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Executing: Ecdp_Transaction.updContTransactionConsignee("
                                    + documentKey + ")");
                        }
                        ConnectionFactory.cleanUp(cstmtUpdateConsignee, null);
                        cstmtUpdateConsignee = con
                                .prepareCall("{call Ecdp_Transaction.updContTransactionConsignee(?,?)}");
                        cstmtUpdateConsignee.setString(1, documentKey);
                        cstmtUpdateConsignee.setString(2, user);
                        cstmtUpdateConsignee.execute();
                    }    
                }                      
            }
            response.setStatusCode(0);
            
        } catch (SQLException e) {
            // The first SQL failure ends the loop, and calls already made for earlier objects are
            // not rolled back here.
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();

        } finally {
            ConnectionFactory.cleanUp(cstmtUpdate, null);
            ConnectionFactory.cleanUp(cstmtUpdateConsignee, null);
            ConnectionFactory.cleanUp(ps, null);
        }

        return response;
    }

    /**
     * Unlike in TransactionTemplDeleteBusinessAction, an IOException while debug-logging the XML
     * is only printed, and init still succeeds.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;

        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug(XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
