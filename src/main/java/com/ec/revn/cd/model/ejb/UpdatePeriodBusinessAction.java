/*
 * Closes or reopens financial periods for the objects marked as modified in a user event's XML
 * document. init must run first, because it stores the event, the user id and the ACTION and
 * PERIOD_TYPE parameters that execute reads. execute sorts the objects by DAYTIME, picks an
 * indicator and optional close-to date for each from ALL_IND, the action and the period type, and
 * calls EcDp_Fin_Period.updatePeriodAll or updatePeriod. The first SQL error stops the loop and
 * yields status 2 with the message; if every object is processed the status is 0.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.model.ejb.util.XMLSortHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdatePeriodBusinessAction implements BusinessAction {

    private Logger log = Logger.getLogger(UpdatePeriodBusinessAction.class);
    /**
     * Holds the event passed to init; it stays null until init runs.
     */
    protected UserEvent ue = null;
    private String user = null;
    private String action = null;
    /**
     * Only "BOOKING" and "REPORTING" select indicators; with ALL_IND not "true" and any other
     * value, ind, booking_area_code and to_close_date stay empty and updatePeriod receives a null
     * close-to date.
     */
    private String period_type = null;

    public UpdatePeriodBusinessAction() {
    }

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();
        // Compares the DAYTIME values as strings, so the order is only chronological when every
        // value uses the same fixed-width format.
        Comparator c = new XMLSortHelper.StringElementComparator("DAYTIME");

        // The document is serialized only when debug logging is on; a serialization failure is
        // printed and execution continues.
        if (log.isDebugEnabled()) {
            try {
                log.debug(XMLFormatHelper.toXml(document));
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Only objects whose status attribute is "modify" are processed; the returned list is
        // sorted in place.
        List objList = document.selectNodes("/data/object[@status = 'modify']");
        Collections.sort(objList, c);

        if ("REOPEN".equals(action)) { //Should close in ASC order, re-open in DESC order
            // For objects with DAYTIME values in order p1 < p2 < p3, CLOSE updates p1, p2, p3 and
            // REOPEN updates p3, p2, p1.
            Collections.reverse(objList);
        }

        // Reused across iterations; the inner finally releases each statement before the next one
        // is prepared.
        CallableStatement cstm = null;

        try {
            for (Iterator iter = objList.iterator(); iter.hasNext();) {
                try {
                    Element object = (Element) iter.next();

                    // Every object must carry ALL_IND, DAYTIME, COUNTRY_ID and COMPANY_ID
                    // properties; a missing one makes selectSingleNode return null and throws
                    // NullPointerException, which neither catch block handles.
                    String all_ind = ((Element) object.selectSingleNode("property[@name=\"ALL_IND\"]")).attributeValue("datavalue");
                    String daytime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
                    String country_id = ((Element) object.selectSingleNode("property[@name=\"COUNTRY_ID\"]")).attributeValue("datavalue");
                    String company_id = ((Element) object.selectSingleNode("property[@name=\"COMPANY_ID\"]")).attributeValue("datavalue");

                    // Empty defaults mean the all-indicator path and an unmatched period type
                    // still bind defined strings.
                    String booking_area_code = "";
                    String ind = "";
                    String to_close_date = "";

                    //Modify object based on ALL_IND, ACTION and PERIOD_TYPE
                    if ("true".equals(all_ind)) { //All indicators
                        // Any action other than "CLOSE", including null, takes the reopen branch.
                        if ("CLOSE".equals(action)) {
                            ind = ((Element) object.selectSingleNode("property[@name=\"CLOSE_ALL_IND\"]")).attributeValue("datavalue");
                        } else { //REOPEN
                            ind = ((Element) object.selectSingleNode("property[@name=\"REOPEN_ALL_IND\"]")).attributeValue("datavalue");

                            if ("N".equals(ind)) { // SKIP UPDATE
                                // The continue still runs the inner finally before the next object
                                // is handled.
                                continue;
                            }
                        }

                    } else if ("BOOKING".equals(period_type)) { //Booking indicator
                        booking_area_code = ((Element) object.selectSingleNode("property[@name=\"BOOKING_AREA_CODE\"]")).attributeValue("datavalue");

                        if ("CLOSE".equals(action)) {
                            ind = ((Element) object.selectSingleNode("property[@name=\"CLOSE_BOOK_IND\"]")).attributeValue("datavalue");
                            to_close_date = ((Element) object.selectSingleNode("property[@name=\"TO_CLOSE_BOOK_DATE\"]")).attributeValue("datavalue");
                        } else { //REOPEN
                            ind = ((Element) object.selectSingleNode("property[@name=\"REOPEN_BOOK_IND\"]")).attributeValue("datavalue");

                            if ("N".equals(ind)) { // SKIP UPDATE
                                continue;
                            }
                        }

                    } else if ("REPORTING".equals(period_type)) { //Reporting indicator
                        booking_area_code = ((Element) object.selectSingleNode("property[@name=\"BOOKING_AREA_CODE\"]")).attributeValue("datavalue");

                        if ("CLOSE".equals(action)) {
                            ind = ((Element) object.selectSingleNode("property[@name=\"CLOSE_REPORT_IND\"]")).attributeValue("datavalue");
                            to_close_date = ((Element) object.selectSingleNode("property[@name=\"TO_CLOSE_REPORT_DATE\"]")).attributeValue("datavalue");
                        } else { //REOPEN
                            ind = ((Element) object.selectSingleNode("property[@name=\"REOPEN_REPORT_IND\"]")).attributeValue("datavalue");

                            if ("N".equals(ind)) { // SKIP UPDATE
                                continue;
                            }
                        }
                    }

                    if ("true".equals(all_ind)) {
                        // The all-indicator procedure takes no booking area and no close-to date.
                        cstm = conn.prepareCall(
                                "{call EcDp_Fin_Period.updatePeriodAll(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?,?,?)}");
                        //Set daytime to null if not present
                        if (daytime != null && daytime.length() > 0) {
                            cstm.setString(1, daytime);
                        } else {
                            // An empty DAYTIME is bound as a null DATE rather than passing an
                            // empty string to to_date.
                            cstm.setNull(1, Types.DATE);
                        }
                        cstm.setString(2, country_id);
                        cstm.setString(3, company_id);
                        cstm.setString(4, user);
                        cstm.setString(5, action);
                        cstm.setString(6, period_type);
                        cstm.setString(7, ind);

                        // The logged call shows the values inlined for reading; the statement that
                        // runs uses the bound parameters.
                        log.debug("Executing  Procedure : \n\n call EcDp_Fin_Period.updatePeriodAll(to_date('" + daytime + "','YYYY-MM-DD\"T\"HH24:MI:SS'), '" + country_id
                                + "', '" + company_id + "', '" + user + "', '" + action + "', '" + period_type + "', '" + ind + "')\n\n");

                        cstm.execute();
                        log.debug("Update done...");
                    } else {
                        // Parameters 1 and 5 are converted with the YYYY-MM-DD"T"HH24:MI:SS mask,
                        // so both values must arrive in that format.
                        cstm = conn.prepareCall(
                                "{call EcDp_Fin_Period.updatePeriod(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?)}");
                        //Set daytime to null if not present
                        if (daytime != null && daytime.length() > 0) {
                            cstm.setString(1, daytime);
                        } else {
                            cstm.setNull(1, Types.DATE);
                        }
                        cstm.setString(2, country_id);
                        cstm.setString(3, company_id);
                        cstm.setString(4, booking_area_code);
                        //Set to_close_date to null if not present
                        if (to_close_date != null && to_close_date.length() > 0) {
                            cstm.setString(5, to_close_date);
                        } else {
                            // to_close_date is only filled on CLOSE, so every reopen call binds a
                            // null close-to date here.
                            cstm.setNull(5, Types.DATE);
                        }
                        cstm.setString(6, user);
                        cstm.setString(7, action);
                        cstm.setString(8, period_type);
                        cstm.setString(9, ind);

                        log.debug("Executing  Procedure : \n\n call EcDp_Fin_Period.updatePeriod(to_date('" + daytime + "','YYYY-MM-DD\"T\"HH24:MI:SS'), '" + country_id
                                + "', '" + company_id + "', '" + booking_area_code + "', to_date('" + to_close_date + "','YYYY-MM-DD\"T\"HH24:MI:SS'), '" + user
                                + "', '" + action + "', '" + period_type + "', '" + ind + "')\n\n");

                        cstm.execute();
                        log.debug("Update done...");
                    }

                } finally {
                    if (cstm != null) {
                        // Runs even when execute throws, so a failing statement is released before
                        // the exception reaches the outer catch.
                        ConnectionFactory.cleanUp(cstm, null);
                    }
                }
            }
            // Reached only after every sorted object has been processed or skipped.
            response.setStatusCode(0);
        } catch (SQLException e) {
            log.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (GenericException e) {
            log.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Releases the last statement again on every exit path, including failures before any
            // iteration.
            ConnectionFactory.cleanUp(cstm, null);
        }
        return response;
    }

    @Override
    public void init(UserEvent userEvent)
            throws com.ec.eccore.controller.ejb.UnableToMakeBusinessAction {

        ue = userEvent;
        // Resolved once per event and bound as the user argument of every procedure call.
        user = ECSessionContext.getUserId(ue.getUserPrincipal());
        // If ACTION is absent the value is null: the list is not reversed, yet each object is
        // handled as a reopen.
        action = ue.getParameter("RetrieveArgs.ACTION");
        period_type = ue.getParameter("RetrieveArgs.PERIOD_TYPE");
    }
}
