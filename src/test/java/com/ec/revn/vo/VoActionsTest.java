/*
 * Each test seeds rows with SQL, builds a user event from XML text and runs one vo business action
 * through HostTestSupport.action. It then checks the status code or response text, the database
 * calls reported by HostTestSupport.calls() or CascadeJobsTest.calls(), table rows, or the event
 * document the action changed in place. Canned function results come from EC_CALL_RESULT rows. The
 * helpers p, obj and request build the XML fragments, and pending and pendingCascade seed fixtures
 * shared by several tests.
 */
package com.ec.revn.vo;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;
import com.ec.revn.vo.model.ejb.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The accrual, conversion factor, calculation method and pending item actions of vo on the stand-in host. */
public class VoActionsTest {
    /**
     * Runs before every test, so each test starts from a started host plus the rows of
     * CascadeJobsTest.STREAM_ITEMS.
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
        HostTestSupport.sql(CascadeJobsTest.STREAM_ITEMS);
    }

    /**
     * Values go into single-quoted attributes without escaping, so a value must not contain a
     * quote, '<' or '&'.
     */
    private static String p(String name, String value) {
        return "<property name='" + name + "' datavalue='" + value + "'/>";
    }

    /**
     * The object is always named STIM_PENDING, and its status attribute (remove, modify,
     * unchanged) tells the pending actions what to do with it.
     */
    private static String obj(String status, String properties) {
        return "<object name='STIM_PENDING' status='" + status + "'>" + properties + "</object>";
    }

    /**
     * For example, request("SI_B", "2020-01-15T00:00:00", "DAY") gives the request element with
     * those three children in this order.
     */
    private static String request(String objectId, String daytime, String type) {
        return "<request><OBJECT_ID>" + objectId + "</OBJECT_ID><DAYTIME>" + daytime + "</DAYTIME><TYPE>" + type
                + "</TYPE></request>";
    }

    /**
     * Seeds three headers, (5, MTH), (5, DAY) and (6, MTH), and four READY items: SI_A and SI_B
     * under 5 MTH, SI_A under 5 DAY and SI_C under 6 MTH.
     */
    private static void pending() throws Exception {
        HostTestSupport.sql("INSERT INTO STIM_PENDING VALUES (5, 'MTH', 'Stream Item'), (5, 'DAY', 'Stream Item'),"
                + " (6, 'MTH', 'Split Key')",
                "INSERT INTO STIM_PENDING_ITEM (STIM_PENDING_NO, PERIOD, OBJECT_ID, DAYTIME, STATUS_CODE)"
                + " VALUES (5, 'MTH', 'SI_A', DATE '2020-01-01', 'READY'), (5, 'MTH', 'SI_B', DATE '2020-02-01', 'READY'),"
                + " (5, 'DAY', 'SI_A', DATE '2020-01-15', 'READY'), (6, 'MTH', 'SI_C', DATE '2020-03-01', 'READY')");
    }

    /** SRC and B on 2020-01-15 and a pending synchronous job of SRC for user u1. */
    private static void pendingCascade() throws Exception {
        CascadeJobsTest.values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        // The queued job of user u1 lets the action tests check that it is processed: the expected
        // B_DAY row keeps u1 as its last updater.
        HostTestSupport.sql("INSERT INTO STIM_CASCADE (OBJECT_ID, PERIOD, DAYTIME, USER_ID)"
                + " VALUES ('SI_SRC', 'DAY', DATE '2020-01-15', 'u1')");
    }

    @Test
    public void accrualFillsTheEmptyQuantitiesInUse() throws Exception {
        // The two key rows give STIM_DAY_VALUE the keys OBJECT_ID then DAYTIME, so the id
        // SI_A$2020-01-15T00:00:00 splits into those two values.
        HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER)"
                + " VALUES ('STIM_DAY_VALUE', 'OBJECT_ID', 'Y', 1), ('STIM_DAY_VALUE', 'DAYTIME', 'Y', 2)",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Stream_Item.GetDayAccrualMass', NULL, '1250.5')");
        // SI_A is an accrual with an empty mass in use and a volume of 99, while SI_B is FINAL.
        UserEvent event = HostTestSupport.event("<data><object name='STIM_DAY_VALUE'><id>SI_A$2020-01-15T00:00:00</id>"
                + p("STATUS", "ACCRUAL") + p("CONVERSION_METHOD", "CALCULATED") + p("USE_MASS_IND", "Y")
                + p("MASS_UOM_CODE", "MT") + p("NET_MASS_VALUE", "") + p("USE_VOLUME_IND", "Y")
                + p("VOLUME_UOM_CODE", "SM3") + p("NET_VOLUME_VALUE", "99") + "</object>"
                + "<object name='STIM_DAY_VALUE'><id>SI_B$2020-01-15T00:00:00</id>" + p("STATUS", "FINAL") + "</object></data>");
        assertEquals(0, HostTestSupport.action(AccrualBusinessAction.class, event).getStatusCode());
        // Exactly one call is expected, for SI_A's mass in MT: neither the FINAL SI_B nor the
        // filled volume triggers a lookup.
        assertEquals(Arrays.asList("EcDp_Stream_Item.GetDayAccrualMass(SI_A, 2020-01-15, MT)"), HostTestSupport.calls());
        // The concat joins the mass value, the mass property's status and the volume value with
        // spaces, so the mass gets the canned 1250.5 and is marked modify, while 99 is kept.
        assertEquals("1250.5 modify 99", event.getDocument().valueOf("concat(//property[@name='NET_MASS_VALUE']/@datavalue,"
                + " ' ', //property[@name='NET_MASS_VALUE']/@status, ' ', //property[@name='NET_VOLUME_VALUE']/@datavalue)"));
    }

    @Test
    public void accrualToFinalFinalizesTheDaysInterfacedAccrualsAndQueuesTheirCascade() throws Exception {
        // All three rows are ACCRUAL: SI_A is on the queried day with IP, SI_B is on that day with
        // FO, and SI_C is on the next day with IP.
        HostTestSupport.sql("INSERT INTO DV_STIM_DAY_VALUE VALUES ('SI_A', 'A', DATE '2020-01-15', 'IP', 'ACCRUAL', NULL),"
                + " ('SI_B', 'B', DATE '2020-01-15', 'FO', 'ACCRUAL', NULL), ('SI_C', 'C', DATE '2020-01-16', 'IP', 'ACCRUAL', NULL)");
        UserEventResponse response = HostTestSupport.action(AccrualToFinalBusinessAction.class,
                HostTestSupport.event(request("ALL", "2020-01-15T00:00:00", "DAILY_QUERY_INPUT")));
        assertEquals(0, response.getStatusCode());
        // Only SI_A is finalized and stamped with tester, so the fourth column and the day each
        // keep a row out.
        assertEquals(Arrays.asList("SI_A, FINAL, tester", "SI_B, ACCRUAL, null", "SI_C, ACCRUAL, null"),
                HostTestSupport.rows("SELECT OBJECT_ID, STATUS, LAST_UPDATED_BY FROM DV_STIM_DAY_VALUE ORDER BY OBJECT_ID"));
        // Exactly one cascade job is queued, for the finalized SI_A on that day.
        assertEquals(Arrays.asList("SI_A, DAY, 2020-01-15 00:00:00"),
                HostTestSupport.rows("SELECT OBJECT_ID, PERIOD, DAYTIME FROM STIM_CASCADE"));
    }

    @Test
    public void deleteSIPendingDeletesTheRemovedPendingNumbersOfThePeriod() throws Exception {
        pending();
        assertEquals(0, HostTestSupport.action(DeleteSIPendingBusinessAction.class, HostTestSupport.event("<data>"
                + obj("remove", p("STIM_PENDING_NO", "5") + p("PERIOD", "MTH"))
                + obj("unchanged", p("STIM_PENDING_NO", "6") + p("PERIOD", "MTH")) + "</data>")).getStatusCode());
        // Removal is by number and period, so 5 DAY survives next to the untouched 6 MTH.
        assertEquals(Arrays.asList("5, DAY", "6, MTH"),
                HostTestSupport.rows("SELECT STIM_PENDING_NO, PERIOD FROM STIM_PENDING ORDER BY 1"));
        // Both 5 MTH items (SI_A and SI_B) go, while SI_A of 5 DAY and SI_C of 6 stay.
        assertEquals(Arrays.asList("SI_A", "SI_C"),
                HostTestSupport.rows("SELECT OBJECT_ID FROM STIM_PENDING_ITEM ORDER BY 1"));
    }

    @Test
    public void saveSIPendingStatusUpdatesAndRemovesMonthsAndEmptiedHeaders() throws Exception {
        pending();
        // Changes SI_B's February item to DELAY and removes the only item of 6 MTH and SI_A's
        // January item of 5 MTH.
        assertEquals(0, HostTestSupport.action(SaveSIPendingStatusBusinessAction.class, HostTestSupport.event("<data>"
                + obj("modify", p("STIM_PENDING_NO", "5") + p("DAYTIME", "2020-02-01T00:00:00")
                        + p("STATUS_CODE", "DELAY") + p("PERIOD", "MTH"))
                + obj("remove", p("STIM_PENDING_NO", "6") + p("DAYTIME", "2020-03-01T00:00:00") + p("PERIOD", "MTH"))
                + obj("remove", p("STIM_PENDING_NO", "5") + p("DAYTIME", "2020-01-01T00:00:00") + p("PERIOD", "MTH"))
                + "</data>")).getStatusCode());
        // 6 MTH loses its header because no items are left, while 5 MTH keeps its header for the
        // remaining SI_B item.
        assertEquals(Arrays.asList("5, DAY", "5, MTH"),
                HostTestSupport.rows("SELECT STIM_PENDING_NO, PERIOD FROM STIM_PENDING ORDER BY 1, 2"));
        // The DAY item of SI_A is untouched and stays READY.
        assertEquals(Arrays.asList("SI_A, DAY, READY", "SI_B, MTH, DELAY"), HostTestSupport.rows(
                "SELECT OBJECT_ID, PERIOD, STATUS_CODE FROM STIM_PENDING_ITEM ORDER BY 1"));
    }

    @Test
    public void prepareStreamItemDropsTheExtraInUseProperties() throws Exception {
        // Two EXTRA_IN_USE properties with values Y and N show that both are dropped whatever
        // their value.
        UserEvent event = HostTestSupport.event("<data><object name='STREAM_ITEM'>" + p("CODE", "A")
                + p("EXTRA_IN_USE", "Y") + p("EXTRA_IN_USE", "N") + "</object></data>");
        assertEquals(0, HostTestSupport.action(PrepareStreamItemBusinessAction.class, event).getStatusCode());
        // dom4j writes attributes in double quotes, hence the escaped quotes; only CODE remains.
        assertEquals("<data><object name=\"STREAM_ITEM\"><property name=\"CODE\" datavalue=\"A\"/></object></data>",
                event.getDocument().getRootElement().asXML());
    }

    @Test
    public void streamItemSplitKeySavesTheModifiedDayAndMonthComments() throws Exception {
        // The relation R1 has two modified comments and a FROMDATE in the middle of March.
        String relation = "<object name='SPLIT'>" + p("REL_OBJECT_ID", "R1") + p("FROMDATE", "2020-03-17T00:00:00")
                + "<property name='COMMENTS_DAY' status='modify' datavalue='day note'/>"
                + "<property name='COMMENTS_MTH' status='modify' datavalue='month note'/></object>";
        // R2's only comment is unchanged, so it must make no call.
        String unchanged = "<object name='SPLIT'>" + p("REL_OBJECT_ID", "R2") + p("FROMDATE", "2020-04-01T00:00:00")
                + "<property name='COMMENTS_DAY' status='unchanged' datavalue='x'/></object>";
        assertEquals(0, HostTestSupport.action(StreamItemSplitKeyBusinessAction.class,
                HostTestSupport.event("<data>" + relation + unchanged + "</data>")).getStatusCode());
        // The day comment is saved at FROMDATE itself, and the month comment at the first of that
        // month (2020-03-17 gives 2020-03-01).
        assertEquals(Arrays.asList("EcDp_Objects.SetObjRelAttrText(R1, 2020-03-17 00:00:00, COMMENTS_DAY, day note)",
                "EcDp_Objects.SetObjRelAttrText(R1, 2020-03-01 00:00:00, COMMENTS_MTH, month note)"), HostTestSupport.calls());
    }

    @Test
    public void runAccrualGeneratesTheMonthsAccrualsAndCascadesThePendingJobs() throws Exception {
        pendingCascade();
        // ARGS NULL serves the canned text for this call, and the action returns it as the
        // response text.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE)"
                + " VALUES ('EcDp_Stream_Item.GenMthAccrual', NULL, 'Accruals generated')");
        UserEventResponse response = HostTestSupport.action(RunAccrualBusinessAction.class,
                HostTestSupport.event(request("LIST1", "2020-01-17T00:00:00", "MONTHLY_LIST_INPUT")));
        assertEquals("Accruals generated", response.getText());
        // The daytime 2020-01-17 is passed as the month start 2020-01-01, and the type
        // MONTHLY_LIST_INPUT as LIST_INPUT, with tester as the user.
        assertEquals("EcDp_Stream_Item.GenMthAccrual(LIST1, 2020-01-01, LIST_INPUT, tester)",
                CascadeJobsTest.calls().get(0));
        // The expected 300 is 1200 × 0.25, the two numbers passed to CascadeJobsTest.values, and
        // u1 shows that the queued job of that user was run.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, u1"), HostTestSupport.rows(CascadeJobsTest.B_DAY));
    }

    @Test
    public void resetAllConversionFactorsResetsTheListAndCascadesThePendingJobs() throws Exception {
        pendingCascade();
        assertEquals(0, HostTestSupport.action(ResetAllConversionFactorsBusinessAction.class,
                HostTestSupport.event(request("LIST1", "2020-01-15T00:00:00", "DAILY_LIST_INPUT"))).getStatusCode());
        // Unlike the monthly case, the daytime and the type DAILY_LIST_INPUT are passed on
        // unchanged.
        assertEquals(Arrays.asList("EcDp_Stream_Item.UpdateListStrmConversionFactor(LIST1, 2020-01-15, DAILY_LIST_INPUT, tester)"),
                CascadeJobsTest.calls());
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, u1"), HostTestSupport.rows(CascadeJobsTest.B_DAY));
    }

    /** B with a BOE extra unit converted from fromUnit, its conversion factors reset. */
    private static void resetBoeExtraUnit(String fromUnit) throws Exception {
        CascadeJobsTest.values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        // Points SI_B's extra unit 1 at BOE, converted from fromUnit with factor 7.
        HostTestSupport.sql("INSERT INTO CTRL_UNIT VALUES ('BOE', 'E'), ('SM3', 'V')", "UPDATE STIM_DAY_VALUE SET"
                + " CONVERSION_METHOD = 'CONVERSION_FACTOR', EXTRA1_UOM_CODE = 'BOE', BOE_FROM_UOM_CODE = '" + fromUnit + "',"
                + " BOE_TO_UOM_CODE = 'BOE', BOE_FACTOR = 7 WHERE OBJECT_ID = 'SI_B'");
        // The status check sits inside the helper, so callers assert only on calls and rows.
        assertEquals(0, HostTestSupport.action(ResetConversionFactorsBusinessAction.class,
                HostTestSupport.event(request("SI_B", "2020-01-15T00:00:00", "DAY"))).getStatusCode());
    }

    @Test
    public void resetConversionFactorsResetsTheItemAndCascadesItsBoeExtraUnitToo() throws Exception {
        resetBoeExtraUnit("MT");
        // Only SI_B is reset, and the last argument is null.
        assertEquals(Arrays.asList("EcDp_Stream_Item.UpdateSTIMConversionFactor(SI_B, 2020-01-15, DAY, tester, null)"),
                HostTestSupport.calls());
        // This row is stamped tester instead of u1, because the action cascades the item itself.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, tester"), HostTestSupport.rows(CascadeJobsTest.B_DAY));
    }

    @Test
    public void resetConversionFactorsLeavesABoeExtraUnitEmptyWhenItsFromUnitHasNoValue() throws Exception {
        resetBoeExtraUnit("SM3");
        // The replace adds NET_EXTRA1_VALUE to the CascadeJobsTest.B_DAY query; it relies on that
        // text containing ", LAST_UPDATED_BY", or the query is left as it was.
        assertEquals(Arrays.asList("2020-01-15 00:00:00, 300, tester, null"), HostTestSupport.rows(CascadeJobsTest.B_DAY
                .replace(", LAST_UPDATED_BY", ", LAST_UPDATED_BY, NET_EXTRA1_VALUE")));
    }

    @Test
    public void resetCalcMethodTurnsAnOverwrittenSplitKeyItemBackAndRecalculatesIt() throws Exception {
        CascadeJobsTest.values("STIM_DAY_VALUE", "2020-01-15", 1200, 0.25);
        // The '%' in ARGS matches any further arguments after SI_B: the version calc method gives
        // SK and the day split share gives 0.5.
        HostTestSupport.sql("UPDATE STIM_DAY_VALUE SET CALC_METHOD = 'OW', NET_MASS_VALUE = 10 WHERE OBJECT_ID = 'SI_B'",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Stream_Item_Version.Calc_Method', 'SI_B, %', 'SK'),"
                + " ('EcDp_Stream_Item.GetSplitShareDay', 'SI_B, %', '0.5')");
        assertEquals(0, HostTestSupport.action(ResetCalcMethodBusinessAction.class,
                HostTestSupport.event(request("SI_B", "2020-01-15T00:00:00", "DAILY_STREAM_OVERVIEW"))).getStatusCode());
        // The calc method lookup comes first, with the operator <=, and then the split share of
        // the day.
        assertEquals(Arrays.asList("Ec_Stream_Item_Version.Calc_Method(SI_B, 2020-01-15, <=)",
                "EcDp_Stream_Item.GetSplitShareDay(SI_B, 2020-01-15 00:00:00)"), HostTestSupport.calls());
        // The CAST lets the recalculated mass compare as 600, and the overwritten 10 and the OW
        // method are both gone.
        assertEquals(Arrays.asList("null, 600, tester"), HostTestSupport.rows("SELECT CALC_METHOD,"
                + " CAST(NET_MASS_VALUE AS INT), LAST_UPDATED_BY FROM STIM_DAY_VALUE WHERE OBJECT_ID = 'SI_B'"));
    }
}
