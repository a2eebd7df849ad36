/*
 * Applies line-item-template edits carried in a user event: init stores the event and its XML
 * document, then execute walks each /data/object element of that document. For a row with status
 * create it calls a database procedure that generates a line item template from a transaction
 * template, and for a row with status remove it calls a procedure that deletes one. init must run
 * before execute, because execute reads the stored document and the user principal. Values read
 * from the current row sit in instance fields between steps, and the outcome is reported through
 * the status code and text of a UserEventResponse rather than by throwing.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveLITemplateBusinessAction 
    implements BusinessAction {
    private static final Logger LOG =
        Logger.getLogger(SaveLITemplateBusinessAction.class);
    protected UserEvent ue = null;
    protected Document eventDoc = null;
    /**
     * Values of the row being handled, overwritten for each create or remove row and left on the
     * instance after execute returns.
     */
    protected String contractId = null;
    protected String transTemplId = null;
    protected String lineItemId = null;
    protected String lineItemTemplateCode = null;
    protected String sortOrder = null;
    protected String stimValCatCode = null;
    protected String vatCode = null;
    protected String ecUser = null;
    protected String daytime = null;
    
    public SaveLITemplateBusinessAction() {
        super();
    }
    
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        List objects = eventDoc.selectNodes("/data/object");
        // An empty or absent object list is not an error: the else branch below returns status 0
        // without touching the database.
        boolean doIt = (objects != null && objects.size() > 0);
        Element elm = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        String sql = "";
        int createCounter = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("objects.size=" + objects.size());
            LOG.debug("doIt = " + doIt);
        }
        UserEventResponse response = new UserEventResponse();
        if (doIt) {
            try {
                // Status starts at 0 and is overwritten with 2 only by the catch blocks, so
                // success needs no further assignment.
                response.setStatusCode(0);
                Iterator iter = objects.iterator();
                while (iter.hasNext()) {
                    Element object = (Element)iter.next();
                    // Elements with no status attribute, or with a status other than create or
                    // remove, are skipped and stay in the document.
                    if (object.attributeValue("status") != null) {
                        if ("create".equalsIgnoreCase(object.attributeValue("status")))
                        {
                            createCounter++;
                            // Only one create row is allowed per event; when a second one appears,
                            // the first row's procedure call has already run, and no rows after it
                            // are processed.
                            if (createCounter > 1)
                            {
                                throw new Exception(
                                    "Can not save Line Item Templates. More than " +
                                    "one new row was inserted.");
                            }
                            // Every property looked up for a create row must be present; a missing
                            // one leaves elm null, and the resulting NullPointerException is
                            // caught by the generic handler and reported as status 2.
                            elm =
(Element)object.selectSingleNode("property[@name=\"CONTRACT_ID\"]");
                            contractId  = elm.attributeValue("datavalue");
                            elm =
(Element)object.selectSingleNode("property[@name=\"TRANSACTION_TEMPLATE_ID\"]");
                            transTemplId = elm.attributeValue("datavalue");
                            elm =
(Element)object.selectSingleNode("property[@name=\"STIM_VALUE_CATEGORY_CODE\"]");
                            stimValCatCode = elm.attributeValue("datavalue");
                            elm =
(Element)object.selectSingleNode("property[@name=\"CODE\"]");
                            lineItemTemplateCode =
elm.attributeValue("datavalue");
                            elm =
(Element)object.selectSingleNode("property[@name=\"SORT_ORDER\"]");
                            sortOrder = elm.attributeValue("datavalue");
                            elm =
(Element)object.selectSingleNode("property[@name=\"VAT_CODE\"]");
                            vatCode = elm.attributeValue("datavalue");
                            elm = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]");
                            daytime = elm.attributeValue("datavalue");
                            // The user id comes from the session principal rather than from the
                            // XML, so the client cannot choose the user that is passed to the
                            // procedure.
                            ecUser =
ECSessionContext.getUserId(ue.getUserPrincipal());

                            // The daytime value must be text in the form YYYY-MM-DD, a literal T,
                            // then HH24:MI:SS, because Oracle's to_date parses it with exactly
                            // that mask.
                            sql = "call EcDp_Line_Item.GenLItemplateFromTransTempl(?, ?, ?, ?, ?, ?, " +
                                "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)";

                            // Each row prepares a new statement, so the previous one is closed
                            // first; only the last one is left for cleanUp in the finally block.
                            if (cstmt != null) cstmt.close();
                            cstmt = conn.prepareCall("{" + sql + "}");
                            // The bind order must match the procedure's parameters: contract,
                            // template code, sort order, transaction template, category, VAT code,
                            // daytime and user.
                            cstmt.setString(1, contractId);
                            cstmt.setString(2, lineItemTemplateCode);
                            cstmt.setString(3, sortOrder);
                            cstmt.setString(4, transTemplId);
                            cstmt.setString(5, stimValCatCode);
                            cstmt.setString(6, vatCode);
                            cstmt.setString(7, daytime);
                            cstmt.setString(8, ecUser);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("execute sql: " + sql);
                            }
                            cstmt.execute();
                            // The row is detached from the event document once its call has
                            // succeeded, so a failure leaves the failing row and any later rows
                            // still in the document.
                            object.detach();
                        }
                        
                        // This check also runs after the create branch, but a single status value
                        // cannot match both words, so at most one branch acts on a row.
                        if ("remove".equalsIgnoreCase(
                            object.attributeValue("status"))) {
                            elm =
(Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
                            lineItemId = elm.attributeValue("datavalue");
                        
                            sql = "call Ecdp_Line_Item.DelLineItemTemplate(?)";
                            if (cstmt != null) cstmt.close();
                            cstmt = conn.prepareCall("{" + sql + "}");
                            cstmt.setString(1, lineItemId);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("execute sql: " + sql);
                            }
                            cstmt.execute();
                            object.detach();
                        }
                    }
                }
            }
            catch (SQLException e) {
                LOG.warn("Save operation failed: ", e);
                String msg = e.getMessage();
                // Line breaks are replaced with spaces so the database message is returned as a
                // single line of response text.
                msg = msg.replace('\n', ' ');
                msg = msg.replace('\r', ' ');
                response.setStatusCode(2);
                response.setText(msg);
            }
            catch (Exception e) {
                LOG.warn("Save operation failed: ", e);
                // Some exceptions, such as NullPointerException, can have a null message, so the
                // exception's toString is used instead.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                msg = msg.replace('\n', ' ');
                msg = msg.replace('\r', ' ');
                response.setStatusCode(2);
                response.setText(msg);
            }
            finally {
                ConnectionFactory.cleanUp(cstmt, rs);
            }
        } else {
            LOG.info(
            "do not perform save operation on this since it got no rows");
            response.setStatusCode(0);
        }
        return response;
    }
    
    /**
     * The document is serialized only when debug logging is on; an IOException from that
     * serialization aborts init before ue and eventDoc are assigned.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("UserEvent xml = " + XMLFormatHelper.
                    toXml(userEvent.getDocument()));
            }
            catch (IOException e) {
                throw new UnableToMakeBusinessAction(
                    "Error parsing document");
            }
        }
        ue = userEvent;
        eventDoc = userEvent.getDocument();
    }
}
