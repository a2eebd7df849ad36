/*
 * Turns accrual values into final ones in the database, driven by a request document.
 * execute(Document, Connection) reads OBJECT_ID, DAYTIME and TYPE from /request. For most types it
 * calls one stored procedure for that object. For DAILY_QUERY_INPUT and MONTHLY_QUERY_INPUT it
 * instead selects every ACCRUAL row with calc method IP in the period, sets each to FINAL and adds
 * a cascade row for it. execute(Connection) runs this on the document of the event given to init
 * and reports the outcome through a UserEventResponse status code.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.vo.cascading.legacy.CascadeException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * Accepts the accrual calculations for a object and destination period.
 * 
 */
public class AccrualToFinalBusinessAction implements BusinessAction {
    /**
     * Sent as the response text when execute succeeds.
     */
    String status_text = "";
    
    private static final Logger LOG = Logger.getLogger(AccrualToFinalBusinessAction.class);
    /**
     * Set by init; it supplies the request document and the user principal passed to the
     * procedure.
     */
    protected UserEvent ue = null;

    /**
     * Accept accrual calculation, execute code is put here.
     * 
     * @param document
     * @param conn
     */
    public Object execute(Document document, Connection conn) throws DocumentException, ParseException, SQLException, CascadeException{
        
        // All three request nodes must be present, and their text is used as-is for binding and
        // for choosing the path.
        String object_id = document.selectSingleNode("/request/OBJECT_ID").getStringValue();
        String daytime = document.selectSingleNode("/request/DAYTIME").getStringValue();
        String type = document.selectSingleNode("/request/TYPE").getStringValue();
        
        if(LOG.isDebugEnabled()) {
            LOG.debug("Object_id: " + object_id);
            LOG.debug("Daytime: " + daytime);
            LOG.debug("Type: " + type);
        } 
        
        // Every TYPE other than the two query types goes to the procedure, which receives the
        // object id, the parsed date, the type and the user id, in that order.
        if (!type.equals("DAILY_QUERY_INPUT") && !type.equals("MONTHLY_QUERY_INPUT")) {
            String sql = "{call EcDp_Stream_Item.updAccrualToFinal(?, ?, ?, ?)}";
    
            CallableStatement cstmt = null;
    
            try {
                cstmt = conn.prepareCall(sql);
                cstmt.setString(1, object_id);
                // Only this path parses the daytime in Java. The query path binds the raw string
                // into to_date, so there it must match the YYYY-MM-DD"T"HH24:MI:SS mask.
                cstmt.setDate(2, DateHelper.toDate(daytime));
                cstmt.setString(3, type);
                cstmt.setString(4, ECSessionContext.getUserId(ue.getUserPrincipal()));
                cstmt.execute();
    
            } catch (SQLException e) {
                throw e;
            } finally {
                ConnectionFactory.cleanUp(cstmt, null);
            }
        } else {
            String query_string = "";
            String opt_string = "";
            
            // Daily query covers the given day, up to but not including the following day: the
            // between upper bound of day+1 is excluded again by the <> condition. Monthly query
            // runs from the given date to last_day of that month, leaving out the last_day value
            // itself.
            if (type.equals("DAILY_QUERY_INPUT")) {
                query_string = "select object_id, object_code from dv_stim_day_value where status = 'ACCRUAL' and daytime between to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') and to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') + 1 and daytime <> to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') + 1 and calc_method = 'IP' ";
            } else {
                query_string = "select object_id, object_code from dv_stim_mth_value where status = 'ACCRUAL' and daytime between to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') and last_day(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')) and daytime <> last_day(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')) and calc_method = 'IP' ";
            }
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("query_string: " + query_string);
            }
            
            PreparedStatement ps = null;
            PreparedStatement query = null;
            ResultSet rs = null;
            
            try {
                ps = conn.prepareStatement(query_string);
                // The same request string fills all three placeholders.
                ps.setString(1, daytime);
                ps.setString(2, daytime);
                ps.setString(3, daytime);
                rs = ps.executeQuery();
                // Keeps the select statement, because ps is reassigned for each update and insert
                // in the loops below.
                query = ps;
                
                if (type.equals("DAILY_QUERY_INPUT")) {
                    while (rs.next()) {
                        // The update matches rows on the selected object id and the request
                        // daytime, and records the session user in last_updated_by.
                        ps = conn.prepareStatement("UPDATE dv_stim_day_value SET status = 'FINAL', last_updated_by = ? WHERE object_id = ? AND daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");
                        ps.setString(1, ECSessionContext.getUserId());
                        ps.setString(2, rs.getString(1));
                        ps.setString(3, daytime);
                        ps.executeUpdate();
                        ps.close();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(rs.getString(2) + " is updated.");
                        }
                            
                        // Each finalized object gets a cascade row with period DAY at the request
                        // daytime; res holds the inserted row count for the log.
                        ps = conn.prepareStatement("INSERT INTO stim_cascade (object_id,period,daytime) VALUES (?, 'DAY', to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))");
                        ps.setString(1, rs.getString(1));
                        ps.setString(2, daytime);
                        int res = ps.executeUpdate();
                        ps.close();
                        
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(res + " rows inserted.");
                        }
                    }
                } else {
                    while (rs.next()) {
                        // The monthly loop does the same against dv_stim_mth_value, with period
                        // MTH for the cascade row.
                        ps = conn.prepareStatement("UPDATE dv_stim_mth_value SET status = 'FINAL', last_updated_by = ? WHERE object_id = ? AND daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");
                        ps.setString(1, ECSessionContext.getUserId());
                        ps.setString(2, rs.getString(1));
                        ps.setString(3, daytime);
                        ps.executeUpdate();
                        ps.close();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(rs.getString(2) + " is updated.");
                        }
                        ps = conn.prepareStatement("INSERT INTO stim_cascade (object_id,period,daytime) VALUES (?, 'MTH', to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))");
                        ps.setString(1, rs.getString(1));
                        ps.setString(2, daytime);
                        int res = ps.executeUpdate();
                        ps.close();
                        
                            if (LOG.isDebugEnabled()) {
                            LOG.debug(res + " rows inserted.");
                        } 
                    } 
                }    
            } catch (SQLException e) {
                throw e;
            } finally {
                // This closes the select, its result set and the statement currently held in ps.
                // The connection belongs to the caller.
                ConnectionFactory.cleanUp(ps, rs);
                ConnectionFactory.cleanUp(query, null);
            }
        }    
        
        // The request document is returned unchanged.
        return document;
    }

    /**
     * Accrual to Final for UI. It uses the execute method for the document of
     * the event.
     * 
     * @param conn
     */
    @Override
    public Object execute(Connection conn)
        throws BusinessActionExecuteException {
        // Status 0 on success. Each caught exception gives status 2 and its message after an
        // ERR-00001 prefix.
        UserEventResponse response = new UserEventResponse();

        try {
            ue.setDocument((Document) execute(ue.getDocument(), conn));
            response.setStatusCode(0);
            response.setText(status_text);

        } catch (SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (DocumentException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (ParseException e) {
            LOG.warn("Could not parse expression");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (CascadeException e) {
            LOG.warn("Cascade failed");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }

        return response;

    }

    /*
     * (non-Javadoc)
     * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // Must run before execute(Connection), which reads the request document and user principal
        // from this event.
        ue = userEvent;
    }
}
