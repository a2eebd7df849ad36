/*
 * For every object marked remove in the event document, looks up its FIN_COMPANY_CODE attribute as
 * of the object's FROMDATE and suspends the SALES, FIGL and UOP number sequences for that code in
 * the name of the event's user. One CallableStatement variable is reused: it is released before
 * each new prepare and again in finally. Processing stops at the first date or SQL error and
 * returns status 2 with an ERR-00001 text; sequences already suspended for earlier objects are not
 * undone here. An event with no removed objects returns status 0 without any database call.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Suspends the SALES, FIGL and UOP sequences of each removed company.
 */
public class DeleteCompanyBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(DeleteCompanyBusinessAction.class);
    /**
     * Set by init; execute reads its document and user principal, so init must run first.
     */
    protected UserEvent ue;

    /**
     * Implementation of method defined in com.ec.eccore.controller.event.BusinessAction
     * 
     * @param conn
     * @return UserEventResponse.
     * @throws BusinessActionExecuteException
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        Document document;
        UserEventResponse response = new UserEventResponse();
        CallableStatement cstmt1 = null;
        try {
            document = ue.getDocument();
            List listRemove = document.selectNodes("/data/object[@status = 'remove']");
            for (Iterator it = listRemove.iterator(); it.hasNext();) {
                Element object = (Element) it.next();

                // OBJECT_ID and FROMDATE must exist on each removed object; a missing one ends in
                // a NullPointerException, which no handler here catches.
                String objectId = (((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]"))
                        .attributeValue("datavalue"));
                String daytimeString = (((Element) object.selectSingleNode("property[@name=\"FROMDATE\"]")))
                        .attributeValue("datavalue");
                java.sql.Date daytime = DateHelper.toDate(daytimeString);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Object_id: " + objectId);
                    LOG.debug("Daytime: " + daytime.toString());
                }

                // Releases the statement left from the previous object before a new one is
                // prepared, so each iteration holds at most one open statement.
                ConnectionFactory.cleanUp(null, cstmt1, null);
                // Reads the company's FIN_COMPANY_CODE attribute valid at FROMDATE. The sequences
                // are keyed by that code, not by the object id.
                cstmt1 = conn.prepareCall("{? =call EcDp_Objects.GetObjAttrText(?,?,?)}");
                cstmt1.registerOutParameter(1, java.sql.Types.VARCHAR);
                cstmt1.setString(2, objectId);
                cstmt1.setDate(3, daytime);
                cstmt1.setString(4, "FIN_COMPANY_CODE");
                cstmt1.execute();
                String finCompanyCode = cstmt1.getString(1);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Fin_company_code: " + finCompanyCode);
                }
                cstmt1.clearParameters();

                String sequences[] = {
                        "SALES",
                        "FIGL",
                        "UOP"
                };

                ConnectionFactory.cleanUp(null, cstmt1, null);
                cstmt1 = conn.prepareCall("{call EcDp_Seq.SuspendSeq(?,?,?)}");
                // Company code and user are bound once and only the sequence name changes, so each
                // removed company causes three SuspendSeq calls in the fixed order SALES, FIGL,
                // UOP.
                cstmt1.setString(2, finCompanyCode);
                cstmt1.setString(3, ECSessionContext.getUserId(ue.getUserPrincipal()));
                for (int i = 0; i < sequences.length; i++) {
                    cstmt1.setString(1, sequences[i]);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Suspending sequence: " + sequences[i]);
                    }
                    cstmt1.execute();
                }
            }
            response.setStatusCode(0);
        } catch (ParseException e) {
            // A bad FROMDATE returns an error status and skips the remaining objects.
            e.printStackTrace();
            LOG.warn("ParseException....");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            return response;
        } catch (SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            return response;
        } finally {
            // Runs on every path, including the early returns, so the last prepared statement is
            // always handed to cleanUp.
            ConnectionFactory.cleanUp(null, cstmt1, null);
        }

        return response;
    }

    /**
     * Implementation of method defined in com.ec.eccore.controller.event.BusinessAction
     * 
     * Binds the event with this BusinessAction.
     * 
     * @param userEvent UserEvent to to be executed by this BusinessAction.
     * @throws UnableToMakeBusinessAction exception.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        LOG.debug("Initialize InsertInterGroupConversion business event.");
        ue = userEvent;

        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }
}
