/*
 * Runs the legacy stream item cascade for one pending number as a scheduled job, taking its
 * parameters from the user event stored by init. execute reads the READY and FAILURE pending items
 * for that number and may stop unless the system attribute for the first item's business function
 * is AUTO. It then splits the items into DAY, MTH and FCST_MTH sets and hands each non-empty set
 * to a separately looked-up CascadeTransaction bean. After each set, write either marks the
 * failing item or deletes the processed pending rows, then sets the pending calc status to ENDING,
 * and failures set status code 2 instead of throwing.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.vo.cascading.legacy.CascadeRun;
import com.ec.revn.vo.cascading.legacy.CascadeSet;
import com.ec.revn.vo.model.transactionEjb.CascadeTransaction;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This is the Business Action that runs() by the scheduler.
 *
 */
public class CascadeCalculation extends AbstractBusinessAction
{
    /** get a Logger*/
    private final static Logger LOG = Logger.getLogger( CascadeCalculation.class );

    /**
     * Set by init and read by execute, so init must run first; execute dereferences it without a
     * null check.
     */
    private UserEvent arguments = null;

    /** represents the value of StimPendingNo when no pending number is given,
     *  in which case the latest pending number for the period is used
     *  */
    public final static int NOT_EXISTS = -1;

    /** Script to retrieve MAX STIM_PENDING_NO*/
    private static final String GET_SQL_MAX_STIM_PENDING_NO
    = "SELECT MAX(STIM_PENDING_NO) MAX_STIM_PENDING_NO FROM STIM_PENDING WHERE PERIOD = ?";

    /**
     * Executes the Cascade Calculation and starts a transaction for each batch
     * @throws BusinessActionExecuteException
     */
    public Object execute( final Connection conn ) throws BusinessActionExecuteException
    {
        PreparedStatement stmtSel = null;
        ResultSet rset = null;
        String sql = "";
        // Starts at NOT_EXISTS so a missing STIM_PENDING_NO argument leads to the max pending
        // number lookup below.
        int stimPendingNo = NOT_EXISTS;
        String userid = null, immediate = null, cascPeriod = null;
        final UserEventResponse response = new UserEventResponse();
        response.setStatusCode( 0 );

        try
        {
            // extract job parameters
            Map<String, Object> args = arguments.getParmeters();
            Object o = getArg( args, CascadeCalculationParams.STIM_PENDING_NO );
            // A non-numeric value makes parseInt throw. That exception reaches the outer catch,
            // which logs it and marks the job as failed.
            stimPendingNo = o != null ? Integer.parseInt( o.toString() ) : NOT_EXISTS;
            o = getArg( args, CascadeCalculationParams.USER_ID );
            // An empty user id is treated like a missing one and stored as null, which write later
            // binds as last_updated_by.
            userid = o != null && !"".equals( o.toString() ) ? o.toString() : null;
            o = getArg( args, CascadeCalculationParams.IMMEDIATE );
            // Anything other than exactly "Y", including a missing value that becomes "N", means
            // the auto calc setting is checked before running.
            immediate = o != null && !"".equals( o.toString() ) ? o.toString() : "N";
            o = getArg( args, CascadeCalculationParams.PERIOD );
            // The literal text "null" also counts as no period, because
            // CascadeCalculationBusinessAction writes a null period into its trigger XML as
            // "null"; with no period the item query drops its period filter.
            cascPeriod = o != null && !"".equals( o.toString() ) && !"null".equals(o.toString()) ? o.toString() : null;

            if ( stimPendingNo < 0 )
            {
                // Any negative number, not just NOT_EXISTS, is replaced by the highest pending
                // number for the period. If that lookup fails it returns 0 and sets status 2, and
                // the run still goes on with number 0.
                stimPendingNo = getMaxStimPendingNumber( conn, response, cascPeriod );
            }

            // add period param if given
            sql = "select sp.period, spi.forecast_id, spi.object_id, to_char(spi.daytime,'YYYY-MM-DD\"T\"HH24:MI:SS'), sp.bf_reference " +
                    "from stim_pending sp, stim_pending_item spi " +
                    "where spi.stim_pending_no = sp.stim_pending_no " +
                    "and spi.period = sp.period " +
                    "and sp.stim_pending_no = ? " +
                    "and status_code IN ('" + CascadeSet.StatusCode.READY.toString() + "','" + CascadeSet.StatusCode.FAILURE.toString() + "')";

            // The period bind is appended only when a period was given, so the binds match the
            // placeholders: one without a period, two with one.
            sql += cascPeriod == null ? "" : " and sp.period = ?";

            stmtSel = conn.prepareStatement(sql);

            stmtSel.setInt( 1, stimPendingNo );
            if ( cascPeriod != null )
            {
                stmtSel.setString( 2, cascPeriod );
            }
            rset = stmtSel.executeQuery();

            // Object IDs that should be passed to a cascadecalc object
            Set<CascadeRun> hsMth = new HashSet<CascadeRun>();
            Set<CascadeRun> hsDay = new HashSet<CascadeRun>();
            Set<CascadeRun> hsFcst = new HashSet<CascadeRun>();
            while(rset.next())
            {
                // Only the first row decides whether the whole run goes ahead: its daytime and
                // bf_reference select the auto calc setting, and later rows are not checked.
                if (rset.isFirst())
                {
                   if(!"Y".equals(immediate))
                   {
                        // Not running in the immediate mode: only continue when auto calc is set as ON
                        if (!continueCalc(conn, rset.getString(4), rset.getString(5)) )
                        {
                            // Returning here skips the status text at the end, so the response
                            // keeps status 0 with no text; the finally block still releases the
                            // statement.
                            return response;
                        }
                   }
                }

               String object_id = rset.getString(3);
               String period = rset.getString(1);
               // The daytime text keeps the YYYY-MM-DD"T"HH24:MI:SS pattern from the query, which
               // write uses again with to_date to find the failing item.
               String date = rset.getString(4);
               String forecast_id = rset.getString(2);

               CascadeRun cr = new CascadeRun(object_id, period, date, forecast_id);

               // The run parameters will be allocated to a hashset according to their period
               if ("MTH".equals(period))
               {
                  hsMth.add(cr);
               }
               else if ("DAY".equals(period))
               {
                  hsDay.add(cr);
               }
               else if ("FCST_MTH".equals(period))
               {
                  hsFcst.add(cr);
               }

               // Rows with any other period reach this log line but are added to no set, so they
               // are not cascaded here.
               log.info("Cascade batched for: "
                        + cr.getObjectId() + " "
                        + cr.getPeriod() + " "
                        + cr.getDate());
           }

            // Each non-empty set gets its own bean lookup and transaction, in the fixed order DAY,
            // MTH, FCST_MTH; an exception from a lookup or transaction skips the remaining sets
            // and ends in the catch below.
            CascadeTransaction transaction = null;
            if ( !hsDay.isEmpty() )
           {
                transaction = getTransactionBean();
                CascadeSet cascadecalcObj = transaction.newTransaction( stimPendingNo, cascPeriod, hsDay, conn );
                // Write the ready/failed cascade run back to the pending tables.
                write(conn, cascadecalcObj, userid);
           }
            if ( !hsMth.isEmpty() )
            {
                transaction = getTransactionBean();
                CascadeSet cascadecalcObj = transaction.newTransaction( stimPendingNo, cascPeriod, hsMth, conn );
                // Write the ready/failed cascade run back to the pending tables.
                write(conn, cascadecalcObj, userid);
            }
            if ( !hsFcst.isEmpty() )
            {
                transaction = getTransactionBean();
                CascadeSet cascadecalcObj = transaction.newTransaction( stimPendingNo, cascPeriod, hsFcst, conn );
                // Write the ready/failed cascade run back to the pending tables.
                write(conn, cascadecalcObj, userid);
            }

        }
        catch ( Exception ex )
        {
            // Exceptions are logged and the status code is set to 2, so the job reports failure.
            LOG.error(null,ex);
            response.setStatusCode( 2 );
        }
        finally
        {
            if ( stmtSel != null )
            {
                // The result set is closed only together with the statement, and only when the
                // statement was prepared; before that point both are still null.
                ConnectionFactory.cleanUp( stmtSel, rset );
            }
        }

        // Status is nonzero when the max pending number lookup or the run failed.
        if ( response.getStatusCode() == 0  )
        {
            response.setText( "Cascade Job executed successfully." );
        }
        else
        {
            response.setText( "Cascade Job failed." );
        }
        log.debug( "Cascade Job executed, returning status code: " + response.getStatusCode()
                +  ", and text: " + response.getText() );

        return response;
    }

    /**
     * Writes the result of the cascade process.
     *
     * @param conn Connection
     * @param cascadecalcObj Cascadecalc object
     * @param userId user doing the update
    */
    private void write(Connection conn, CascadeSet cascadecalcObj, String userId)
    {
        String sql = null;
        PreparedStatement stmtDel = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement ps = null;

        try
        {
            // A FAILURE result only updates the one item named by the failure source stream item,
            // forecast id and daytime, and leaves every item in place, so the READY/FAILURE filter
            // in execute picks them up on a later run.
            if ( CascadeSet.StatusCode.FAILURE.equals(cascadecalcObj.getStatus()))
            {
                sql = new StringBuilder().append("update stim_pending_item spi set spi.cascade_msg = ?, spi.status_code = '")
                        .append(CascadeSet.StatusCode.FAILURE.toString()).append("'")
                        .append(", spi.last_updated_by = ?")
                        .append(" where spi.stim_pending_no = ? and spi.period = ? ")
                        .append(" and spi.object_id = ?")
                        .append(" and nvl(spi.forecast_id,'NA') = ?")
                        .append(" and spi.daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')").toString();
                if ( log.isDebugEnabled() )
                {
                    log.debug("UpdateSQL: " + sql + " with parameters: "
                        + cascadecalcObj.getCascadeMessage() + ", "
                        + userId + ", "
                        + cascadecalcObj.getId() + ", "
                        + cascadecalcObj.getPeriod() + ", "
                        + cascadecalcObj.getFailureSourceStreamItemId() + ", "
                        + cascadecalcObj.getForecastId() + ", "
                        + cascadecalcObj.getDaytime());
                }

                // Binds follow the placeholders in order: message, user, pending number, period,
                // object id, forecast id, daytime. A null forecast_id column is compared through
                // nvl as 'NA', so it only matches when the bound forecast id is 'NA'.
                stmtUpd = conn.prepareStatement(sql);
                stmtUpd.setString(1, cascadecalcObj.getCascadeMessage());
                stmtUpd.setString(2, userId);
                stmtUpd.setLong(3, cascadecalcObj.getId());
                stmtUpd.setString(4, cascadecalcObj.getPeriod());
                stmtUpd.setString(5, cascadecalcObj.getFailureSourceStreamItemId());
                stmtUpd.setString(6, cascadecalcObj.getForecastId());
                stmtUpd.setString(7, cascadecalcObj.getDaytime());
                stmtUpd.executeUpdate();
            }
            else
            {
                //First remove stim_pending records
                sql = new StringBuilder().append("delete from stim_pending_item where stim_pending_no = ? and status_code IN ('")
                            .append(CascadeSet.StatusCode.READY.toString())
                            .append("','").append(CascadeSet.StatusCode.FAILURE).append("')")
                            .append(" and period = ?")
                            .toString();

                // Deletes every READY or FAILURE item for this pending number and period, not only
                // the items in the processed set.
                stmtDel = conn.prepareStatement(sql);
                stmtDel.setLong(1, cascadecalcObj.getId());
                stmtDel.setString(2, cascadecalcObj.getPeriod());
                stmtDel.executeUpdate();
                // Closed here because stmtDel is reused for the header delete; the finally block
                // only sees the second statement.
                stmtDel.close();

                // Removes header rows for this pending number only where no item is left for the
                // same number and period, so headers of other periods that still have items
                // remain.
                sql = "delete from stim_pending where stim_pending_no = ? and (stim_pending_no,period) not in (select spi.stim_pending_no,spi.period from stim_pending_item spi)";

                stmtDel = conn.prepareStatement(sql);
                stmtDel.setLong(1, cascadecalcObj.getId());
                stmtDel.executeUpdate();
            }

            // Both branches end by setting the pending calc status to ENDING for this number and
            // period.
            sql = "call EcDp_Stim_Util.SetPendingCalcStatus(?,?,?)";

            ps = conn.prepareStatement(sql);
            ps.setInt(1, cascadecalcObj.getId());
            ps.setString(2, cascadecalcObj.getPeriod());
            ps.setString(3, "ENDING");
            ps.execute();

        }
        catch ( EJBException | SQLException ex )
        {
            // SQL and EJB errors are only logged, so execute sees no failure from write and still
            // reports status 0 for the run.
            LOG.error(null,ex);
        }
        finally
        {
            if ( stmtDel != null )
            {
                ConnectionFactory.cleanUp( stmtDel, null );
            }

            if ( stmtUpd != null )
            {
                ConnectionFactory.cleanUp( stmtUpd, null );
            }

            if ( ps != null )
            {
                ConnectionFactory.cleanUp( ps, null );
            }
        }
    }

    /**
     * Checks if the calculation can be processed based on the cascade settings.
     *
     * @param con Connection
     * @param date String representation of the day
     * @param businessFunction business function
     * @return boolean flag
     */
    private boolean continueCalc( Connection con, String date,
        String businessFunction)
    {
        String sql = null;
        CallableStatement cs = null;
        String key = null;
        Date dt = null;

        try
        {
            // A null business function skips the lookup and falls through to false, so a run that
            // is not immediate and has no bf_reference does nothing.
            if (businessFunction != null)
            {
                //Check the level settings
                dt = DateHelper.toDate(date);
                // A daytime that DateHelper returns as null falls back to the current time; a
                // ParseException instead ends in the catch and returns false.
                if (dt == null)
                {
                    dt = DateHelper.toDate(DateHelper.getNow());
                }

                // The key is chosen by substring in this order, so a reference containing both
                // "Stream Item" and "Split Key" uses CASCADE_SI_CHANGE; if none matches, key stays
                // null and is still bound.
                if (businessFunction.indexOf("Stream Item") != -1)
                {
                    key = "CASCADE_SI_CHANGE";
                }
                else if (businessFunction.indexOf("Split Key") != -1)
                {
                    key = "CASCADE_SK_SHARE_CHANGE";
                }
                else if (businessFunction.indexOf("InterGroup Conversion Factor") != -1)
                {
                    key = "CASCADE_CONV_FACT_CHANGE";
                }

                sql = "{? = call ec_ctrl_system_attribute.attribute_text(?, ?,'<=')}";
                cs = con.prepareCall(sql);
                cs.registerOutParameter(1, java.sql.Types.VARCHAR);
                cs.setDate(2, dt);
                cs.setString(3, key);

                cs.execute();

                // Only continue when auto calc is on
                String result = cs.getString(1);
                // Only the exact text AUTO continues; MANUAL, NONE, null or any other value
                // returns false.
                if ( StimQtyCalcLevel.AUTO.toString().equals(result))
                {
                    return true;
                }
            }
        }
        catch ( SQLException | ParseException | EJBException ex )
        {
            LOG.error( null, ex );
        }
        finally
        {
            if ( cs != null )
            {
                try
                {
                    cs.close();
                }
                catch ( SQLException ex )
                {
                    LOG.error( null, ex );
                }
            }
        }

        // Reached in every case except an AUTO result, errors included.
        return false;
    }

    /**
     * Creates instance of the cascade transaction.
     *
     * @exception BusinessActionExecuteException thrown if naming fails
     * @return the transaction instance
     */
    private CascadeTransaction getTransactionBean() throws BusinessActionExecuteException
    {
        CascadeTransaction calcTrans = null;

        try {
            // A new InitialContext and lookup happen on each call, so each period set in execute
            // gets its own bean reference.
            final InitialContext initialContext = new InitialContext();
            // Call the lookup() method on InitialContext to look up the name stored in CascadeTransaction.JNDI_GLOBAL_NAME
            // The lookup() method returns a CascadeTransaction object that is stored in the calcTrans variable
          calcTrans = (CascadeTransaction) initialContext.lookup( CascadeTransaction.JNDI_GLOBAL_NAME );

          log.debug( "New transaction object successfully created" );

        }
        catch (NamingException ex)
        {
          throw new BusinessActionExecuteException( "Failed to create a new transaction (stateless session bean). Something is wrong with the context.", ex );
        }
        return calcTrans;
    }

    /**
     * Returns null for a missing key, which each caller in execute treats as a value not given.
     */
    private Object getArg(Map<String, Object> values, String key)
    {
        return values.get(key);
    }

    /**
     * continueCalc compares the attribute text against the name of AUTO.
     */
    public enum StimQtyCalcLevel
    {
        /** Calculation is set to manual. */
        MANUAL,
        /** Do not calculate. */
        NONE,
        /** Calculation is set to auto. */
        AUTO
    }

    /* (non-Javadoc)
     * @see com.ec.eccore.controller.event.AbstractBusinessAction#init(com.ec.eccore.controller.event.UserEvent)
     */
    @Override
    public void init( UserEvent userEvent )
    throws UnableToMakeBusinessAction
    {
        super.init( userEvent );
        // here we get arguments instance
        arguments = userEvent;
    }

    /**
     * Looks up the highest pending number for the period. MAX over no matching rows gives SQL
     * NULL, which getInt reads as 0, so a period with no pending rows yields 0. On SQL failure it
     * records status 2 and the message in the shared response and also returns 0.
     */
    private int getMaxStimPendingNumber( final Connection connection, final UserEventResponse response, final String period )
    {
        int maxStimPendingNumber = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        if ( cat.isDebugEnabled() )
        {
            cat.debug( "period: " + period );
        }

        try
        {
            pstmt = connection.prepareStatement( GET_SQL_MAX_STIM_PENDING_NO );
            pstmt.setString( 1, period );
            rs = pstmt.executeQuery();
            // The aggregate query returns a single row, so the loop body runs once.
            while ( rs.next() )
            {
                maxStimPendingNumber = rs.getInt( "MAX_STIM_PENDING_NO" );
            }
        }
        catch ( SQLException e )
        {
            log.fatal( e.getMessage() );
            response.setStatusCode( 2 );
            response.setText( e.getMessage() );
        }
        finally
        {
            if ( pstmt != null )
            {
                ConnectionFactory.cleanUp( pstmt, rs );
            }
        }

        if ( cat.isDebugEnabled() )
        {
            cat.debug( "maxStimPendingNo: " + maxStimPendingNumber );
        }

        return maxStimPendingNumber;
    }
}
