/*
 * Tests the cascade actions end to end. Each test seeds tables with SQL and runs an action class
 * through HostTestSupport.action with an event. It then checks the computed stream item values,
 * the emptied or kept queue tables, and the procedure calls HostTestSupport recorded. start()
 * loads the stream items every test shares and answers the run log's CreateLog with 42. values,
 * calls and finished build seed rows and the lines the assertions expect.
 */
package com.ec.revn.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;
import com.ec.revn.sp.model.ejb.RunAccrualReversal;
import com.ec.revn.vo.model.ejb.CascadeBusinessAction;
import com.ec.revn.vo.model.ejb.CascadeCalculation;
import com.ec.revn.vo.model.ejb.CascadeCalculationBusinessAction;
import com.ec.revn.vo.model.ejb.CascadeJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/** The cascade jobs on the stand-in host: event and pending jobs, the scheduled pending batches. */
public class CascadeJobsTest {
    /** B (split key, formula "SRC") takes its share of SRC, an interfaced item, in MT. */
    static final String[] STREAM_ITEMS = {
        "INSERT INTO STREAM_ITEM VALUES ('SI_SRC', 'SRC'), ('SI_B', 'B')",
        "INSERT INTO STREAM_ITEM_VERSION (OBJECT_ID, DAYTIME, CALC_METHOD, FORMULA)"
                + " VALUES ('SI_SRC', DATE '2020-01-01', 'IP', NULL), ('SI_B', DATE '2020-01-01', 'SK', 'SRC')",
        "INSERT INTO STREAM_ITEM_FORMULA VALUES ('SI_B', 'SI_SRC')",
        "INSERT INTO CTRL_UNIT VALUES ('MT', 'M')" };
    /**
     * One row per B day, shaped "daytime, integer mass, updater" to match the row strings the
     * assertions compare.
     */
    static final String B_DAY = "SELECT DAYTIME, CAST(NET_MASS_VALUE AS INT), LAST_UPDATED_BY FROM STIM_DAY_VALUE"
            + " WHERE OBJECT_ID = 'SI_B' ORDER BY DAYTIME";

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
        HostTestSupport.sql(STREAM_ITEMS);
        // CreateLog answers 42, which is why the expected UpdateLog and CreateLogItem calls carry
        // 42.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Revn_Log.CreateLog', NULL, '42')");
    }

    /** SRC with the mass and B with the share and no mass on the day, in the table. */
    static void values(String table, String day, int mass, double share) throws Exception {
        // Only the forecast month table takes a FORECAST_ID; the column and value lists both add
        // it under the same condition, so they stay aligned.
        String columns = "(OBJECT_ID, DAYTIME, MASTER_UOM_GROUP, CONVERSION_METHOD, MASS_UOM_CODE, STATUS, "
                + (table.equals("STIM_FCST_MTH_VALUE") ? "FORECAST_ID, " : "");
        String values = "DATE '" + day + "', 'M', 'CALCULATED', 'MT', 'ACCRUAL', "
                + (table.equals("STIM_FCST_MTH_VALUE") ? "'FC1', " : "");
        // SRC gets the mass and B only the split share; for example, values(day, 1200, 0.25) leads
        // the cascade to write 300 for B.
        HostTestSupport.sql("INSERT INTO " + table + " " + columns + "NET_MASS_VALUE) VALUES ('SI_SRC', " + values + mass + ")",
                "INSERT INTO " + table + " " + columns + "SPLIT_SHARE) VALUES ('SI_B', " + values + share + ")");
    }

    /** The recorded calls without those of the run log. */
    static List<String> calls() throws Exception {
        List<String> calls = new ArrayList<String>();
        for (String call : HostTestSupport.calls()) {
            // Leaves out run-log calls, so tests can assert the order of the business calls alone.
            if (!call.startsWith("EcDp_Revn_Log.")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The run log's last entry, 42 being the log number that the input answers. */
    static String finished(String status) {
        // The argument layout matches how recorded UpdateLog calls are printed, so containsAll and
        // contains can match the whole string.
        return "EcDp_Revn_Log.UpdateLog(42, null, Cascading finished with " + status
                + ", null, null, null, null, null, null, null, null)";
    }

    /** B's share is D/400 now, and C (formula) is SRC*2 + B/4. */
    @Test
    public void cascadeJobRunsThePendingSyncAndBulkJobs() throws Exception {
        values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        values("STIM_DAY_VALUE", "2020-01-16", 400, 0.5);
        HostTestSupport.sql("UPDATE STREAM_ITEM_VERSION SET FORMULA = 'SRC*(D/400)' WHERE OBJECT_ID = 'SI_B'",
                "INSERT INTO STREAM_ITEM VALUES ('SI_C', 'C'), ('SI_D', 'D')",
                "INSERT INTO STREAM_ITEM_VERSION (OBJECT_ID, DAYTIME, CALC_METHOD, FORMULA)"
                + " VALUES ('SI_C', DATE '2020-01-01', 'FO', 'SRC*2 + B/4'), ('SI_D', DATE '2020-01-01', 'IP', NULL)",
                "INSERT INTO STREAM_ITEM_FORMULA VALUES ('SI_B', 'SI_D'), ('SI_C', 'SI_SRC'), ('SI_C', 'SI_B')",
                "INSERT INTO STIM_DAY_VALUE (OBJECT_ID, DAYTIME, NET_MASS_VALUE, MASTER_UOM_GROUP, MASS_UOM_CODE,"
                + " CONVERSION_METHOD) SELECT * FROM (VALUES ('SI_D', DATE '2020-01-15', 200), ('SI_D', DATE '2020-01-16', 100),"
                + " ('SI_C', DATE '2020-01-15', NULL), ('SI_C', DATE '2020-01-16', NULL)), (VALUES ('M', 'MT', 'CALCULATED'))");
        // One job is synchronous with user u1; the other is asynchronous and bulk with no user.
        // Both must run and leave STIM_CASCADE empty.
        HostTestSupport.sql("INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME, USER_ID)"
                + " VALUES ('SI_SRC', 'DAY', DATE '2020-01-15', 'u1')",
                "INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME, ASYNC_IND, BULK_IND)"
                + " VALUES ('SI_SRC', 'DAY', DATE '2020-01-16', 'Y', 'Y')");
        UserEventResponse response = HostTestSupport.action(CascadeJob.class, HostTestSupport.event("<data/>"));
        assertEquals("Cascade Job executed successfully.", response.getText());
        // Day 15: 1200 * (200/400) = 600, written as u1. Day 16: 400 * (100/400) = 100, written as
        // tester because that job has no USER_ID.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 600, u1", "2020-01-16 00:00:00, 100, tester"),
                HostTestSupport.rows(B_DAY));
        // C = SRC*2 + B/4: 2400 + 600/4 = 2550 and 800 + 100/4 = 825, so C is computed from B's
        // freshly cascaded values.
        assertEquals(Arrays.asList("2550", "825"), HostTestSupport.rows("SELECT CAST(NET_MASS_VALUE AS INT)"
                + " FROM STIM_DAY_VALUE WHERE OBJECT_ID = 'SI_C' ORDER BY DAYTIME"));
        assertEquals("0", HostTestSupport.rows("SELECT COUNT(*) FROM STIM_CASCADE").get(0));
        assertTrue(HostTestSupport.calls().containsAll(Arrays.asList(finished("SUCCESS."), "EcDp_Revn_Log.CreateLogItem(42,"
                + " CASCADE, INFO, null, Cascading finished with SUCCESS., CASCADE_LOG_LEVEL, null, null, null, null, null, null)")));
    }

    /** TOTC = WELLA + SHAREB*2 in the extra unit: 5283 + 2 * (5283 * .35). */
    @Test
    public void cascadeJobEvaluatesAFormulaWithALiteralInTheExtraUnit() throws Exception {
        HostTestSupport.sql("INSERT INTO STREAM_ITEM VALUES ('SI_A', 'WELLA'), ('SI_S', 'SHAREB'), ('SI_T', 'TOTC')",
                "INSERT INTO STREAM_ITEM_VERSION (OBJECT_ID, DAYTIME, CALC_METHOD, FORMULA) VALUES ('SI_A', DATE '2020-01-01',"
                + " 'IP', NULL), ('SI_S', DATE '2020-01-01', 'SK', 'WELLA'), ('SI_T', DATE '2020-01-01', 'FO', 'WELLA + SHAREB*2')",
                "INSERT INTO STREAM_ITEM_FORMULA VALUES ('SI_S', 'SI_A'), ('SI_T', 'SI_A'), ('SI_T', 'SI_S')",
                "INSERT INTO CTRL_UNIT VALUES ('BBL', 'V')",
                "INSERT INTO STIM_DAY_VALUE (OBJECT_ID, DAYTIME, NET_MASS_VALUE, NET_EXTRA1_VALUE, SPLIT_SHARE, MASTER_UOM_GROUP,"
                + " MASS_UOM_CODE, EXTRA1_UOM_CODE, CONVERSION_METHOD) SELECT * FROM (VALUES ('SI_A', DATE '2020-01-15', 100,"
                + " 5283, NULL), ('SI_S', DATE '2020-01-15', NULL, NULL, .35), ('SI_T', DATE '2020-01-15', NULL, NULL, NULL)),"
                + " (VALUES ('M', 'MT', 'BBL', 'CALCULATED'))",
                "INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME) VALUES ('SI_A', 'DAY', DATE '2020-01-15')");
        // Status code 0 is the success status, as opposed to the 2 the failure tests expect.
        assertEquals(0, HostTestSupport.action(CascadeJob.class, HostTestSupport.event("<data/>")).getStatusCode());
        // SHAREB's extra-unit value is 5283 * .35 = 1849.05; doubled it is 3698.1, and adding
        // WELLA's 5283 gives 8981.1.
        assertEquals(Arrays.asList("8981.1"), HostTestSupport.rows("SELECT NET_EXTRA1_VALUE FROM STIM_DAY_VALUE WHERE OBJECT_ID = 'SI_T'"));
    }

    @Test
    public void cascadeBusinessActionCascadesTheEventsValuesAndThePendingAsyncJobs() throws Exception {
        values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        values("STIM_DAY_VALUE", "2020-01-16", 400, 0.5);
        HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER)"
                + " VALUES ('STIM_DAY_VALUE', 'OBJECT_ID', 'Y', 1), ('STIM_DAY_VALUE', 'DAYTIME', 'Y', 2)",
                "INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME, ASYNC_IND)"
                + " VALUES ('SI_SRC', 'DAY', DATE '2020-01-16', 'Y')");
        // The DAO_META keys OBJECT_ID and DAYTIME, in key order, are what the $-joined id maps
        // onto, naming SRC's 2020-01-15 row.
        UserEvent event = HostTestSupport.event("<data><object name='STIM_DAY_VALUE' status='modify'>"
                + "<id>SI_SRC$2020-01-15T00:00:00</id></object></data>");
        assertEquals(0, HostTestSupport.action(CascadeBusinessAction.class, event).getStatusCode());
        // The event's day gives 1200 * 0.25 = 300, and the pending asynchronous job for the 16th
        // gives 400 * 0.5 = 200.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, tester", "2020-01-16 00:00:00, 200, tester"),
                HostTestSupport.rows(B_DAY));
        assertEquals("0", HostTestSupport.rows("SELECT COUNT(*) FROM STIM_CASCADE").get(0));
    }

    /** Pending number 5 holds a day and a forecast month item; the forecast month runs the ten series engine. */
    private void pendingBatches() throws Exception {
        values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        values("STIM_FCST_MTH_VALUE", "2020-03-01", 2000, 0.25);
        // Attribute_Text for CASCADE_SI_CHANGE answers AUTO; the tests below expect it to be the
        // first business call, made with the day's date.
        HostTestSupport.sql("INSERT INTO STIM_PENDING VALUES (5, 'DAY', 'Stream Item'), (5, 'FCST_MTH', 'Stream Item')",
                "INSERT INTO STIM_PENDING_ITEM (STIM_PENDING_NO, PERIOD, OBJECT_ID, FORECAST_ID, DAYTIME, STATUS_CODE)"
                + " VALUES (5, 'DAY', 'SI_SRC', NULL, DATE '2020-01-15', 'READY'),"
                + " (5, 'FCST_MTH', 'SI_SRC', 'FC1', DATE '2020-03-01', 'READY')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE)"
                + " VALUES ('Ec_Ctrl_System_Attribute.Attribute_Text', '%, CASCADE_SI_CHANGE, <=', 'AUTO')");
    }

    @Test
    public void cascadeCalculationRunsEachPeriodBatchOfThePendingNumberAndClearsIt() throws Exception {
        pendingBatches();
        UserEventResponse response = HostTestSupport.action(CascadeCalculation.class,
                HostTestSupport.event("<data/>", "STIM_PENDING_NO=5", "USER_ID=u2"));
        assertEquals("Cascade Job executed successfully.", response.getText());
        // 1200 * 0.25 = 300 on the day, and 2000 * 0.25 = 500 in the forecast month; both are
        // written as scheduler rather than the USER_ID u2.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, scheduler"), HostTestSupport.rows(B_DAY));
        assertEquals(Arrays.asList("500, scheduler"), HostTestSupport.rows("SELECT CAST(NET_MASS_VALUE AS INT),"
                + " LAST_UPDATED_BY FROM STIM_FCST_MTH_VALUE WHERE OBJECT_ID = 'SI_B'"));
        // A successful run deletes both the pending headers and their items.
        assertEquals("0, 0", HostTestSupport.rows("SELECT (SELECT COUNT(*) FROM STIM_PENDING),"
                + " (SELECT COUNT(*) FROM STIM_PENDING_ITEM)").get(0));
        List<String> calls = calls();
        assertEquals("Ec_Ctrl_System_Attribute.Attribute_Text(2020-01-15, CASCADE_SI_CHANGE, <=)", calls.get(0));
        // Each period batch of number 5 is marked ENDING.
        assertTrue(calls.containsAll(Arrays.asList("EcDp_Stim_Util.SetPendingCalcStatus(5, DAY, ENDING)",
                "EcDp_Stim_Util.SetPendingCalcStatus(5, FCST_MTH, ENDING)")));
    }

    @Test
    public void cascadeCalculationReportsFailureWhenThePendingNumberIsNoNumber() throws Exception {
        // "5a" does not parse as a pending number, so the action answers status 2 with the failure
        // text.
        UserEventResponse response = HostTestSupport.action(CascadeCalculation.class,
                HostTestSupport.event("<data/>", "STIM_PENDING_NO=5a", "USER_ID=u2"));
        assertEquals("2 Cascade Job failed.", response.getStatusCode() + " " + response.getText());
    }

    @Test
    public void cascadeTransactionReportsAFailedRunOnItsPendingItem() throws Exception {
        pendingBatches();
        // Only the DAY item remains, and B's unknown calc method 'XX' makes that batch fail.
        HostTestSupport.sql("DELETE FROM STIM_PENDING_ITEM WHERE PERIOD = 'FCST_MTH'",
                "UPDATE STREAM_ITEM_VERSION SET CALC_METHOD = 'XX' WHERE OBJECT_ID = 'SI_B'");
        UserEventResponse response = HostTestSupport.action(CascadeCalculation.class,
                HostTestSupport.event("<data/>", "STIM_PENDING_NO=5", "USER_ID=u2", "RUN_IMMEDIATE=Y"));
        // Even with RUN_IMMEDIATE=Y the response stays at status 0; the failure is reported on the
        // pending item and in the run log's closing entry instead.
        assertEquals(0, response.getStatusCode());
        assertEquals(Arrays.asList("SI_SRC, FAILURE, Cannot create object for result., u2"), HostTestSupport.rows(
                "SELECT OBJECT_ID, STATUS_CODE, CASCADE_MSG, LAST_UPDATED_BY FROM STIM_PENDING_ITEM"));
        // On failure both STIM_PENDING rows are kept, unlike the successful run, which clears
        // them.
        assertEquals("2", HostTestSupport.rows("SELECT COUNT(*) FROM STIM_PENDING").get(0));
        // Only the DAY batch was left, so it alone is marked ENDING.
        assertEquals(Arrays.asList("EcDp_Stim_Util.SetPendingCalcStatus(5, DAY, ENDING)"), calls());
        assertTrue(HostTestSupport.calls().contains(finished("ERROR. Cannot create object for result.")));
    }

    @Test
    public void cascadeCalculationBusinessActionSchedulesTheCalculation() throws Exception {
        // FA1 becomes the scheduled trigger's group.
        HostTestSupport.sql("INSERT INTO EC_FUNCTIONAL_AREA VALUES ('EC', 'FA1')");
        UserEvent event = HostTestSupport.event("<data/>");
        assertEquals(0, HostTestSupport.action(CascadeCalculationBusinessAction.class, event,
                "<args><arg name='STIM_PENDING_NO' value='5' valuetype='constant'/>"
                + "<arg name='PERIOD' value='DAY' valuetype='constant'/></args>").getStatusCode());
        // The action leaves its schedule as a document in the event parameter
        // TRIGGER_ACTION_OBJECT: job CascadeCalculation, group FA1, pending number 5, the event
        // user tester, RUN_IMMEDIATE Y and the PERIOD argument DAY.
        Document trigger = (Document) event.getParmeters().get("TRIGGER_ACTION_OBJECT");
        assertEquals("CascadeCalculation FA1 5 tester Y DAY", trigger.valueOf("concat(/action/arg[@name='job']/@value,"
                + " ' ', /action/arg[@name='group']/@value, ' ', //action[@name='REVN_CascadeCalculation']/arg[1]/@value,"
                + " ' ', //arg[@name='USER_ID']/@value, ' ', //arg[@name='RUN_IMMEDIATE']/@value,"
                + " ' ', //arg[@name='PERIOD']/@value)"));
    }

    @Test
    public void runAccrualReversalLogsTheRunOnAFreeDaytimeAndCascadesThePendingJobs() throws Exception {
        values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        HostTestSupport.sql("INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME) VALUES ('SI_SRC', 'DAY', DATE '2020-01-15')",
                "INSERT INTO OFFICIAL_REPORT_HISTORY VALUES ('EC', DATE '2020-01-31', 'ACCRUAL_REVERSAL', 'earlier')");
        UserEventResponse response = HostTestSupport.action(RunAccrualReversal.class, HostTestSupport.event(
                "<data><object name='ACCRUAL'><property name='DAYTIME' datavalue='2020-01-31T00:00:00'/></object></data>"));
        assertEquals(0, response.getStatusCode());
        // The accrual quantities are updated with the run's date and user before any other
        // business call.
        assertEquals("EcDp_Contract.UpdAllAccrualQtyInVO(2020-01-31 00:00:00, tester)", calls().get(0));
        assertEquals(Arrays.asList("2020-01-31 00:00:00, earlier", "2020-01-31 00:00:01, tester"), HostTestSupport.rows(
                "SELECT DAYTIME, REPORT_NAME FROM OFFICIAL_REPORT_HISTORY ORDER BY DAYTIME"));
        // The pending cascade then gives B 1200 * 0.25 = 300.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, tester"), HostTestSupport.rows(B_DAY));
    }

    /** A daytime that is not an ISO date is rejected. */
    @Test
    public void runAccrualReversalRejectsADaytimeThatIsNoIsoDate() throws Exception {
        UserEventResponse response = HostTestSupport.action(RunAccrualReversal.class, HostTestSupport.event(
                "<data><object name='ACCRUAL'><property name='DAYTIME' datavalue='31.01.2020'/></object></data>"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Date incorrect, please correct and rerun", response.getText());
        // The size check counts run-log calls too, so the date is rejected before anything is
        // called, the log's creation included.
        assertEquals(0, HostTestSupport.calls().size());
    }
}
