/*
 * Validates and saves edits to the start and end dates of transaction templates. execute walks
 * every object marked 'modify' in the event document and collects its contract document id, object
 * id, dates and daytime. It then uses getStreamItem to find the stream item that applies to the
 * template at that daytime. Next it reads the stream item's and the contract's dates and rejects a
 * changed date that falls outside them. Finally it issues an UPDATE for each date whose property
 * is marked 'modify'. init must run first, since it stores the event and the user id that the
 * updates write to last_updated_by.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class is for updating the transaction template start- and endDate
 * columns, checked against the stream item and contract dates.
 */
public class UpdateObjRelStartDateBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(UpdateObjRelStartDateBusinessAction.class);
    /**
     * Set by init; execute reads the event document from it.
     */
    protected UserEvent ue = null;
    /**
     * User id resolved once in init from the event's principal and written as last_updated_by on
     * every update.
     */
    String user = null;

    public UpdateObjRelStartDateBusinessAction() {
        super();
    }

    @Override
    public Object execute(Connection con) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        // Declared outside the loop so the finally block can close whatever is still open when an
        // exception leaves the loop.
        PreparedStatement ps = null;
        CallableStatement cstmtUpdate = null;
        ResultSet rs = null;

        if (LOG.isDebugEnabled())
            LOG.debug("Inside UpdateObjRelStartDateBusinessAction");
        try {

            Document document = ue.getDocument();
            // Only objects whose own status attribute is 'modify' are processed; any other object
            // in the document is ignored.
            List list = document.selectNodes("/data/object[@status = 'modify']");

            String contract_doc_id = "";
            String object_id ="";
            String start_date = "";
            String end_date = "";
            String start_date_status = "";
            String end_date_status = ""; 
            String daytime = "";
            String sql_obj_start="", sql_obj_end="", sql_get_obj_dates ="";
            // The contract dates are overwritten for each object, while the relation dates are
            // only assigned when a non-empty date is parsed.
            Date contr_obj_start = null;
            Date contr_obj_end = null;
            Date rel_start_date = null;
            Date rel_end_date = null;

            Iterator iter = list.iterator();
            while (iter.hasNext()) {

                Element object = (Element) iter.next();
                // Closes the end-date statement left by the previous object before this object
                // reuses the variable.
                ConnectionFactory.cleanUp(null, cstmtUpdate, null);
                // Reset per object so a property missing here does not inherit the previous
                // object's value; an absent date property leaves its status empty, which the
                // 'modify' checks below treat as unchanged.
                contract_doc_id = "";
                object_id = "";
                start_date = "";
                end_date = "";
                start_date_status = "";
                end_date_status = "";
                daytime = "";
                Iterator pIt = object.elements().iterator();

                while (pIt.hasNext()) {
                    Element prop = (Element) pIt.next();

                    // Properties are matched on their name attribute; other names are skipped, and
                    // if a name repeats, the last occurrence wins.
                    if ("CONTRACT_DOC_ID".equals(prop.attributeValue("name"))) {
                        contract_doc_id = prop.attributeValue("datavalue");
                    }
                    else if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
                        object_id = prop.attributeValue("datavalue");
                    }
                    else if ("OBJECT_START_DATE".equals(prop.attributeValue("name"))) {
                        start_date = prop.attributeValue("datavalue");
                        start_date_status = prop.attributeValue("status");
                    }
                    else if ("OBJECT_END_DATE".equals(prop.attributeValue("name"))) {
                        end_date = prop.attributeValue("datavalue");
                        end_date_status = prop.attributeValue("status");
                    }
                    else if ("DAYTIME".equals(prop.attributeValue("name"))) {
                        daytime = prop.attributeValue("datavalue");
                    }
                }

                // A null result means no stream item applies to the template at that daytime; the
                // stream item dates then stay null and their bound checks are skipped.
                String si_object_id = getStreamItem(con, object_id, daytime);
                Date si_obj_start = null;
                Date si_obj_end = null;
                if (LOG.isDebugEnabled())
                    LOG.debug("Stream item object id: " + si_object_id);
                if (si_object_id != null) { // tt may not have any si specified
                    sql_get_obj_dates = "select ecdp_objects.getObjStartDate(?), ecdp_objects.getObjEndDate(?) from dual";
                    ps = con.prepareStatement(sql_get_obj_dates);
                    ps.setString(1,si_object_id);
                    ps.setString(2,si_object_id);
                    rs = ps.executeQuery();
                    // The query selects from dual, so it yields one row whose two columns are the
                    // stream item's start and end dates, either of which may be null.
                    rs.next();
                    if (LOG.isDebugEnabled())
                        LOG.debug("Stream item start date: " + rs.getDate(1));
                    if (LOG.isDebugEnabled())
                        LOG.debug("Stream item end date: " + rs.getDate(2));
                    si_obj_start = rs.getDate(1);
                    si_obj_end = rs.getDate(2);
                    ConnectionFactory.cleanUp(null, ps, rs);
                }
                if (LOG.isDebugEnabled())
                    LOG.debug("Contract doc id: " + contract_doc_id);
                // The contract is reached through the contract document id, and its start and end
                // dates are read together in one row.
                sql_get_obj_dates = "select ec_contract.start_date(ec_contract_doc.contract_id(?)),ec_contract.end_date(ec_contract_doc.contract_id(?)) from dual";
                ps = con.prepareStatement(sql_get_obj_dates);
                ps.setString(1,contract_doc_id);
                ps.setString(2,contract_doc_id);
                rs = ps.executeQuery();
                rs.next();
                if (LOG.isDebugEnabled())
                    LOG.debug("Contract start date: " + rs.getDate(1));
                if (LOG.isDebugEnabled())
                    LOG.debug("Contract end date: " + rs.getDate(2));
                contr_obj_start = rs.getDate(1);
                contr_obj_end = rs.getDate(2);
                ps.close();

                // Both statements bind the new date as text in the same 'YYYY-MM-DD"T"HH24:MI:SS'
                // form the document carries, then the user, then the template object id.
                sql_obj_start= "UPDATE ov_transaction_template SET object_start_date = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') , last_updated_by = ? WHERE object_id = ?";
                sql_obj_end= "UPDATE ov_transaction_template SET object_end_date = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') , last_updated_by = ? WHERE object_id = ?";

                
                if (LOG.isDebugEnabled()) {
                    LOG.debug("start_date: " + start_date);
                    LOG.debug("end_date: " + end_date);
                    LOG.debug("start_date_status: " + start_date_status);
                    LOG.debug("end_date_status: " + end_date_status);
                    LOG.debug("sql_obj_start: " + sql_obj_start);
                    LOG.debug("sql_obj_end: " + sql_obj_end);
                }

                // The start date is only checked and written when its property status is 'modify';
                // an unchanged start date is never compared with the bounds.
                if (start_date_status.equals("modify")) {
                    // A non-empty value must not precede the stream item start, when there is one,
                    // or the contract start; for example, a template start one day before the
                    // contract start throws GenericException, which becomes a status 2 response
                    // carrying that message.
                    if (start_date != null && start_date.length() != 0) {

                        rel_start_date = DateHelper.toDate(start_date);
                        if (LOG.isDebugEnabled())
                            LOG.debug("Relation start date: " + rel_start_date.toString());

                        
                        if (si_obj_start != null) {// tt may not have any si specified
                            if (rel_start_date.before(si_obj_start) ) {
                                throw new GenericException("Start date for transaction template cannot be before start date for stream item.");
                            }
                        }
                        if (rel_start_date.before(contr_obj_start) ) {
                            throw new GenericException("The transaction template start date cannot be before contract start date.");
                        }
                        if (LOG.isDebugEnabled())
                            LOG.debug("Executing: " + sql_obj_start + "with parameters: " + object_id + "," + start_date + "," + user);
                        cstmtUpdate = con.prepareCall(sql_obj_start);
                        cstmtUpdate.setString(1, start_date);
                        cstmtUpdate.setString(2, user);
                        cstmtUpdate.setString(3, object_id);
                        cstmtUpdate.execute();

                    } else {
                        // An empty value skips every bound check and is still passed to the same
                        // UPDATE, so clearing the date is not validated.
                        if (LOG.isDebugEnabled())
                            LOG.debug("Executing: " + sql_obj_start + "with parameters: " + object_id + "," + start_date + "," + user);
                        cstmtUpdate = con.prepareCall(sql_obj_start);
                        cstmtUpdate.setString(1, start_date);
                        cstmtUpdate.setString(2, user);
                        cstmtUpdate.setString(3, object_id);
                        cstmtUpdate.execute();
                    }
                }

                
                // Closes the start-date statement before the end-date branch may prepare a new one
                // in the same variable.
                ConnectionFactory.cleanUp(null, cstmtUpdate, null);
                // Mirrors the start-date branch: a non-empty end date must not fall after the
                // stream item end or after the contract end, and an empty one is written without
                // checks.
                if (end_date_status.equals("modify")) {
                    if (end_date != null && end_date.length() != 0) {

                        rel_end_date = DateHelper.toDate(end_date);
                        if (LOG.isDebugEnabled())
                            LOG.debug("Relation end date: " + rel_end_date.toString());

                        if (si_obj_end != null) { // tt may not have any si specified
                            if (rel_end_date.after(si_obj_end) ) {
                             throw new GenericException("End date for transaction template cannot be after end date for stream item.");
                            }
                        }
                        if ((contr_obj_end != null) && (contr_obj_end.toString().length() != 0)) { // contract may have null date
                            if (rel_end_date.after(contr_obj_end) ) {
                                throw new GenericException("The transaction template end date cannot be after contract end date.");
                            }
                        }
                        if (LOG.isDebugEnabled())
                            LOG.debug("Executing: " + sql_obj_end + "with parameters: " + object_id + "," + end_date + "," + user);
                        cstmtUpdate = con.prepareCall(sql_obj_end);
                        cstmtUpdate.setString(1, end_date);
                        cstmtUpdate.setString(2, user);
                        cstmtUpdate.setString(3, object_id);
                        cstmtUpdate.execute();
                    } else {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Executing: " + sql_obj_end + "with parameters: " + object_id + "," + end_date + "," + user);
                        cstmtUpdate = con.prepareCall(sql_obj_end);
                        cstmtUpdate.setString(1, end_date);
                        cstmtUpdate.setString(2, user);
                        cstmtUpdate.setString(3, object_id);
                        cstmtUpdate.execute();
                    }
                }


            }

            response.setStatusCode(0);
        } catch (SQLException e) {
            // Each catch reports the failure in the response instead of throwing, so the caller
            // receives status 2 with the message text rather than an exception.
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (GenericException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } finally {
            // Closes the query and update statements still open, including those left behind when
            // an exception interrupted the loop.
            ConnectionFactory.cleanUp(null, ps, rs);
            ConnectionFactory.cleanUp(null, cstmtUpdate, null);
        }

        return response;
    }

    /**
     * Returns the stream item id of the template version found for the given daytime, or null when
     * the query returns no row or a null value. A null object_id is rejected first as an
     * SQLException, which execute turns into a status 2 response.
     */
    private String getStreamItem( Connection con, String object_id, String daytime) throws SQLException, ParseException {

        PreparedStatement ps = null;
        ResultSet rs = null;

        if (object_id == null)
            throw new SQLException("Transaction template : object_id is NULL");

        String si_object_id = null;

        if (LOG.isDebugEnabled())
            LOG.debug("Object_id : " + object_id + ", Daytime : " + daytime);

        //get stream item by tt, from ec_transaction_tmpl_version
        try {
        // The template id, the daytime parsed with the same mask as the updates, and the literal
        // '<=' are handed to the package function as given.
        ps = con.prepareStatement("select ec_transaction_tmpl_version.stream_item_id(?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') from dual");
        ps.setString(1, object_id);
        ps.setString(2,daytime);
        rs = ps.executeQuery();

        if (rs.next()) {
            if (LOG.isDebugEnabled())
                LOG.debug("Stream item object id: " + rs.getString(1));
            si_object_id = rs.getString(1);
        }
        } finally {
        // Statement and result set are closed even when the query fails, so the exception reaches
        // execute without leaving this cursor open.
        ConnectionFactory.cleanUp(null,ps,rs);
        }
        return si_object_id;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
        user = ECSessionContext.getUserId(ue.getUserPrincipal());
    }
}
