/*
 * Tests the forecast save actions by building event documents of object and property elements with
 * obj, p and mp, firing each action through HostTestSupport and checking the status code, the
 * procedure calls recorded in order, table rows, or how the action rewrote the event document.
 * Rows put into EC_CALL_RESULT set what a named call returns, and tests that seed an error text
 * there expect status 2 where a clean run gives 0. The documents MONTHS, NET_QTY and SPLIT are
 * shared by several tests, and adjustmentSetup seeds the product and member rows the adjustment
 * actions read.
 */
package com.ec.revn.fc;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;
import com.ec.revn.fc.model.ejb.*;
import com.ec.revn.vo.model.ejb.PostFcstUpdateBusinessAction;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The forecast save actions on the stand-in host: calls of EcDp_Revn_Forecast, rows, documents. */
public class FcActionsTest {
    /** Two modified month rows (the second an Adjustment) and an unchanged one. */
    private static final String MONTHS = "<data>"
            + obj("modify", p("MEMBER_NO", "7") + p("DAYTIME", "2020-03-01T00:00:00") + p("STATUS", "PLAN")
                    + p("BASE_PRICE", "50.5") + p("DIFFERENTIAL", " ") + p("FOREX", "1.1"))
            + obj("modify", p("MEMBER_NO", "8") + p("DAYTIME", "2020-04-01T00:00:00") + p("STATUS", "Adjustment")
                    + p("BASE_PRICE", "") + p("DIFFERENTIAL", "-2") + p("FOREX", ""))
            + obj("unchanged", p("MEMBER_NO", "9") + p("DAYTIME", "2020-05-01T00:00:00")) + "</data>";
    /** A forecast row with a net quantity and an emptied one, and the prior year row likewise. */
    private static final String NET_QTY = "<data>"
            + obj("modify", p("OBJECT_ID", "FC1") + p("DAYTIME", "2020-03-01T00:00:00")
                    + mp("PRODUCT1|CTX_7", "120.5") + mp("PRODUCT2|CTX_8", "") + p("PRODUCT3|CTX_9", "1"))
            + obj("modify", p("OBJECT_ID", "PYA_OBJECT_ID") + p("DAYTIME", "1900-01-01T00:00:00")
                    + mp("PRODUCT1|CTX_7", "3") + mp("PRODUCT2|CTX_8", "")) + "</data>";

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one starts from a freshly started host before its own
        // seed rows.
        HostTestSupport.start();
    }

    @Test
    public void deleteForecastDeletesAndDropsTheDeletedObjects() throws Exception {
        // FC2 is unchanged, so only FC1 and FC3 should be deleted.
        UserEvent event = HostTestSupport.event("<data>" + obj("delete", p("OBJECT_ID", "FC1"))
                + obj("unchanged", p("OBJECT_ID", "FC2")) + obj("delete", p("OBJECT_ID", "FC3")) + "</data>");
        assertEquals(0, HostTestSupport.action(DeleteForecastBusinessAction.class, event).getStatusCode());
        // One call per deleted object in document order, each with the user tester after the
        // object id.
        assertEquals(Arrays.asList("EcDp_Revn_Forecast.delFcstObj(FC1, tester)",
                "EcDp_Revn_Forecast.delFcstObj(FC3, tester)"), HostTestSupport.calls());
        // The deleted objects are dropped from the event document, leaving only FC2.
        assertEquals(1, event.getDocument().selectNodes("/data/object").size());
    }

    @Test
    public void deleteForecastKeepsTheFailureOfAnEarlierObject() throws Exception {
        // Seeds a failure for the delete of FC1, the first object only.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Revn_Forecast.delFcstObj', 'FC1,%',"
                + " 'ORA-20001: Forecast is locked')");
        UserEvent event = HostTestSupport.event("<data>" + obj("delete", p("OBJECT_ID", "FC1"))
                + obj("delete", p("OBJECT_ID", "FC3")) + "</data>");
        // Status 2 holds even though FC3, after the failing object, has no error seeded.
        assertEquals(2, HostTestSupport.action(DeleteForecastBusinessAction.class, event).getStatusCode());
    }

    @Test
    public void postUpdFcstRevnQuantities() throws Exception {
        // Each of these tests passes true when the Adjustment row is to get a call too and false
        // when it is to be skipped.
        assertMonthCalls(PostUpdFcstRevnQuantitiesBusinessAction.class, "postUpdateFcstRevnQuantities", true);
    }

    @Test
    public void updFcstGPurchPrice() throws Exception {
        assertMonthCalls(UpdFcstGPurchPriceBusinessAction.class, "updateFcstGPurchPrice", true);
    }

    @Test
    public void updFcstGPurchQuantities() throws Exception {
        assertMonthCalls(UpdFcstGPurchQuantitiesBusinessAction.class, "updateFcstGPurchQuantities", true);
    }

    @Test
    public void updFcstGPurchRevenue() throws Exception {
        assertMonthCalls(UpdFcstGPurchRevenueBusinessAction.class, "updateFcstGPurchRevenue", true);
    }

    @Test
    public void updFcstGSalesPrice() throws Exception {
        assertMonthCalls(UpdFcstGSalesPriceBusinessAction.class, "updateFcstGSalesPrices", true);
    }

    @Test
    public void updFcstGSalesQuantitiesSkipsAdjustments() throws Exception {
        // false: the Adjustment row of member 8 must get no call.
        assertMonthCalls(UpdFcstGSalesQuantitiesBusinessAction.class, "updateFcstGSalesQuantities", false);
    }

    @Test
    public void updFcstGSalesRevenue() throws Exception {
        assertMonthCalls(UpdFcstGSalesRevenueBusinessAction.class, "updateFcstGSalesRevenue", true);
    }

    @Test
    public void updFcstLiquidQuantitiesSkipsAdjustments() throws Exception {
        assertMonthCalls(UpdFcstLiquidQuantitiesBusinessAction.class, "updateFcstLiquidQuantities", false);
    }

    @Test
    public void updFcstLiquidRevenue() throws Exception {
        assertMonthCalls(UpdFcstLiquidRevenueBusinessAction.class, "updateFcstLiquidRevenueValues", true);
    }

    @Test
    public void updFcstLiquidPriceSendsEmptyPricesAsNull() throws Exception {
        // Blank and empty prices go as null: row 7 sends DIFFERENTIAL " " as null, and row 8 sends
        // empty BASE_PRICE and FOREX as null with -2 as -2.0; the unchanged row 9 gets no call.
        assertEquals(0, HostTestSupport.action(UpdFcstLiquidPriceBusinessAction.class,
                HostTestSupport.event(MONTHS)).getStatusCode());
        assertEquals(Arrays.asList(
                "EcDp_Revn_Forecast.updFcstLiquidPrices(7.0, 2020-03-01 00:00:00, 50.5, null, 1.1)",
                "EcDp_Revn_Forecast.updFcstLiquidPrices(8.0, 2020-04-01 00:00:00, null, -2.0, null)"),
                HostTestSupport.calls());
    }

    @Test
    public void postUpdateNetQtyPostsSetQuantitiesAndUpdatesEmptiedOnes() throws Exception {
        // Each modified property named PRODUCT|CTX_n gives a call with n as the second argument: a
        // value posts it, an empty value calls updNetQty without one; PRODUCT3 is not modified and
        // gets no call, and the PYA_OBJECT_ID row goes to updPyaQty.
        assertEquals(0, HostTestSupport.action(PostUpdateNetQtyBusinessAction.class,
                HostTestSupport.event(NET_QTY)).getStatusCode());
        assertEquals(Arrays.asList(
                "EcDp_Revn_Forecast.postUpdNetQty(FC1, 7, 2020-03-01T00:00:00, tester, 120.5)",
                "EcDp_Revn_Forecast.updNetQty(FC1, 8, 2020-03-01T00:00:00, tester)",
                "EcDp_Revn_Forecast.updPyaQty(7, tester, 3.0)",
                "EcDp_Revn_Forecast.updPyaQty(8, tester)"), HostTestSupport.calls());
    }

    @Test
    public void updateNetQtySavesEachModifiedQuantity() throws Exception {
        // Unlike the post action, a set value also goes to updNetQty, with the value as last
        // argument.
        assertEquals(0, HostTestSupport.action(UpdateNetQtyBusinessAction.class,
                HostTestSupport.event(NET_QTY)).getStatusCode());
        assertEquals(Arrays.asList(
                "EcDp_Revn_Forecast.updNetQty(FC1, 7, 2020-03-01T00:00:00, tester, 120.5)",
                "EcDp_Revn_Forecast.updNetQty(FC1, 8, 2020-03-01T00:00:00, tester)",
                "EcDp_Revn_Forecast.updPyaQty(7, tester, 3.0)",
                "EcDp_Revn_Forecast.updPyaQty(8, tester)"), HostTestSupport.calls());
    }

    @Test
    public void postUpdateNetQtyKeepsTheFailureOfAnEarlierProperty() throws Exception {
        // The failure is seeded for the call on FC1 and context 7, the first modified property.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Revn_Forecast.postUpdNetQty', 'FC1, 7,%',"
                + " 'ORA-20001: Month is closed')");
        // The later properties carry no error, yet status 2 is expected.
        assertEquals(2, HostTestSupport.action(PostUpdateNetQtyBusinessAction.class,
                HostTestSupport.event(NET_QTY)).getStatusCode());
    }

    @Test
    public void updateNetQtyKeepsTheFailureOfAnEarlierProperty() throws Exception {
        // Same seed as above, aimed at updNetQty.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Revn_Forecast.updNetQty', 'FC1, 7,%',"
                + " 'ORA-20001: Month is closed')");
        assertEquals(2, HostTestSupport.action(UpdateNetQtyBusinessAction.class,
                HostTestSupport.event(NET_QTY)).getStatusCode());
    }

    @Test
    public void postFcstUpdateRunsForTheFirstRowWithAForecast() throws Exception {
        // The first row has an empty FORECAST_ID, so the call is expected only for the second row,
        // FC1.
        UserEvent event = HostTestSupport.event("<data>"
                + obj("unchanged", p("FORECAST_ID", "") + p("DAYTIME", "2020-01-01T00:00:00") + p("OBJECT_ID", "SI0"))
                + obj("unchanged", p("FORECAST_ID", "FC1") + p("DAYTIME", "2020-02-01T00:00:00") + p("OBJECT_ID", "SI1"))
                + "</data>");
        assertEquals(0, HostTestSupport.action(PostFcstUpdateBusinessAction.class, event).getStatusCode());
        // The row's OBJECT_ID SI1 is passed last, with null for member and value.
        assertEquals(Arrays.asList("EcDp_Revn_Forecast.postUpdNetQty(FC1, null, 2020-02-01T00:00:00, tester, null, SI1)"),
                HostTestSupport.calls());
    }

    @Test
    public void saveForecastValuesUpdatesTheMonthAndYearTables() throws Exception {
        // Both tables start with NET_QTY 1 and LOCAL_NET_REVENUE 2.
        HostTestSupport.sql(
                "INSERT INTO FCST_MTH_STATUS (OBJECT_ID, MEMBER_NO, DAYTIME, NET_QTY, LOCAL_NET_REVENUE)"
                        + " VALUES ('FC1', 7, DATE '2020-03-01', 1, 2)",
                "INSERT INTO FCST_YR_STATUS (OBJECT_ID, MEMBER_NO, DAYTIME, NET_QTY, LOCAL_NET_REVENUE)"
                        + " VALUES ('FC1', 7, DATE '2020-01-01', 1, 2)");
        // SORT_ORDER 10_MTH sends the first object to the month table and 20_YR the second to the
        // year table.
        UserEventResponse response = HostTestSupport.action(SaveForecastValuesBusinessAction.class,
                HostTestSupport.event("<data>"
                        + obj("modify", p("OBJECT_ID", "FC1") + p("SORT_ORDER", "10_MTH") + p("MEMBER_NO", "7")
                                + p("DAYTIME", "2020-03-01T00:00:00") + mp("NET_QTY", "150.25") + mp("NET_REVENUE", " "))
                        + obj("modify", p("OBJECT_ID", "FC1") + p("SORT_ORDER", "20_YR") + p("MEMBER_NO", "7")
                                + p("DAYTIME", "2020-01-01T00:00:00") + mp("NET_REVENUE", "99"))
                        + "</data>"));
        assertEquals(0, response.getStatusCode());
        // The blank NET_REVENUE clears LOCAL_NET_REVENUE to null in the month row.
        assertEquals(Arrays.asList("150.25, null"),
                HostTestSupport.rows("SELECT NET_QTY, LOCAL_NET_REVENUE FROM FCST_MTH_STATUS"));
        // Only NET_REVENUE is modified on the year row, so NET_QTY keeps its seeded 1.
        assertEquals(Arrays.asList("1, 99"), HostTestSupport.rows("SELECT NET_QTY, LOCAL_NET_REVENUE FROM FCST_YR_STATUS"));
    }

    @Test
    public void postProcessSplitSharesMarksTheCreatedRowsOnceTheMonthsAddUp() throws Exception {
        // February's shares become 0.5 + 0.5, so both months add up to 1.
        splitShares(0.5);
        UserEventResponse response = HostTestSupport.action(PostProcessSplitShares.class, HostTestSupport.event(SPLIT));
        assertEquals(0, response.getStatusCode());
        // Only the created January row is marked with the class name, not the unchanged February
        // row.
        assertEquals(Arrays.asList("2020-01-01 00:00:00, SIO_TERM"), HostTestSupport.rows(
                "SELECT DAYTIME, SPLIT_MEMBER_ID FROM SPLIT_KEY_SETUP WHERE CLASS_NAME = 'SPLIT_SPLIT_ITEM_OTHER'"));
    }

    /** A month whose shares do not add up to 100 % is rejected. */
    @Test
    public void postProcessSplitSharesRejectsAMonthThatDoesNotAddUp() throws Exception {
        // February's shares become 0.5 + 0.4 = 0.9, shown as 90.0 in the message.
        splitShares(0.4);
        UserEventResponse response = HostTestSupport.action(PostProcessSplitShares.class, HostTestSupport.event(SPLIT));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Split shares for month 2020-02 (90.0) do not add up to 100 %.", response.getText());
        // COUNT of CLASS_NAME counts non-null names, so 0 means not even the created January row
        // was marked.
        assertEquals("0", HostTestSupport.rows("SELECT COUNT(CLASS_NAME) FROM SPLIT_KEY_SETUP").get(0));
    }

    @Test
    public void updateAdjustmentStreamItemTurnsCreateAndRemoveIntoModify() throws Exception {
        adjustmentSetup();
        // The new object's stream item name and description, both marked create.
        String si = p("STREAM_ITEM_NAME", "Adj", "create") + p("STREAM_ITEM_DESC", "Adj item", "create");
        UserEvent event = HostTestSupport.event("<data>"
                + obj("create", "<id/>" + keys("P1", "create") + p("STREAM_ITEM_ID", "SI_ADJ", "create") + si)
                + obj("remove", "<id>FC1$LIQUID$P2</id>" + keys("P2", null) + p("STREAM_ITEM_ID", "SI_OLD")) + "</data>");
        // The created object has an empty id and the removed one the id FC1$LIQUID$P2, made of the
        // three keys joined by $.
        assertEquals(0, HostTestSupport.action(UpdateAdjustmentStreamItemBusinessAction.class, event).getStatusCode());
        String created = "concat(id, ' ', @status, ' ', property[@name='STREAM_ITEM_ID']/@status, ' ',"
                + " property[@name='PRODUCT_ID']/@status)";
        // The created object gets the id FC1$LIQUID$P1 from its keys and becomes modify with its
        // stream item property, while PRODUCT_ID stays unchanged.
        assertEquals("FC1$LIQUID$P1 modify modify unchanged", event.getDocument().selectSingleNode("/data/object[1]").valueOf(created));
        String removed = "concat(@status, ' [', property[@name='STREAM_ITEM_ID']/@datavalue, '] ',"
                + " property[@name='STREAM_ITEM_ID']/@status, ' ', property[@name='PRODUCT_ID']/@status)";
        // The removed object becomes modify with an emptied stream item value instead of being
        // removed.
        assertEquals("modify [] modify unchanged", event.getDocument().selectSingleNode("/data/object[2]").valueOf(removed));
    }

    @Test
    public void updateAdjustmentStreamItem2SetsAndClearsTheCopyColumn() throws Exception {
        // P1's copy column gets SI_ADJ and P2's SI_OLD is cleared to null.
        assertEquals(Arrays.asList("P1, SI_ADJ", "P2, null"), adjustment(UpdateAdjustmentStreamItemBusinessAction2.class,
                "CPY_ADJ_STREAM_ITEM_ID"));
    }

    @Test
    public void updateAdjustmentStreamItem3SetsAndClearsTheFullColumn() throws Exception {
        assertEquals(Arrays.asList("P1, SI_ADJ", "P2, null"), adjustment(UpdateAdjustmentStreamItemBusinessAction3.class,
                "FULL_ADJ_STREAM_ITEM_ID"));
    }

    @Test
    public void updateAdjustmentStreamItem2KeepsTheIdOfAProductThatHasOne() throws Exception {
        adjustmentSetup();
        // P2 already has SI_OLD in the copy column.
        UserEventResponse response = HostTestSupport.action(UpdateAdjustmentStreamItemBusinessAction2.class,
                HostTestSupport.event("<data>" + obj("create", keys("P2", null) + p("CPY_ADJ_STREAM_ITEM_ID", "SI_ADJ")) + "</data>"));
        // The create is refused with status 2 and the row keeps SI_OLD.
        assertEquals(2, response.getStatusCode());
        assertEquals(Arrays.asList("SI_OLD"),
                HostTestSupport.rows("SELECT CPY_ADJ_STREAM_ITEM_ID FROM FCST_PRODUCT_SETUP WHERE PRODUCT_ID = 'P2'"));
    }

    @Test
    public void updateAdjustmentStreamItem3WritesNoIdThatAFieldProductUses() throws Exception {
        adjustmentSetup();
        // SI_FIELD is the stream item of P1's FIELD_PRODUCT member.
        UserEventResponse response = HostTestSupport.action(UpdateAdjustmentStreamItemBusinessAction3.class,
                HostTestSupport.event("<data>" + obj("create", keys("P1", null) + p("FULL_ADJ_STREAM_ITEM_ID", "SI_FIELD")) + "</data>"));
        // The action refuses with status 2 and P1's full column stays null.
        assertEquals(2, response.getStatusCode());
        assertEquals(Arrays.asList("null"),
                HostTestSupport.rows("SELECT FULL_ADJ_STREAM_ITEM_ID FROM FCST_PRODUCT_SETUP WHERE PRODUCT_ID = 'P1'"));
    }

    /**
     * One created January row and one unchanged February row for SK1; postProcessSplitShares
     * checks each month's shares.
     */
    private static final String SPLIT = "<data>"
            + obj("create", p("OBJECT_ID", "SK1") + p("DAYTIME", "2020-01-01T00:00:00") + p("SPLIT_MEMBER_ID", "SIO_TERM"))
            + obj("unchanged", p("OBJECT_ID", "SK1") + p("DAYTIME", "2020-02-01T00:00:00") + p("SPLIT_MEMBER_ID", "SIO_SPOT"))
            + "</data>";

    /** January's TERM and SPOT shares add up to 1, February's to 0.5 + the given spot share. */
    private static void splitShares(double februarySpot) throws Exception {
        // The first two rows make object_id_by_uk answer SIO_TERM for TERM and SIO_SPOT for SPOT;
        // January's shares are 0.6 + 0.4.
        HostTestSupport.sql(
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Split_Item_Other.object_id_by_uk', 'TERM', 'SIO_TERM')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Split_Item_Other.object_id_by_uk', 'SPOT', 'SIO_SPOT')",
                "INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID, DAYTIME, SPLIT_MEMBER_ID, SPLIT_SHARE_MTH) VALUES"
                        + " ('SK1', DATE '2020-01-01', 'SIO_TERM', 0.6), ('SK1', DATE '2020-01-01', 'SIO_SPOT', 0.4),"
                        + " ('SK1', DATE '2020-02-01', 'SIO_TERM', 0.5), ('SK1', DATE '2020-02-01', 'SIO_SPOT', " + februarySpot + ")");
    }

    private static void adjustmentSetup() throws Exception {
        // P1 has no stream items and P2 has SI_OLD in all three columns; the member row ties
        // SI_FIELD to P1 as a FIELD_PRODUCT.
        HostTestSupport.sql("INSERT INTO FCST_PRODUCT_SETUP (OBJECT_ID, PRODUCT_ID, PRODUCT_COLLECTION_TYPE, STREAM_ITEM_ID,"
                + " CPY_ADJ_STREAM_ITEM_ID, FULL_ADJ_STREAM_ITEM_ID) VALUES ('FC1', 'P1', 'LIQUID', null, null, null),"
                + " ('FC1', 'P2', 'LIQUID', 'SI_OLD', 'SI_OLD', 'SI_OLD')",
                "INSERT INTO FCST_MEMBER (OBJECT_ID, PRODUCT_ID, MEMBER_TYPE, STREAM_ITEM_ID)"
                        + " VALUES ('FC1', 'P1', 'FIELD_PRODUCT', 'SI_FIELD')");
    }

    /** Creates the column's stream item of P1 and removes that of P2; the column per product after. */
    private static Object adjustment(Class<?> type, String column) throws Exception {
        adjustmentSetup();
        // Statuses go on the objects only; key and column properties have no status attribute.
        UserEventResponse response = HostTestSupport.action(type, HostTestSupport.event("<data>"
                + obj("create", keys("P1", null) + p(column, "SI_ADJ")) + obj("remove", keys("P2", null) + p(column, "SI_OLD"))
                + "</data>"));
        assertEquals(0, response.getStatusCode());
        // Returns the column value per product as "PRODUCT_ID, value" strings, P1 first.
        return HostTestSupport.rows("SELECT PRODUCT_ID, " + column + " FROM FCST_PRODUCT_SETUP ORDER BY PRODUCT_ID");
    }

    private static String keys(String product, String status) {
        // Gives all three key properties the same status; null leaves the status attribute out.
        return p("OBJECT_ID", "FC1", status) + p("PRODUCT_COLLECTION_TYPE", "LIQUID", status) + p("PRODUCT_ID", product, status);
    }

    /** Runs the action on MONTHS: one call per modified row, without the Adjustment row if skipped. */
    private static void assertMonthCalls(Class<?> type, String procedure, boolean adjustmentToo) throws Exception {
        // Only modify rows call: MEMBER_NO goes as 7.0 and DAYTIME with a space in place of the T;
        // the unchanged row 9 never calls.
        assertEquals(0, HostTestSupport.action(type, HostTestSupport.event(MONTHS)).getStatusCode());
        String call = "EcDp_Revn_Forecast." + procedure;
        assertEquals(adjustmentToo
                ? Arrays.asList(call + "(7.0, 2020-03-01 00:00:00)", call + "(8.0, 2020-04-01 00:00:00)")
                : Arrays.asList(call + "(7.0, 2020-03-01 00:00:00)"), HostTestSupport.calls());
    }

    static String obj(String status, String body) {
        // Every object is named FCST; the actions tell rows apart by the status attribute and
        // properties.
        return "<object name='FCST' status='" + status + "'>" + body + "</object>";
    }

    static String p(String name, String value) {
        return p(name, value, null);
    }

    static String p(String name, String value, String status) {
        // Value and status go into single-quoted attributes as given.
        return "<property name='" + name + "' datavalue='" + value + "'" + (status == null ? "" : " status='" + status + "'")
                + "/>";
    }

    private static String mp(String name, String value) {
        // Marks a property modify; the net quantity actions call only for these, so a plain p,
        // like PRODUCT3, gets no call.
        return p(name, value, "modify");
    }
}
