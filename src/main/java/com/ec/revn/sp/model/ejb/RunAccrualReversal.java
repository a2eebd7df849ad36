/*
 * Runs the accrual reversal for one client-supplied date and records that run. execute reads
 * DAYTIME from the request XML and checks it. It then calls EcDp_Contract.UpdAllAccrualQtyInVO
 * with that date and the user id, and logs the run in official_report_history, shifting the
 * timestamp on insert failure. Last, it cascades the user's pending sync jobs. init must run first
 * because execute reads the stored UserEvent, and any exception becomes a status 2 response rather
 * than a thrown error.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RunAccrualReversal implements BusinessAction{
    private static final Logger LOG = Logger.getLogger(RunAccrualReversal.class);
    /**
     * Assigned only in init; execute dereferences it straight away, so calling execute before init
     * fails with a NullPointerException that the catch turns into a status 2 response.
     */
    protected UserEvent ue = null; //EC Environment UserEvent It gets the Input Parameters From Request stream

    /**
     * the main logic
     */
    public Object execute(Connection con) throws BusinessActionExecuteException {

        // Returned on every path: status 0 when every step finished, 2 with an ERR-00001 message
        // when any step threw.
        UserEventResponse response = new UserEventResponse();
        if (LOG.isDebugEnabled())
            LOG.debug("Inside RunAccrualReversal");
        
        CallableStatement cstmt = null;          
        PreparedStatement stmt = null;
        try {

            String daytime = "";
            
            //Read the daytime from the client
            LOG.debug("XML: "+ue.getDocument().asXML());
            // Takes the first DAYTIME property found under any /data/object node; the date itself
            // sits in the datavalue attribute.
            Element elem = (Element)ue.getDocument().selectSingleNode("/data/object/property[@name=\"DAYTIME\"]");
                       
            if (elem != null) {
                daytime = elem.attributeValue("datavalue");
            }
            
            // A missing element and an empty attribute both end here; an SQLException is thrown so
            // the generic catch puts this text into the response.
            if (daytime==null || "".equals(daytime))
            	throw new SQLException("Date incorrect, please correct and rerun");

            if (LOG.isDebugEnabled())
                LOG.debug("DAYTIME:"+daytime);
            
            String user = ECSessionContext.getUserId(ue.getUserPrincipal());
            
            // Rejects a badly formed date before any database work, so the stored procedure never
            // runs with it.
            if (!DateHelper.validateIso(daytime))
            	throw new SQLException("Date incorrect, please correct and rerun");
            
            //Executes the main accrual reversal stored procedure.
            cstmt = con.prepareCall("{call EcDp_Contract.UpdAllAccrualQtyInVO(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");

            cstmt.setString(1, daytime);
            cstmt.setString(2, user);
           
            if (LOG.isDebugEnabled())
                LOG.debug("About to run the EcDp_Contract.UpdAllAccrualQtyInVO with parameters : "+daytime+", "+user);
            
            cstmt.execute();
            // Closed early so only the insert statement stays open; the finally block closes it
            // again.
            cstmt.close();
            
            
            // The second placeholder is REPORT_NAME and receives the user id; SYSNAM and
            // REPORT_CATEGORY are fixed literals.
            stmt = con.prepareStatement("INSERT INTO official_report_history (SYSNAM, DAYTIME, REPORT_CATEGORY, REPORT_NAME) "+
                                        " VALUES ('EC', to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), "+
                                        " 'ACCRUAL_REVERSAL', ?)");
            
            // Up to 10 attempts in total. After each failure the daytime is advanced by one
            // second, so 2020-01-31T00:00:00 is retried as
            // ...00:01, then ...00:02. The stored procedure has already run with the unmodified
            // daytime.
            int insertTries = 0; 
            boolean did_insert=false;
            while (!did_insert && insertTries<10) {
                insertTries++;
                // try: fails if same day time occurs twice
                try {
                    stmt.setString(1, daytime);
                    stmt.setString(2, user);
                    stmt.executeUpdate();
                    did_insert=true;
                } catch (SQLException e) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Maybe run on the same daytime ?"+e.getMessage());
                    // advance one second and try again
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // Parsing and formatting in the same zone (UTC) makes adding 1000 ms move the
                    // text by exactly one second, with no daylight-saving jump.
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The output uses the same pattern as the to_date mask; a string this pattern
                    // cannot parse throws ParseException, which leaves the loop and reaches the
                    // outer catch.
                    daytime = fmt.format(new Date(fmt.parse(daytime).getTime() + 1000L));
                    
                }
            }

            // Reached only after all ten attempts failed.
            if (!did_insert)
                throw new SQLException("Could not insert into accrual log, please report issue");
            
            if (LOG.isDebugEnabled())
                LOG.debug("Inserted into official_report_history");

            stmt.close();

            // Run cascading on pending sync jobs
            CascadeProcess process = new CascadeProcess(con);
            // Runs on the same connection for the same user, and only after the history row was
            // written.
            process.process(CascadeProcessLogger.create(con), new PendingJobReader(user, con, PendingJobType.Sync));
            
            
            response.setStatusCode(0);
            
        } catch (Exception e)
        {
            LOG.warn("Failed update ");
            // Any exception from reading, validation, the procedure, the insert or the cascade
            // lands here.
            response.setStatusCode(2);
            response.setText("ERR-00001: "+e.getMessage());
            e.printStackTrace();
        } finally {
            // Close errors are swallowed so they cannot replace the response already built.
            try { if (cstmt != null) cstmt.close(); } catch (SQLException e) { }
            try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
        }
        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
    {
        ue = userEvent;
    }
}
