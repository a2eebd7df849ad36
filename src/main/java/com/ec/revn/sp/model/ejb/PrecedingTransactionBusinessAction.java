/*
 * Handles each object of a batch passed in through BatchProcessBusinessActionBase and relinks a
 * transaction to its preceding transaction when that link was edited. When TRANSACTION_KEY has a
 * value and PRECEDING_TRANS_KEY or, failing that, PRECEDING_TRANS_KEY_POPUP is in the Modified
 * state, the new key is written into CONT_TRANSACTION. After that,
 * EcDp_Transaction.UpdFromPrecedingTrans is called with the preceding key, the transaction key and
 * the session user. Objects with no modified key return true without touching the database, and
 * any SQL failure propagates as an exception to the base class.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.entity.ecClass.ValueState;
import com.ec.revn.frmw.model.ejb.util.BatchProcessBusinessActionBase;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class PrecedingTransactionBusinessAction extends BatchProcessBusinessActionBase {

    private static final Logger LOG = Logger.getLogger(PrecedingTransactionBusinessAction.class);

    /**
     * A plain UPDATE, run through prepareCall below; parameter 1 is the new preceding key and
     * parameter 2 selects the transaction.
     */
    private final String updatePrecedingTransKey = "UPDATE CONT_TRANSACTION SET PRECEDING_TRANS_KEY = ? WHERE TRANSACTION_KEY = ?";     

    protected boolean executeForObject(RawClassData obj, Connection conn, 
            UserEventResponse response, BusinessActionErrorMessageCollector errorCollector) throws Exception {
        CallableStatement cstmtUpdate = null;
        // The user id is read for every object, even when no update follows.
        String user = ECSessionContext.getUserId(getUserEvent().getUserPrincipal());
        boolean succeeded = false;
        try {
            AttributeValue transactionKeyProp = obj.getAttributeValue("TRANSACTION_KEY");
            AttributeValue precedingTransKeyProp = obj.getAttributeValue("PRECEDING_TRANS_KEY");
            AttributeValue precedingTransKeyPopupProp = obj.getAttributeValue("PRECEDING_TRANS_KEY_POPUP");
            String precedingTransKey = null;
            boolean precedingTransIdModified = false;
            // PRECEDING_TRANS_KEY must be present for either branch to apply, even when only the
            // popup attribute was edited.
            if (transactionKeyProp != null && precedingTransKeyProp != null && transactionKeyProp.getValue() != null) {
                // PRECEDING_TRANS_KEY wins when both were modified; the popup value is only used
                // otherwise, e.g. an unchanged key with the popup Modified to X writes X.
                if (ValueState.Modified == precedingTransKeyProp.getState()) {
                    precedingTransIdModified = true;
                    precedingTransKey = precedingTransKeyProp.getValueAsString();
                } else if (precedingTransKeyPopupProp != null && ValueState.Modified == precedingTransKeyPopupProp.getState()) {
                    precedingTransIdModified = true;
                    precedingTransKey = precedingTransKeyPopupProp.getValueAsString();
                }
            }
            if (precedingTransIdModified) {
                // update transaction with key
                cstmtUpdate = conn.prepareCall(updatePrecedingTransKey);
                cstmtUpdate.setString(1, precedingTransKey);
                cstmtUpdate.setString(2, transactionKeyProp.getValueAsString());
                if (LOG.isDebugEnabled()) LOG.debug("Executing: " + updatePrecedingTransKey);
                cstmtUpdate.execute();
                // Closed before the variable is reused, so the UPDATE statement is not left open;
                // the finally block closes whichever statement is still assigned.
                ConnectionFactory.cleanUp(null, cstmtUpdate, null);
                // update transaction
                cstmtUpdate = conn.prepareCall("{call EcDp_Transaction.UpdFromPrecedingTrans(?, ?, ?)}");
                cstmtUpdate.setString(1, precedingTransKey);
                cstmtUpdate.setString(2, transactionKeyProp.getValueAsString());
                cstmtUpdate.setString(3, user);
                if (LOG.isDebugEnabled()) LOG.debug("Executing: EcDp_Transaction.UpdFromPrecedingTrans(" + 
                        precedingTransKey + ", " + transactionKeyProp.getValue() + "," + user + ")");
                cstmtUpdate.execute();
                ConnectionFactory.cleanUp(null, cstmtUpdate, null);
            }
            // Reached for unchanged objects too, so this method only returns true; failures leave
            // it by exception instead.
            succeeded = true;
        } finally {
            ConnectionFactory.cleanUp(null, cstmtUpdate, null);
        }
        return succeeded;
    }
}
