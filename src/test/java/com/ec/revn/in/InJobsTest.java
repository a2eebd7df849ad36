/*
 * Runs each inventory business action and the transaction-inventory overview transformer through
 * HostTestSupport, then checks what it leaves behind. That can be the procedure calls recorded in
 * order, rows in the test database, the response's status code and text, or the rewritten XML
 * document. Each test starts the host in start and seeds tables and canned call results with sql.
 * It then builds a UserEvent from XML and request parameters and runs the action. The private
 * helpers only build SQL statements and XML fragments, and every recorded call carries tester as
 * the user.
 */
package com.ec.revn.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;
import com.ec.revn.in.model.ejb.*;
import com.ec.revn.in.model.web.TransInvOverviewTransformer;

import java.util.Arrays;
import java.util.Collections;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/** The inventory actions and the transaction-inventory overview on the stand-in host. */
public class InJobsTest {
    /** INV1 and INV3 flagged for the batch, INV2 not. */
    private static final String BATCH = "<data>" + inv("INV1", "I1", "Y") + inv("INV2", "I2", "N")
            + inv("INV3", "I3", "Y") + "</data>";

    /**
     * Runs before each test, so the seeded rows, canned answers and recorded calls that a test
     * asserts begin from what HostTestSupport.start sets up.
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /**
     * Only INV1 and INV3 of BATCH carry BATCH_PROCESS_IND Y, so exactly two ProcessInventory calls
     * are expected, in document order; the period's time of day is dropped, giving 2020-03-01.
     */
    @Test
    public void batchProcessInventoryProcessesTheFlaggedInventoriesForThePeriod() throws Exception {
        assertEquals(0, batch(BatchProcessInventoryBusinessAction.class, "2020-03-01T00:00:00").getStatusCode());
        assertEquals(Arrays.asList("EcDp_Inventory.ProcessInventory(INV1, 2020-03-01, tester)",
                "EcDp_Inventory.ProcessInventory(INV3, 2020-03-01, tester)"), HostTestSupport.calls());
    }

    /**
     * Same flagged inventories as the batch test, but this action calls CheckProduction, whose
     * recorded call has no user argument.
     */
    @Test
    public void postBatchProcessInventoryChecksTheProductionOfTheFlaggedInventories() throws Exception {
        assertEquals(0, batch(PostBatchProcessInventoryBusinessAction.class, "2020-03-01T00:00:00").getStatusCode());
        assertEquals(Arrays.asList("EcDp_Inventory.CheckProduction(INV1, 2020-03-01)",
                "EcDp_Inventory.CheckProduction(INV3, 2020-03-01)"), HostTestSupport.calls());
    }

    /**
     * February 30 does not parse, so the action answers status 1 with the code of the first
     * inventory, I1, in brackets before the parser's message; no call is recorded, so INV3 is
     * never reached.
     */
    @Test
    public void batchWithABadPeriodStopsAtTheFirstInventoryAndNamesIt() throws Exception {
        UserEventResponse response = batch(BatchProcessInventoryBusinessAction.class, "2020-02-30T00:00:00");
        assertEquals(1, response.getStatusCode());
        assertTrue(response.getText(), response.getText().contains("[INVENTORY 'I1'] Unparseable date: \"2020-02-30T00:00:00\""));
        assertEquals(Collections.emptyList(), HostTestSupport.calls());
    }

    /**
     * Only the two Y2020 rows of INV1 are summed into VerifyLayer: the fourth column gives 10 + 5
     * = 15 and the fifth 20 + 1 = 21, while the Y2019 row of hundreds adds nothing. The object
     * name INV_LAYER_UL selects UNDERLIFT, and the calls run verify, set historic, then reprocess.
     */
    @Test
    public void historicLayerFieldSaveVerifiesTheUnderliftLayerTotalsThenReprocesses() throws Exception {
        HostTestSupport.sql("INSERT INTO INV_DIST_VALUATION VALUES ('INV1', DATE '2020-03-01', 'Y2020', 10, 20, 1, 2, 3, 5)",
                "INSERT INTO INV_DIST_VALUATION VALUES ('INV1', DATE '2020-03-01', 'Y2020', 5, 1, 1, 2, 2, 5)",
                "INSERT INTO INV_DIST_VALUATION VALUES ('INV1', DATE '2020-03-01', 'Y2019', 100, 100, 100, 100, 100, 100)");
        UserEvent event = HostTestSupport.event("<data><object name='INV_LAYER_UL' status='modify'>" + p("OBJECT_ID", "INV1")
                + p("DAYTIME", "2020-03-01T00:00:00") + p("YEAR_CODE", "Y2020") + "</object></data>");
        assertEquals(0, HostTestSupport.action(HistoricLayerFieldSaveBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList(
                "EcDp_Inventory.VerifyLayer(UNDERLIFT, INV1, 2020-03-01 00:00:00, 15.0, 21.0, 1, 40.0, LAYER)",
                "EcDp_Inventory.SetInvLayerHistoric(INV1, 2020-03-01 00:00:00, tester)",
                "EcDp_Inventory.ProcessHistoricInventory(INV1, 2020-03-01 00:00:00, tester)"), HostTestSupport.calls());
    }

    /**
     * With no INV_DIST_VALUATION rows the totals come out as 0.0; each modified object runs all
     * three of its calls before the next object starts, and INV_LAYER_OL gives OVERLIFT.
     */
    @Test
    public void historicLayerFieldSaveProcessesEveryModifiedLayer() throws Exception {
        UserEvent event = HostTestSupport.event("<data><object name='INV_LAYER_UL' status='modify'>" + p("OBJECT_ID", "INV1")
                + p("DAYTIME", "2020-03-01T00:00:00") + p("YEAR_CODE", "Y2020") + "</object><object name='INV_LAYER_OL'"
                + " status='modify'>" + p("OBJECT_ID", "INV2") + p("DAYTIME", "2020-04-01T00:00:00") + p("YEAR_CODE", "Y2020")
                + "</object></data>");
        assertEquals(0, HostTestSupport.action(HistoricLayerFieldSaveBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList(
                "EcDp_Inventory.VerifyLayer(UNDERLIFT, INV1, 2020-03-01 00:00:00, 0.0, 0.0, 1, 0.0, LAYER)",
                "EcDp_Inventory.SetInvLayerHistoric(INV1, 2020-03-01 00:00:00, tester)",
                "EcDp_Inventory.ProcessHistoricInventory(INV1, 2020-03-01 00:00:00, tester)",
                "EcDp_Inventory.VerifyLayer(OVERLIFT, INV2, 2020-04-01 00:00:00, 0.0, 0.0, 1, 0.0, LAYER)",
                "EcDp_Inventory.SetInvLayerHistoric(INV2, 2020-04-01 00:00:00, tester)",
                "EcDp_Inventory.ProcessHistoricInventory(INV2, 2020-04-01 00:00:00, tester)"), HostTestSupport.calls());
    }

    /**
     * keys registers OBJECT_ID then DAYTIME as the key of INV_PROCESS_GENERAL, matching the id
     * INV1$2020-03-01T00:00:00, which splits at '$' into an object and a day. Only the object
     * marked modify reaches SetInventoryStatus; the unchanged INV2 row makes no call.
     */
    @Test
    public void inventoryLevelSetsTheStatusOfEachModifiedRowFromItsId() throws Exception {
        keys("INV_PROCESS_GENERAL");
        UserEvent event = HostTestSupport.event("<data><object status='modify'><id>INV1$2020-03-01T00:00:00</id>"
                + p("DOCUMENT_LEVEL_CODE", "VALID1") + "</object><object status='unchanged'><id>INV2$2020-03-01T00:00:00</id>"
                + p("DOCUMENT_LEVEL_CODE", "OPEN") + "</object></data>");
        assertEquals(0, HostTestSupport.action(InventoryLevelBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("EcDp_Inventory.SetInventoryStatus(INV1, 2020-03-01, VALID1, tester)"),
                HostTestSupport.calls());
    }

    /**
     * IF1 belongs to INV1 and is gone with its version row after the save, while IF9 of INV9
     * stays. The FIELD_GROUP code NORTH resolves to FG1, and its fields F1 and F2 become
     * OV_INVENTORY_FIELD rows coded I1-FIELD_ONE and I1-FIELD_TWO, dated by OBJECT_START_DATE. Of
     * INV1's two OV_INVENTORY versions, the 2019-06-01 one is expected as Pool and the 2018-01-01
     * one keeps Single Field.
     */
    @Test
    public void inventoryPostSaveRebuildsTheFieldRelationsOfAPoolFromTheFieldGroup() throws Exception {
        // The answer rows give the results of the lookups the action makes: the group id for the
        // class and code, each field's code, and the inventory id for code I1.
        HostTestSupport.sql("INSERT INTO INVENTORY_FIELD VALUES ('IF1', 'INV1', DATE '2020-01-01')",
                "INSERT INTO INVENTORY_FIELD VALUES ('IF9', 'INV9', DATE '2020-01-01')",
                "INSERT INTO INVENTORY_FIELD_VERSION VALUES ('IF1')", "INSERT INTO INVENTORY_FIELD_VERSION VALUES ('IF9')",
                "INSERT INTO FIELD_GROUP_SETUP VALUES ('F1', 'FG1', DATE '2019-01-01')",
                "INSERT INTO FIELD_GROUP_SETUP VALUES ('F2', 'FG1', DATE '2019-01-01')",
                "INSERT INTO FIELD_GROUP_SETUP VALUES ('F3', 'FG1', DATE '2018-01-01')",
                "INSERT INTO OV_INVENTORY VALUES ('INV1', DATE '2019-06-01', 'Single Field')",
                "INSERT INTO OV_INVENTORY VALUES ('INV1', DATE '2018-01-01', 'Single Field')",
                answer("EcDp_Objects.GetObjIdFromCode", "FIELD_GROUP, NORTH", "FG1"),
                answer("Ec_Field.Object_Code", "F1", "FIELD_ONE"), answer("Ec_Field.Object_Code", "F2", "FIELD_TWO"),
                answer("Ec_Inventory.Object_Id_By_Uk", "I1", "INV1"));
        UserEvent event = HostTestSupport.event("<data><object name='INVENTORY' status='modify'>" + p("OBJECT_ID", "INV1")
                + p("CODE", "I1") + p("DAYTIME", "") + p("OBJECT_START_DATE", "2020-01-01T00:00:00")
                + p("DIST_CLASS", "FIELD_GROUP") + "<property name='DIST_CODE' datavalue='NORTH' status='modify'/>"
                + p("VALUATION_LEVEL", "Single Field") + "</object></data>");
        assertEquals(0, HostTestSupport.action(InventoryPostSaveBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("IF9, INV9"), HostTestSupport.rows("SELECT F.OBJECT_ID, F.INVENTORY_ID"
                + " FROM INVENTORY_FIELD F JOIN INVENTORY_FIELD_VERSION V ON V.OBJECT_ID = F.OBJECT_ID"));
        assertEquals(Arrays.asList("I1-FIELD_ONE, I1-FIELD_ONE, INV1, F1, 2020-01-01 00:00:00",
                "I1-FIELD_TWO, I1-FIELD_TWO, INV1, F2, 2020-01-01 00:00:00"), HostTestSupport.rows("SELECT CODE, NAME,"
                + " INVENTORY_ID, FIELD_ID, DAYTIME FROM OV_INVENTORY_FIELD ORDER BY FIELD_ID"));
        assertEquals(Arrays.asList("2018-01-01 00:00:00, Single Field", "2019-06-01 00:00:00, Pool"),
                HostTestSupport.rows("SELECT DAYTIME, VALUATION_LEVEL FROM OV_INVENTORY ORDER BY DAYTIME"));
    }

    /**
     * The UL pricing currency is marked modify, so UL_BOOKING_CURRENCY_CODE takes both its value
     * and its modify status, replacing NOK. The OL pricing currency is unchanged, so
     * OL_BOOKING_CURRENCY_CODE takes EUR together with the unchanged status.
     */
    @Test
    public void inventoryPreSaveCopiesThePricingCurrenciesToTheBookingCurrencies() throws Exception {
        UserEvent event = HostTestSupport.event("<data><object name='INVENTORY' status='modify'>" + p("INVENTORY_TYPE", "PHY")
                + p("VALUATION_METHOD", "AVG") + "<property name='UL_PRICING_CURRENCY_CODE' datavalue='USD' status='modify'/>"
                + p("UL_BOOKING_CURRENCY_CODE", "NOK")
                + "<property name='OL_PRICING_CURRENCY_CODE' datavalue='EUR' status='unchanged'/>"
                + "<property name='OL_BOOKING_CURRENCY_CODE'/></object></data>");
        assertEquals(0, HostTestSupport.action(InventoryPreSaveBusinessAction.class, event).getStatusCode());
        // One XPath concat reads the value and status of both booking properties into a single
        // string.
        assertEquals("USD modify EUR unchanged", event.getDocument().valueOf(
                "concat(//property[@name='UL_BOOKING_CURRENCY_CODE']/@datavalue, ' ',"
                + " //property[@name='UL_BOOKING_CURRENCY_CODE']/@status, ' ',"
                + " //property[@name='OL_BOOKING_CURRENCY_CODE']/@datavalue, ' ',"
                + " //property[@name='OL_BOOKING_CURRENCY_CODE']/@status)"));
    }

    /**
     * The procedure text and the call type come from request parameters, and arg1 to arg4 fill the
     * four placeholders in order; the recorded call shows arg2 passed as the date 2020-03-01 and
     * arg3 as the number 1.5.
     */
    @Test
    public void postProcessCallsTheProcedureWithDateNumberAndTextArguments() throws Exception {
        UserEvent event = HostTestSupport.event("<data/>", "procedure=EcDp_Inventory.WriteAvgRate(?, ?, ?, ?)",
                "type=procedure", "arg1=INV1", "arg2=2020-03-01T00:00:00", "arg3=1.5", "arg4=tester");
        assertEquals(0, HostTestSupport.action(PostProcessBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("EcDp_Inventory.WriteAvgRate(INV1, 2020-03-01, 1.5, tester)"), HostTestSupport.calls());
    }

    /**
     * For each modified row, WriteAvgRate runs before ProcessInventory, row by row; the empty
     * UL_AVG_RATE of INV2 reaches the procedure as null rather than as an empty string.
     */
    @Test
    public void processInventoryWritesTheAverageRateThenProcessesEachModifiedRow() throws Exception {
        keys("INV_AVG_RATE_CALC");
        UserEvent event = HostTestSupport.event("<data><object status='modify'><id>INV1$2020-03-01T00:00:00</id>"
                + p("UL_AVG_RATE", "2.5") + "</object><object status='modify'><id>INV2$2020-04-01T00:00:00</id>"
                + p("UL_AVG_RATE", "") + "</object></data>");
        assertEquals(0, HostTestSupport.action(ProcessInventoryBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("EcDp_Inventory.WriteAvgRate(INV1, 2020-03-01, 2.5, tester)",
                "EcDp_Inventory.ProcessInventory(INV1, 2020-03-01, tester)",
                "EcDp_Inventory.WriteAvgRate(INV2, 2020-04-01, null, tester)",
                "EcDp_Inventory.ProcessInventory(INV2, 2020-04-01, tester)"), HostTestSupport.calls());
    }

    /**
     * Seeds three TI1 rows with TAG 1, 2 and 3 from SYSTEM_RANGE. Row 1 gets the modified
     * PRODUCT_SRC_METHOD in column PRODUCT_SOURCE_METHOD, keeping its single quote, plus END_DATE
     * and LAST_UPDATED_BY. Its EXEC_ORDER is marked unchanged and keeps 1, though 9 was sent, and
     * the POPUP property is not written. Row 2 is removed and row 3 stays as seeded.
     */
    @Test
    public void transInvLineOverrideUpdatesModifiedColumnsAndDeletesRemovedRows() throws Exception {
        HostTestSupport.sql("INSERT INTO TRANS_INV_LINE_OVERRIDE (OBJECT_ID, TAG, CONTRACT_ID, DAYTIME, EXEC_ORDER)"
                + " SELECT 'TI1', X, 'C1', DATE '2020-03-01', '1' FROM SYSTEM_RANGE(1, 3)");
        UserEvent event = HostTestSupport.event("<data><object status='modify'>" + line("TAG", "1", "CONTRACT_ID", "C1")
                + "<property name='PRODUCT_SRC_METHOD' datavalue=\"O'NEW\" status='modify'/>"
                + "<property name='END_DATE' datavalue='2020-12-31T00:00:00' status='modify'/>"
                + "<property name='EXEC_ORDER' datavalue='9' status='unchanged'/>"
                + "<property name='XFER_IN_TRANS_ID_POPUP' datavalue='x' status='modify'/></object>"
                + "<object status='remove'>" + line("TAG", "2", "CONTRACT_ID", "C1") + "</object></data>");
        assertEquals(0, HostTestSupport.action(TransInvLineOverrideBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("1, 1, O'NEW, 2020-12-31 00:00:00, tester", "3, 1, null, null, null"),
                HostTestSupport.rows("SELECT TAG, EXEC_ORDER, PRODUCT_SOURCE_METHOD, END_DATE, LAST_UPDATED_BY"
                        + " FROM TRANS_INV_LINE_OVERRIDE ORDER BY TAG"));
        // After the save, no element of the event document is left with a status other than
        // unchanged.
        assertEquals(0, event.getDocument().selectNodes("//*[@status != 'unchanged']").size());
    }

    /**
     * Screen names map to other columns here: LINE_TAG to TAG, VAL_EXEC_ORDER to EXEC_ORDER,
     * EXEC_ORDER to QTY_EXEC_ORDER and PRICE_INDEX_ID to PRICE_INDEX. Product 1 takes 7, 8, PI and
     * the end date, and product 2 is deleted. Product 3 holds only its seeded columns, so the rest
     * read null.
     */
    @Test
    public void transInvLineProductOverrideUpdatesTheMappedColumnsAndDeletesRemovedRows() throws Exception {
        HostTestSupport.sql("INSERT INTO TRANS_INV_LI_PR_OVER (OBJECT_ID, TAG, PRODUCT_ID, COST_TYPE, DAYTIME)"
                + " SELECT 'TI1', 'L1', X, 'CT', DATE '2020-03-01' FROM SYSTEM_RANGE(1, 3)");
        UserEvent event = HostTestSupport.event("<data><object status='modify'>" + line("LINE_TAG", "L1", "PRODUCT_ID", "1")
                + p("COST_TYPE", "CT") + "<property name='VAL_EXEC_ORDER' datavalue='7' status='modify'/>"
                + "<property name='EXEC_ORDER' datavalue='8' status='modify'/>"
                + "<property name='PRICE_INDEX_ID' datavalue='PI' status='modify'/>"
                + "<property name='END_DATE' datavalue='2020-12-31T00:00:00' status='modify'/></object>"
                + "<object status='remove'>" + line("LINE_TAG", "L1", "PRODUCT_ID", "2") + p("COST_TYPE", "CT")
                + "</object></data>");
        assertEquals(0, HostTestSupport.action(TransInvLineProductOverrideBusinessAction.class, event).getStatusCode());
        assertEquals(Arrays.asList("1, 7, 8, PI, 2020-12-31 00:00:00, tester", "3, null, null, null, null, null"),
                HostTestSupport.rows("SELECT PRODUCT_ID, EXEC_ORDER, QTY_EXEC_ORDER, PRICE_INDEX, END_DATE, LAST_UPDATED_BY"
                        + " FROM TRANS_INV_LI_PR_OVER ORDER BY PRODUCT_ID"));
    }

    /**
     * The open period is answered as 2020-03-01 whatever the arguments. North's booking date falls
     * in March and passes, while South's February date fails, giving status 2 with both periods
     * written as Mon-yyyy. GetCurrOpenPeriodByObject is recorded once per object, two calls in
     * all.
     */
    @Test
    public void unBookValidationRejectsABookedDocumentOutsideTheOpenPeriod() throws Exception {
        HostTestSupport.sql(answer("EcDp_Fin_Period.GetCurrOpenPeriodByObject", null, "2020-03-01"));
        UserEvent event = HostTestSupport.event("<data>" + doc("BOOKED", "2020-03-20T00:00:00", "North")
                + doc("BOOKED", "2020-02-15T00:00:00", "South") + "</data>");
        UserEventResponse response = HostTestSupport.action(UnBookValidationBusinessAction.class, event);
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Cannot set to open since South's booking period (Feb-2020) is not same as current"
                + " open booking period (Mar-2020).", response.getText());
        assertEquals(Collections.nCopies(2, "EcDp_Fin_Period.GetCurrOpenPeriodByObject(INV1, 2020-03-01 00:00:00,"
                + " INVENTORY, BOOKING)"), HostTestSupport.calls());
    }

    /**
     * The currencies reach the action as RetrieveArgs.nav request parameters. With IS_PHY_USED Y,
     * USD for underlift and EUR for overlift differ, giving status 2 and the message compared word
     * for word.
     */
    @Test
    public void validateULOLCurrencyRejectsOtherUnderliftAndOverliftCurrenciesWithPhysicalStock() throws Exception {
        UserEvent event = HostTestSupport.event("<inv_price_object><data><object name='INVENTORY_PRICE_OBJECT'>"
                + p("OBJECT_ID", "INV1") + p("CURRENCY_CODE", "EUR") + "</object></data></inv_price_object>",
                "RetrieveArgs.nav.IS_PHY_USED=Y", "RetrieveArgs.nav.UL_PRICING_CURRENCY_CODE=USD",
                "RetrieveArgs.nav.OL_PRICING_CURRENCY_CODE=EUR");
        UserEventResponse response = HostTestSupport.action(ValidateULOLCurrency.class, event);
        assertEquals(2, response.getStatusCode());
        assertEquals("Currencies of underlift(USD) and overlift(EUR) should have be the same when the Physical Stock"
                + " is being used.", response.getText());
    }

    /**
     * Template T1 configures DIM_1 for TRANSACTION rows, QTY for ALL and PRICE for BALANCE. In the
     * result the class keeps OBJECT_ID without view attributes, DIM_1 and QTY gain them, and
     * LABEL, TRANSACTION_TAG and PRICE are gone from the class and the rows. QTY's dataunit EUR/t
     * joins the currency name and the unit label, its mask comes from the code text, and SUM gives
     * viewcolsumfunc true.
     */
    @Test
    public void transInvOverviewAddsGroupHeadingsHidesRebalanceRowsAndShapesTemplateColumns() throws Exception {
        HostTestSupport.sql("INSERT INTO CLASS_ATTRIBUTE VALUES ('TRANS_INVENTORY_TRANS', 'OBJECT_ID', 'Y')",
                "INSERT INTO TRANS_INVENTORY_TMPL_ATTR VALUES ('T1', 'TRANSACTION', 'DIM_1', 'DIM_1', 'Dimension',"
                        + " NULL, NULL, NULL, NULL, NULL, 1)",
                "INSERT INTO TRANS_INVENTORY_TMPL_ATTR VALUES ('T1', 'ALL', 'QTY', 'QTY', 'Quantity', 'Closing', 'MT',"
                        + " 'CUR1', 'FM1', 'SUM', 2)",
                "INSERT INTO TRANS_INVENTORY_TMPL_ATTR VALUES ('T1', 'BALANCE', 'PRICE', 'PRICE', 'Price', NULL, NULL,"
                        + " NULL, NULL, NULL, 3)",
                answer("EcDp_Unit.GetUnitLabel", "MT", "t"), answer("Ec_Currency_Version.Name", "CUR1, %", "EUR"),
                answer("Ec_Prosty_Codes.Code_Text", "FM1, CNTR_FORMAT_MASK", "#,##0.00"));
        StringBuilder data = new StringBuilder("<data><class name='TRANS_INVENTORY_TRANS'>");
        // Declares each source column, with QTY as NUMBER and the others as STRING.
        for (String name : new String[] {"OBJECT_ID", "DIM_1", "LABEL", "TRANSACTION_TAG", "QTY", "PRICE" }) {
            data.append("<property name='").append(name).append("' datatype='").append(name.equals("QTY") ? "NUMBER" : "STRING")
                    .append("'/>");
        }
        // A and B share the label Opening, so one heading goes before A. C is the REBALANCE_LINE
        // row and comes back hidden without a heading of its own, and D starts the Closing group.
        data.append("</class>").append(trans("A", "Opening", "T1")).append(trans("B", "Opening", "T2"))
                .append(trans("C", "Rebalance Line", "REBALANCE_LINE")).append(trans("D", "Closing", "T3")).append("</data>");
        // Runs the transformer on the built data with TEMPLATE_CODE=T1 as the request parameter
        // and compares the whole root element as XML text.
        Document result = HostTestSupport.view(TransInvOverviewTransformer.class, data.toString(), null, "TEMPLATE_CODE=T1");
        assertEquals("<data><class name=\"TRANS_INVENTORY_TRANS\"><property name=\"OBJECT_ID\" datatype=\"STRING\"/>"
                + "<property name=\"DIM_1\" datatype=\"STRING\" viewhidden=\"false\" vieweditable=\"false\" viewtype=\"text\""
                + " viewlabel=\"Dimension\" viewcol=\"1\" viewwidth=\"150\"/><property name=\"QTY\" datatype=\"NUMBER\""
                + " viewhidden=\"false\" vieweditable=\"false\" viewtype=\"text\" viewlabel=\"Quantity\" viewlabelhead=\"Closing\""
                + " viewformatmask=\"#,##0.00\" viewcolsumfunc=\"true\" viewcol=\"2\" dataunit=\"EUR/t\" viewwidth=\"100\"/></class>"
                + heading("Opening") + row("A", "") + row("B", "") + row("C", " viewhidden=\"true\"") + heading("Closing")
                + row("D", "") + "</data>", result.getRootElement().asXML());
    }

    /** Runs a batch action configured with the screen argument period, taken from the request parameter PERIOD. */
    private static UserEventResponse batch(Class<?> type, String period) throws Exception {
        return HostTestSupport.action(type, HostTestSupport.event(BATCH, "PERIOD=" + period),
                "<args><arg name='period' value='PERIOD' valuetype='requestParam'/></args>");
    }

    /**
     * Marks OBJECT_ID and DAYTIME as the first and second key properties of the class, matching
     * the object$daytime ids that the tests send.
     */
    private static void keys(String className) throws Exception {
        HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('" + className
                + "', 'OBJECT_ID', 'Y', 1), ('" + className + "', 'DAYTIME', 'Y', 2)");
    }

    /**
     * Builds an insert into EC_CALL_RESULT holding the value answered for the named call. A null
     * args becomes SQL NULL, and any other args is quoted, as in answer("Ec_Field.Object_Code",
     * "F1", "FIELD_ONE").
     */
    private static String answer(String name, String args, String value) {
        return "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('" + name + "', "
                + (args == null ? "NULL" : "'" + args + "'") + ", '" + value + "')";
    }

    /**
     * Writes a property with a datavalue and no status attribute; the value goes between single
     * quotes exactly as given.
     */
    private static String p(String name, String value) {
        return "<property name='" + name + "' datavalue='" + value + "'/>";
    }

    /**
     * One INVENTORY object of BATCH, with its id, its code and a Y or N batch flag.
     */
    private static String inv(String id, String code, String flag) {
        return "<object name='INVENTORY'>" + p("OBJECT_ID", id) + p("CODE", code) + p("BATCH_PROCESS_IND", flag) + "</object>";
    }

    /**
     * Key properties of a TI1 line on 2020-03-01; the caller names the tag and key columns, so
     * both override tables can use it.
     */
    private static String line(String tagName, String tag, String keyName, String key) {
        return p("OBJECT_ID", "TI1") + p(tagName, tag) + p(keyName, key) + p("DAYTIME", "2020-03-01T00:00:00");
    }

    /**
     * A modified INV1 document for 2020-03-01 at the given level, asking SET_TO_PREV, with the
     * booking date and the name that the unbook message quotes.
     */
    private static String doc(String level, String bookingDate, String name) {
        return "<object status='modify'>" + p("OBJECT_ID", "INV1") + p("DAYTIME", "2020-03-01T00:00:00")
                + p("DOCUMENT_LEVEL_CODE", level) + p("SET_TO_PREV", "Y") + p("BOOKING_DATE", bookingDate)
                + p("INVENTORY_NAME", name) + "</object>";
    }

    /**
     * One source row: DIM_1 is the id prefixed with d, QTY is 5 and PRICE is 1 for every row.
     */
    private static String trans(String id, String label, String tag) {
        return "<object name='TRANS_INVENTORY_TRANS'>" + p("OBJECT_ID", id) + p("DIM_1", "d" + id) + p("LABEL", label)
                + p("TRANSACTION_TAG", tag) + p("QTY", "5") + p("PRICE", "1") + "</object>";
    }

    /**
     * Expected heading row: DIM_1 carries the group label, the other kept columns are empty, and
     * every property has viewtype label.
     */
    private static String heading(String label) {
        return "<object name=\"TRANS_INVENTORY_TRANS\"><property name=\"OBJECT_ID\" datavalue=\"\" viewtype=\"label\"/>"
                + "<property name=\"DIM_1\" datavalue=\"" + label + "\" viewtype=\"label\"/>"
                + "<property name=\"QTY\" datavalue=\"\" viewtype=\"label\"/></object>";
    }

    /**
     * Expected data row for the id; hidden is either empty or a viewhidden attribute, repeated on
     * the object and on each property.
     */
    private static String row(String id, String hidden) {
        return "<object name=\"TRANS_INVENTORY_TRANS\"" + hidden + "><property name=\"OBJECT_ID\" datavalue=\"" + id + "\""
                + hidden + "/><property name=\"DIM_1\" datavalue=\"d" + id + "\"" + hidden + "/><property name=\"QTY\""
                + " datavalue=\"5\"" + hidden + "/></object>";
    }
}
