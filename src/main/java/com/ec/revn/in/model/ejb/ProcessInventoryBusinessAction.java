/*
 * Runs the inventory step for each object marked as modified in the event's XML document. It reads
 * the object's key and average rate, then calls EcDp_Inventory.WriteAvgRate and
 * EcDp_Inventory.ProcessInventory in that order on the caller's connection. init must run before
 * execute, because execute reads the stored UserEvent for both the document and the user id passed
 * to every call. The first SQL, parse or DAO failure stops the loop at that object and returns
 * status 2 with an ERR-00001 message. Otherwise the status is 0.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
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
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ProcessInventoryBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(ProcessInventoryBusinessAction.class);
    
    /**
     * Set by init; execute dereferences it without a check, so init has to be called first.
     */
    protected UserEvent ue = null;

    /**
     * Evaluated once when the action is constructed, so a later change of log level does not
     * affect this instance's debug output.
     */
    private boolean isdebug = LOG.isDebugEnabled();

    /**
     * For each modified object:
     * Step0: Write the average rate for the object and day (EcDp_Inventory.WriteAvgRate)
     * Step1: Process the inventory (EcDp_Inventory.ProcessInventory)
     * 
     * @param conn
     * @return the UserEventResponse
     * @throws BusinessActionExecuteException
     */
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();

        CallableStatement cstmt = null;

        // Resolved once, before the loop, and passed as the user argument to both procedures for
        // every object.
        String user = ECSessionContext.getUserId(ue.getUserPrincipal());

        try {
            /*
             * - Get selected objectid, daytime and rate from document.
             */
            Document document = ue.getDocument(); //get the whole Xml-document from the UserEvent.
            String object_id = "";
            String daytime = "";
            String stringRate = "";
            // Declared outside the loop, so id keeps the previous object's value if a later object
            // has no 'id' child.
            String id = "";

            // Only nullRate is reset per object. An object with no UL_AVG_RATE property therefore
            // sends the previous object's rate, or 0 for the first object.
            float rate = 0;
            boolean nullRate = false;

            Map<String, String> objectKeys = null;

            // Get data from XmlFile;
            List list = document.selectNodes("/data/object[@status = 'modify']");
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Element object = (Element) iter.next();
                nullRate = false;

                for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
                    Element prop = (Element) pIt.next();

                    //Extract OBJECT_ID AND DAYTIME from element 'id' in xml.
                    if ("id".equals(prop.getName())) {
                        id = prop.getText();
                    }

                    //Extract AVG RATE from xml file
                    if ("UL_AVG_RATE".equals(prop.attributeValue("name"))) {
                        stringRate = prop.attributeValue("datavalue");
                        // The empty-string test runs first and is false for null, so both an empty
                        // and a missing datavalue fall to the null branch.
                        if (!"".equals(stringRate) && stringRate != null) {
                            rate = Float.parseFloat(stringRate);
                        } else {
                            nullRate = true;
                        }
                    }
                }

                /*
                 * 0. Call write avg_rate - send OBJECT_ID, DAYTIME, AVG_RATE, USER_ID - save AVG_RATE to table.
                 */

                //Convert obj and Daytime element.
                objectKeys = DAOHelper.convertIDToMap("INV_AVG_RATE_CALC", id);

                //Get object_id and daytime from the key map
                object_id = objectKeys.get("OBJECT_ID");
                daytime = objectKeys.get("DAYTIME");

                if (isdebug) {
                    LOG.debug("DAYTIME: " + daytime);
                    LOG.debug("OBJECT_ID: " + object_id);
                }

                String myCall = "{call EcDp_Inventory.WriteAvgRate(?, ?, ?, ?)}";

                cstmt = conn.prepareCall(myCall);
                cstmt.setString(1, object_id);
                // A daytime string the helper cannot parse surfaces as the ParseException handled
                // below.
                cstmt.setDate(2, DateHelper.toDate(daytime) );

                // A missing rate is sent as SQL NULL of type FLOAT rather than as 0.
                if(nullRate) {
                    cstmt.setNull(3, Types.FLOAT);
                } else {
                    cstmt.setFloat(3, rate);
                }
                
                cstmt.setString(4, user);
                cstmt.execute();

                // Closed and nulled before the next prepareCall, so the finally block only sees a
                // statement still open after a failure.
                cstmt.close();
                cstmt = null;
                
                /*
                 * 1. Process inventory - send OBJECT_ID, DAYTIME, USER_ID
                 */
                myCall = "{call EcDp_Inventory.ProcessInventory(?, ?, ?)}";

                cstmt = conn.prepareCall(myCall);
                cstmt.setString(1, object_id);
                cstmt.setDate(2, DateHelper.toDate(daytime) );
                cstmt.setString(3, user);

                cstmt.execute();

                cstmt.close();
                cstmt = null;

                if (isdebug)
                    LOG.debug("Processing done...");
            }

            // Reached only when every modified object has gone through both calls.
            response.setStatusCode(0);
        } catch (SQLException e) {
            // Processing stops at the failing object; calls already made for earlier objects are
            // not rolled back here.
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText(e.getMessage());
            // The second setText replaces the first, so the response text is the message with the
            // ERR-00001 prefix.
            response.setText("ERR-00001: " + e.getMessage());

            return response;
        } catch (ParseException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());

            return response;
        } catch (DAOException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText(e.getMessage());
            response.setText("ERR-00001: " + e.getMessage());

            return response;
        } finally {
            // The connection argument is null because the caller supplied the connection; only a
            // statement left open by a failure is passed for cleanup.
            ConnectionFactory.cleanUp(null, cstmt, null);
        }

        return response;
    }

    /**
     * @param userEvent
     * @throws UnableToMakeBusinessAction
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // The document is serialised only when debug logging is on, so an IOException can fail
        // init only in that mode.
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
