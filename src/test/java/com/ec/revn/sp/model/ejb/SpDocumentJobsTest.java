/*
 * Builds XML user events from compact property specs, runs business actions of this package
 * through HostTestSupport, and checks the outcome in three ways: the response status and text, the
 * ordered list of procedure calls the host recorded, and rows read back from its tables or nodes
 * of the edited event document. Setup goes through two tables. DAO_META rows name the key
 * properties whose values make up a '$'-joined object id, and EC_CALL_RESULT rows set what a named
 * procedure returns. Each test starts from a fresh host, and some restart it midway to clear calls
 * and data before a second run.
 */
package com.ec.revn.sp.model.ejb;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * Document, transaction and line-item actions of sp on the stand-in host.
 */
public class SpDocumentJobsTest {
    /**
     * The daytime most objects carry; the expected calls show the actions pass on only its date
     * part, 2020-01-31.
     */
    private static final String DAY = "2020-01-31T00:00:00";

    /**
     * Runs before each test so that recorded calls, inserted rows and answers from an earlier test
     * never leak into the next one.
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /** A property: "NAME=value" or "NAME=value/status". */
    private static String p(String spec) {
        // Limit 2 keeps any later '=' inside the value; a spec without '=' fails on nv[1].
        String[] nv = spec.split("=", 2);
        // Limit -1 keeps a trailing empty part, so "NAME=Freight/create" gives value Freight and
        // status create, while "COUNTRY_ID=" gives one empty part and so no status at all.
        String[] v = nv[1].split("/", -1);
        // Yields text such as <property name='NAME' datavalue='Freight' status='create'/>; several
        // tests rewrite this exact text with String.replace, so changing its quoting or attribute
        // order breaks them.
        return "<property name='" + nv[0] + "' datavalue='" + v[0] + "'" + (v.length > 1 ? " status='" + v[1] + "'" : "") + "/>";
    }

    /** An object of the class and status; a property spec "#text" is its id. */
    private static String o(String name, String status, String... props) {
        // The status goes in as given, even empty or upper case, so tests can check how actions
        // treat such values.
        StringBuilder sb = new StringBuilder("<object name='" + name + "' status='" + status + "'>");
        for (String prop : props) {
            // A "#" prefix makes an id element instead of a property; "#" alone gives an empty id,
            // used for created objects whose id the action fills in.
            sb.append(prop.startsWith("#") ? "<id>" + prop.substring(1) + "</id>" : p(prop));
        }
        return sb.append("</object>").toString();
    }

    /**
     * Wraps the objects in one data root in the order given; the XPath positions the tests read,
     * such as object[1] or property[3], depend on that order.
     */
    private static UserEvent event(String... objects) throws Exception {
        StringBuilder sb = new StringBuilder("<data>");
        for (String object : objects) {
            sb.append(object);
        }
        // The returned UserEvent is the one the action reads and edits, which is why tests keep it
        // to inspect its document afterwards.
        return HostTestSupport.event(sb.append("</data>").toString());
    }

    /**
     * Runs an action without args; tests that need args call HostTestSupport.action with an extra
     * args XML string instead.
     */
    private static UserEventResponse run(Class<?> type, String... objects) throws Exception {
        return HostTestSupport.action(type, event(objects));
    }

    /**
     * Checks success and the whole call list at once; passing no calls asserts that the action
     * called no procedure.
     */
    private static void ok(UserEventResponse response, String... calls) throws Exception {
        // Status 0 means success; the response text is the assertion message, so an unexpected
        // refusal shows its error.
        assertEquals(response.getText(), 0, response.getStatusCode());
        // The calls must match one for one and in the order the action made them.
        assertEquals(Arrays.asList(calls), HostTestSupport.calls());
    }

    /**
     * Each row is compared as its columns joined by ", ", with SQL NULL shown as "null", as the
     * expectations show.
     */
    private static void rows(String query, String... rows) throws Exception {
        assertEquals(Arrays.asList(rows), HostTestSupport.rows(query));
    }

    /**
     * KEY_ORDER counts from 1 in argument order; ids then hold the key values joined by '$' in
     * that order, e.g. C1$D1$T1$LI9 for OBJECT_ID, DOCUMENT_KEY, TRANSACTION_KEY, LINE_ITEM_KEY.
     */
    private static void keys(String className, String... properties) throws Exception {
        for (int i = 0; i < properties.length; i++) {
            HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('"
                    + className + "', '" + properties[i] + "', 'Y', " + (i + 1) + ")");
        }
    }

    /**
     * ARGS NULL is used where the value must come back whatever arguments are passed; a literal
     * ARGS such as "LI2" answers only the call with that argument list.
     */
    private static void answer(String name, String args, String value) throws Exception {
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('" + name + "', "
                + (args == null ? "NULL" : "'" + args + "'") + ", '" + value + "')");
    }

    /**
     * Objects with an empty DOCUMENT_KEY are skipped, while D1 with an empty status and D2 with
     * modify are each analysed; with a constant DOCUMENT_KEY arg the action analyses only D7,
     * once, instead of the objects' keys.
     */
    @Test
    public void analyseDocumentsAnalysesEachKeyOrOnlyTheConfiguredOne() throws Exception {
        String[] docs = {o("CONT_DOCUMENT", "", "DOCUMENT_KEY=D1"), o("CONT_DOCUMENT", "", "DOCUMENT_KEY="),
            o("CONT_DOCUMENT", "modify", "DOCUMENT_KEY=D2") };
        ok(run(AnalyseDocumentsBusinessAction.class, docs), "EcDp_Document_Gen.SetDocumentRecActionCode(D1)",
                "EcDp_Document_Gen.SetDocumentRecActionCode(D2)");
        // The restart clears the first run's call log, so the second check sees only the D7 call.
        HostTestSupport.start();
        ok(HostTestSupport.action(AnalyseDocumentsBusinessAction.class, event(docs),
                "<args><arg name='DOCUMENT_KEY' value='D7' valuetype='constant'/></args>"),
                "EcDp_Document_Gen.SetDocumentRecActionCode(D7)");
    }

    @Test
    public void checkCountryRefusesAPeriodDeliveryPointWithoutCountry() throws Exception {
        // A PERIOD_BASED transaction whose delivery point popup is set but whose COUNTRY_ID is
        // empty must be refused.
        UserEventResponse response = run(CheckCountryBusinessAction.class, o("CONT_TRANSACTION", "modify",
                "DELIVERY_POINT_POPUP=Kaarsto", "TRANSACTION_SCOPE=PERIOD_BASED", "COUNTRY_ID="));
        // Each refusal test here expects status 2 together with an ERR-00001 text.
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Selected Delivery Point Kaarsto has no Country attached. Please go to Configuration and "
                + "select a Country for the Delivery Point before using it.", response.getText());
    }

    @Test
    public void copyValueCopiesTheSourceFieldWhereTheWatchedFieldHasATriggerValue() throws Exception {
        // Of the two contract rows, only the first has a CONT001 value (SPOT) that is in the
        // trigger list.
        UserEvent event = event(
                o("CONTRACT", "modify", "#C1", "CONT001=SPOT/unchanged", "CONT002=42/unchanged", "CONT001_2=/unchanged"),
                o("CONTRACT", "modify", "#C2", "CONT001=TERM/unchanged", "CONT002=43/unchanged", "CONT001_2=/unchanged"));
        // The numbered args pair up by their .1 suffix; triggerValue holds several values split by
        // ';', so either FIX or SPOT starts the copy.
        ok(HostTestSupport.action(CopyValueBusinessAction.class, event, "<args><arg name='watchingField.1' value='CONT001' "
                + "valuetype='constant'/><arg name='triggerValue.1' value='FIX;SPOT' valuetype='constant'/>"
                + "<arg name='sourceField.1' value='CONT002' valuetype='constant'/>"
                + "<arg name='targetField.1' value='CONT001_2' valuetype='constant'/></args>"));
        // property[3] is CONT001_2 because the id is no property; row one gets CONT002's 42 with
        // status modify, row two keeps its empty value and unchanged status, giving "42 modify,
        // /unchanged".
        assertEquals("42 modify, /unchanged", event.getDocument().valueOf("concat(/data/object[1]/property[3]/@datavalue, ' ',"
                + " /data/object[1]/property[3]/@status, ', ', /data/object[2]/property[3]/@datavalue, '/',"
                + " /data/object[2]/property[3]/@status)"));
    }

    @Test
    public void createTransValueMasterDetailInsertsAFixedValueLineItemAtTheNextSortOrder() throws Exception {
        // With this key order the created id becomes C1$D1$T1 followed by the new line item key.
        keys("CONT_LINE_ITEM", "OBJECT_ID", "DOCUMENT_KEY", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        // T1 already has sort orders 10 and 30, T2 has 90; the expected 40.0 is T1's largest (30)
        // plus 10, so other transactions' rows do not count.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (TRANSACTION_KEY, SORT_ORDER) VALUES ('T1', 10), ('T1', 30), ('T2', 90)");
        // Every InsNewLineItemFromApp call returns LI9 as the new line item key.
        answer("EcDp_Line_Item.InsNewLineItemFromApp", null, "LI9");
        // Empty specs reach the procedure as null, and for this FIXED_VALUE item the given
        // UNIT_PRICE 3 is passed as null too.
        UserEvent event = event(o("CONT_LINE_ITEM", "create", "#", "NAME=Freight/create", "OBJECT_ID=C1", "DOCUMENT_KEY=D1",
                "TRANSACTION_KEY=T1", "LINE_ITEM_TYPE=FREIGHT", "LINE_ITEM_BASED_TYPE=FIXED_VALUE", "UNIT_PRICE=3",
                "FREE_UNIT_QTY=", "UNIT_PRICE_UNIT=USD", "PRICING_VALUE=100.5", "PRICE_OBJECT_ID=", "SORT_ORDER=",
                "LINE_ITEM_ID="));
        // The action runs under the transaction_values state id.
        event.setStateID("transaction_values");
        // tester is the host's user, which the actions pass on in their calls.
        ok(HostTestSupport.action(CreateTransValueMasterDetailBusinessAction.class, event),
                "EcDp_Line_Item.InsNewLineItemFromApp(C1, null, D1, T1, null, tester, null, FREIGHT, FIXED_VALUE, null, "
                + "null, null, null, null, 100.5, Freight, null, 40.0)");
        // After the insert the id ends in LI9, the object and its first property go to unchanged,
        // LINE_ITEM_ID gets LI9 and UNIT_PRICE is emptied, hence the trailing space.
        assertEquals("C1$D1$T1$LI9 unchanged unchanged LI9 ", event.getDocument().valueOf("concat(//id, ' ', //object/@status,"
                + " ' ', //property[1]/@status, ' ', //property[@name='LINE_ITEM_ID']/@datavalue, ' ',"
                + " //property[@name='UNIT_PRICE']/@datavalue)"));
    }

    /** Each of three line items: based type, unit price, free unit quantity, pricing value, sort order. */
    @Test
    public void createTransValueMasterDetailPassesEachLineItemItsOwnSortOrderAndPrices() throws Exception {
        // No CONT_LINE_ITEM rows exist here, so both items with an empty sort order get 10.0,
        // while the first keeps its own 25.
        keys("CONT_LINE_ITEM", "OBJECT_ID", "DOCUMENT_KEY", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        answer("EcDp_Line_Item.InsNewLineItemFromApp", null, "LI9");
        // Each spec lists based type, unit price, free unit quantity, pricing value and sort
        // order, comma separated.
        String[] items = {"FIXED_VALUE,,,100.5,25", "QTY,3,2,,", "QTY,,,,"};
        for (int i = 0; i < items.length; i++) {
            // Limit -1 keeps trailing empty fields, so "QTY,,,," still splits into five parts and
            // v[4] exists.
            String[] v = items[i].split(",", -1);
            items[i] = o("CONT_LINE_ITEM", "create", "#", "NAME=Fee", "OBJECT_ID=C1", "DOCUMENT_KEY=D1", "TRANSACTION_KEY=T1",
                    "LINE_ITEM_TYPE=FEE", "LINE_ITEM_BASED_TYPE=" + v[0], "UNIT_PRICE=" + v[1], "FREE_UNIT_QTY=" + v[2],
                    "UNIT_PRICE_UNIT=", "PRICING_VALUE=" + v[3], "PRICE_OBJECT_ID=", "SORT_ORDER=" + v[4], "LINE_ITEM_ID=");
        }
        // Shared prefix of the three expected calls; only the values after the line item type
        // differ.
        String call = "EcDp_Line_Item.InsNewLineItemFromApp(C1, null, D1, T1, null, tester, null, FEE, ";
        // For "QTY,3,2,," the unit price 3.0 and free quantity 2.0 land in their own positions
        // with sort 10.0, and the last item passes nulls for all of them.
        ok(run(CreateTransValueMasterDetailBusinessAction.class, items),
                call + "FIXED_VALUE, null, null, null, null, null, 100.5, Fee, null, 25.0)",
                call + "QTY, null, null, 3.0, null, 2.0, null, Fee, null, 10.0)",
                call + "QTY, null, null, null, null, null, null, Fee, null, 10.0)");
    }

    @Test
    public void createTransValuePercentageInsertsEachPercentageLineItemOfItsDayWithItsOwnValues() throws Exception {
        // DAYTIME is a key here, so the created id holds the full daytime text.
        keys("CONT_LINE_ITEM", "OBJECT_ID", "DAYTIME", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        answer("EcDp_Line_Item.InsNewLineItemFromApp", null, "LI9");
        // The second row, on another day, has an empty base amount, pricing value and sort order.
        UserEvent event = event(o("TRANS_DETAIL_PERCENTAGE", "create", "#", "NAME=Pct/create", "OBJECT_ID=C1", "DAYTIME=" + DAY,
                "DOCUMENT_KEY=D1", "TRANSACTION_KEY=T1", "LINE_ITEM_TYPE=PCT", "LINE_ITEM_BASED_TYPE=PERCENTAGE_ALL",
                "PERCENTAGE_BASE_AMOUNT=1000", "PERCENTAGE_VALUE=5", "PRICING_VALUE=50", "SORT_ORDER=20", "LINE_ITEM_ID="),
                o("TRANS_DETAIL_PERCENTAGE", "create", "#", "NAME=Pct2", "OBJECT_ID=C1", "DAYTIME=2020-02-29T00:00:00",
                "DOCUMENT_KEY=D1", "TRANSACTION_KEY=T1", "LINE_ITEM_TYPE=PCT", "LINE_ITEM_BASED_TYPE=PERCENTAGE_ALL",
                "PERCENTAGE_BASE_AMOUNT=", "PERCENTAGE_VALUE=2", "PRICING_VALUE=", "SORT_ORDER=", "LINE_ITEM_ID="));
        // The action runs under the transaction_rec_values state id.
        event.setStateID("transaction_rec_values");
        // Each row goes with its own day, amounts and name; empty values pass as null and the
        // empty sort order as 10.0.
        ok(HostTestSupport.action(CreateTransValuePercentageBusinessAction.class, event),
                "EcDp_Line_Item.InsNewLineItemFromApp(C1, 2020-01-31, D1, T1, null, tester, null, PCT, PERCENTAGE_ALL, "
                + "1000.0, 5.0, null, null, null, 50.0, Pct, null, 20.0)",
                "EcDp_Line_Item.InsNewLineItemFromApp(C1, 2020-02-29, D1, T1, null, tester, null, PCT, PERCENTAGE_ALL, "
                + "null, 2.0, null, null, null, null, Pct2, null, 10.0)");
        // Unlike the master-detail action, the object and its first property keep status create,
        // though the id and LINE_ITEM_ID are filled; //id reads the first object's id.
        assertEquals("C1$" + DAY + "$T1$LI9 create create LI9", event.getDocument().valueOf("concat(//id, ' ',"
                + " //object/@status, ' ', //property[1]/@status, ' ', //property[@name='LINE_ITEM_ID']/@datavalue)"));
    }

    @Test
    public void delTransValueMasterDetailDeletesLineItemsWithoutInterestParent() throws Exception {
        // Line item ids here split into object, transaction and line item key.
        keys("CONT_LINE_ITEM", "OBJECT_ID", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        // Only LI2 has an interest parent, LI0; the lookup for LI1 gets no answer.
        answer("Ec_Cont_Line_Item.Interest_Line_Item_Key", "LI2", "LI0");
        UserEvent event = event(o("CONT_LINE_ITEM", "remove", "#C1$T1$LI1"), o("CONT_LINE_ITEM", "remove", "#C1$T1$LI2"));
        // LI1 is checked and deleted before LI2 is checked and refused, so the refusal follows a
        // delete already made, and LI2 gets no DelLineItem.
        UserEventResponse response = HostTestSupport.action(DelTransValueMasterDetailBusinessAction.class, event);
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Can not delete current Interest Line Item. Parent exists", response.getText());
        assertEquals(Arrays.asList("Ec_Cont_Line_Item.Interest_Line_Item_Key(LI1)", "EcDp_Line_Item.DelLineItem(C1, LI1)",
                "Ec_Cont_Line_Item.Interest_Line_Item_Key(LI2)"), HostTestSupport.calls());
        // The first id left in the event is LI2's, so the deleted LI1 object is gone from the
        // document while the refused one stays.
        assertEquals("C1$T1$LI2", event.getDocument().valueOf("//id"));
    }

    @Test
    public void documentGeneralSavesTheDocumentAndItsChildrenThenValidatesTheDocument() throws Exception {
        // D1 has the child D2; D3 is unrelated.
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, PARENT_DOCUMENT_KEY, DAYTIME, STATUS_CODE, "
                + "DOC_SCOPE) VALUES ('C1', 'D1', NULL, DATE '2020-01-31', 'FINAL', 'CARGO_BASED'), "
                + "('C1', 'D2', 'D1', DATE '2020-01-31', 'OPEN', 'X'), ('C1', 'D3', NULL, DATE '2020-01-31', 'FINAL', 'X')");
        // Only D1 has a document date answer; D2's lookup returns null, which goes on into
        // UpdateAllDocumentDates.
        answer("Ec_Cont_Document.Document_Date", "D1", "2020-02-01");
        // Expected order: for D1 and then its child D2, the date lookup, the date update and the
        // IU logic with the status code read from the table (FINAL, OPEN); the consignee update
        // only for D1; last, one validation of D1.
        ok(run(DocumentGeneralBusinessAction.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1", "DOCUMENT_KEY=D1",
                "CUSTOMER_ID=CU2/modify", "DOCUMENT_LEVEL_CODE=VALID1/modify", "CUSTOMER_ID_POPUP=Cust/modify",
                "DOCUMENT_DATE=2020-02-15T00:00:00/modify", "COMMENTS=x/modify")),
                "Ec_Cont_Document.Document_Date(D1)",
                "EcDp_Contract_Setup.UpdateAllDocumentDates(C1, D1, 2020-01-31, 2020-02-01, tester, 5)",
                "EcDp_Transaction.TriggerIULogic(D1, tester, FINAL)", "EcDp_Transaction.UpdContTransactionConsignee(D1, tester)",
                "Ec_Cont_Document.Document_Date(D2)", "EcDp_Contract_Setup.UpdateAllDocumentDates(C1, D2, 2020-01-31, null, tester, 5)",
                "EcDp_Transaction.TriggerIULogic(D2, tester, OPEN)", "EcDp_Document.ValidateDocument(D1, null, null, N)");
        // The edited fields and LAST_UPDATED_BY are written to D1 and its child D2, and D3 stays
        // untouched.
        rows("SELECT DOCUMENT_KEY, CUSTOMER_ID, DOCUMENT_LEVEL_CODE, DOCUMENT_DATE, LAST_UPDATED_BY FROM CONT_DOCUMENT",
                "D1, CU2, VALID1, 2020-02-15 00:00:00, tester", "D2, CU2, VALID1, 2020-02-15 00:00:00, tester",
                "D3, null, null, null, null");
    }

    @Test
    public void documentGeneralUpdatesTheConsigneeOnlyOfTheDocumentWhoseCustomerChanged() throws Exception {
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        // Both documents are cargo based, so only the customer change can tell them apart.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, DAYTIME, DOC_SCOPE) VALUES "
                + "('C1', 'D1', DATE '2020-01-31', 'CARGO_BASED'), ('C1', 'D2', DATE '2020-01-31', 'CARGO_BASED')");
        // D1's customer changes while D2 changes only its comments.
        run(DocumentGeneralBusinessAction.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1", "DOCUMENT_LEVEL_CODE=OPEN",
                "CUSTOMER_ID=CU2/modify"), o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D2", "COMMENTS=x/modify"));
        // Reads the call log directly, as only the consignee calls matter here: D1 alone is
        // updated.
        rows("SELECT ARGS FROM EC_CALL_LOG WHERE NAME = 'EcDp_Transaction.UpdContTransactionConsignee'", "D1, tester");
    }

    @Test
    public void documentValidatorRefusesAMultiColumnTextOver500Characters() throws Exception {
        // COLUMN2 holds 501 characters, one above the limit the message names.
        UserEventResponse response = run(DocumentValidatorBusinessAction.class, o("CONTRACT_TEXT_ITEM", "modify",
                "TEXT_ITEM_COLUMN_TYPE=MULTI_COLUMN", "COLUMN1=a", "COLUMN2=" + String.join("", Collections.nCopies(501, "x"))));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Each column should not contain more than 500 characters in a multi column row.",
                response.getText());
    }

    @Test
    public void executeUserActionRunsTheUserActionOfModifiedDocumentsClearsItAndAnalyses() throws Exception {
        // Both rows start with the user action BOOK.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, USER_ACTION_CODE) VALUES ('D1', 'BOOK'), ('D2', 'BOOK')");
        // The level arg modify limits the action to modified objects, so the unchanged D2 is
        // skipped.
        ok(HostTestSupport.action(ExecuteUserActionBusinessAction.class, event(
                o("CONT_DOCUMENT", "modify", "DOCUMENT_KEY=D1", "USER_ACTION_CODE=BOOK", "SYSTEM_ACTION_CODE=VALID"),
                o("CONT_DOCUMENT", "unchanged", "DOCUMENT_KEY=D2", "USER_ACTION_CODE=BOOK")),
                "<args><arg name='level' value='modify' valuetype='constant'/></args>"),
                "EcDp_Document_Gen.ExecuteUserAction(D1, BOOK)", "EcDp_Document_Gen.SetDocumentRecActionCode(D1)");
        // D1's user action is cleared to null after running, while D2 keeps BOOK.
        rows("SELECT DOCUMENT_KEY, USER_ACTION_CODE FROM CONT_DOCUMENT", "D1, null", "D2, BOOK");
    }

    @Test
    public void precedingTransactionStoresTheKeyAndRefreshesFromIt() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_TRANSACTION (TRANSACTION_KEY) VALUES ('T2'), ('T3')");
        // Only T2's PRECEDING_TRANS_KEY is modified; the procedure gets the preceding key first
        // and then the transaction to refresh.
        ok(run(PrecedingTransactionBusinessAction.class, o("CONT_TRANSACTION", "modify", "TRANSACTION_KEY=T2",
                "PRECEDING_TRANS_KEY=T1/modify"), o("CONT_TRANSACTION", "modify", "TRANSACTION_KEY=T3",
                "PRECEDING_TRANS_KEY=T1/unchanged")), "EcDp_Transaction.UpdFromPrecedingTrans(T1, T2, tester)");
        // T3's unchanged property is not stored.
        rows("SELECT TRANSACTION_KEY, PRECEDING_TRANS_KEY FROM CONT_TRANSACTION", "T2, T1", "T3, null");
    }

    @Test
    public void reallocationLevelCreatesDeletesAndUpdatesReallocationsThenCascades() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_TRANS_REALLOC (OBJECT_ID, TRANSACTION_KEY, REALLOC_NO) VALUES ('C1', 'T1', 1)");
        // One modified row with a level, one create and one remove; creation and deletion run
        // before the cascade of the modified row, and the cascade is followed by a log entry.
        ok(run(ReallcationLevelBusinessAction.class, o("CONT_TRANS_REALLOC", "modify", "#C1$T1$1", "REALLOC_LEVEL_CODE=VALID1"),
                o("CONT_TRANS_REALLOC", "create", "OBJECT_ID=C1", "TRANSACTION_KEY=T1", "REALLOC_DATE=2020-02-01T00:00:00"),
                o("CONT_TRANS_REALLOC", "remove", "OBJECT_ID=C1", "TRANSACTION_KEY=T1", "REALLOC_NO=2")),
                "EcDp_Reallocation.GenNewRealloc(C1, T1, 2020-02-01, tester)", "EcDp_Reallocation.DelRealloc(C1, T1, 2, tester)",
                "EcDp_Reallocation.UpdChildReallocLevel(C1, T1, 1, tester)", "EcDp_Revn_Log.CreateLog(CASCADE, UNKNOWN, null)");
        // The table still holds one row, so the created reallocation is left to GenNewRealloc
        // rather than inserted by the action.
        rows("SELECT REALLOC_LEVEL_CODE, LAST_UPDATED_BY FROM CONT_TRANS_REALLOC", "VALID1, tester");
    }

    @Test
    public void reallocationLevelSetsTheLevelOnlyOnTheReallocationThatCarriesIt() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_TRANS_REALLOC (OBJECT_ID, TRANSACTION_KEY, REALLOC_NO) VALUES ('C1', 'T1', 1), "
                + "('C1', 'T1', 2)");
        // The second row changes only SET_TO_NEXT_IND yet still cascades, each cascade with its
        // own log entry.
        ok(run(ReallcationLevelBusinessAction.class, o("CONT_TRANS_REALLOC", "modify", "#C1$T1$1", "REALLOC_LEVEL_CODE=VALID1"),
                o("CONT_TRANS_REALLOC", "modify", "#C1$T1$2", "SET_TO_NEXT_IND=Y/modify")),
                "EcDp_Reallocation.UpdChildReallocLevel(C1, T1, 1, tester)", "EcDp_Revn_Log.CreateLog(CASCADE, UNKNOWN, null)",
                "EcDp_Reallocation.UpdChildReallocLevel(C1, T1, 2, tester)", "EcDp_Revn_Log.CreateLog(CASCADE, UNKNOWN, null)");
        // The level lands only on row 1 and the indicator only on row 2.
        rows("SELECT REALLOC_NO, REALLOC_LEVEL_CODE, SET_TO_NEXT_IND FROM CONT_TRANS_REALLOC ORDER BY 1", "1, VALID1, null",
                "2, null, Y");
    }

    @Test
    public void reallocationSplitKeyRecalculatesSharesFromValuesOrStoresEditedPercentages() throws Exception {
        // Two distribution rows of LI1 with values 50 and 40 and shares 0.5; sql takes several
        // statements, the second adding a line item of T1.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM_DIST (TRANSACTION_KEY, LINE_ITEM_KEY, STREAM_ITEM_ID, SPLIT_SHARE, "
                + "SPLIT_VALUE, QTY1, SPLIT_SHARE_QTY2) VALUES ('T1', 'LI1', 'SI1', 0.5, 50, 1, 0.5), "
                + "('T1', 'LI1', 'SI2', 0.5, 40, 1, 0.5)", "INSERT INTO CONT_LINE_ITEM (TRANSACTION_KEY, QTY1) VALUES ('T1', 7)");
        // The event holds a class element before the object; SI1's value is edited to 60 while its
        // share is left unchanged.
        ok(HostTestSupport.action(ReallocationSplitKeyBusinessAction.class, HostTestSupport.event("<data><class name="
                + "'CONT_LINE_ITEM_DIST_SUM'/>" + o("CONT_LINE_ITEM_DIST_SUM", "modify", "STREAM_ITEM_ID=SI1", "TRANSACTION_KEY=T1",
                "SPLIT_SHARE=50/unchanged", "SPLIT_VALUE=60/modify", "COMMENTS=more") + "</data>")));
        // Shares are recomputed from values, using SI2's stored 40: SI1 60/(60+40)=0.6, SI2
        // 40/100=0.4; SPLIT_SHARE_QTY2 is cleared and the comment stored.
        rows("SELECT STREAM_ITEM_ID, SPLIT_SHARE, TO_CHAR(SPLIT_VALUE), COMMENTS, SPLIT_SHARE_QTY2 FROM CONT_LINE_ITEM_DIST ORDER BY 1",
                "SI1, 0.6, 60, more, null", "SI2, 0.4, 40, null, null");
        // This time both shares are edited, as percentages.
        ok(HostTestSupport.action(ReallocationSplitKeyBusinessAction.class, HostTestSupport.event("<data><class name="
                + "'CONT_LINE_ITEM_DIST_SUM'/>" + o("CONT_LINE_ITEM_DIST_SUM", "modify", "STREAM_ITEM_ID=SI1", "TRANSACTION_KEY=T1",
                "SPLIT_SHARE=75/modify") + o("CONT_LINE_ITEM_DIST_SUM", "modify", "STREAM_ITEM_ID=SI2", "TRANSACTION_KEY=T1",
                "SPLIT_SHARE=25/modify") + "</data>")));
        // 75 and 25 are stored as the fractions 0.75 and 0.25, and the values are cleared to null.
        rows("SELECT STREAM_ITEM_ID, SPLIT_SHARE, SPLIT_VALUE FROM CONT_LINE_ITEM_DIST ORDER BY 1", "SI1, 0.75, null",
                "SI2, 0.25, null");
    }

    @Test
    public void removeRelationAttrFromXmlDropsTheRelationProperties() throws Exception {
        // Three relation properties sit beside OBJECT_ID.
        UserEvent event = event(o("TRANSACTION_TEMPLATE", "modify", "OBJECT_ID=TT1", "VAT1_CODE=V", "PRODUCT_NAME=Gas",
                "PRICE_CONCEPT_ROLE_NAME=R"));
        ok(HostTestSupport.action(RemoveRelationAttrFromXMLBusinessAction.class, event));
        // Only OBJECT_ID is left of the four properties.
        assertEquals(1, event.getDocument().selectNodes("//property").size());
        assertEquals("TT1", event.getDocument().valueOf("//property[@name='OBJECT_ID']/@datavalue"));
    }

    @Test
    public void reversedTransactionStoresTheKeyWhenThePopupChanged() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_TRANSACTION (OBJECT_ID, TRANSACTION_KEY) VALUES ('C1', 'T2')");
        // Only the popup property is modified; the key property itself has no status, yet it gets
        // stored.
        ok(run(ReversedTransactionBusinessAction.class, o("CONT_TRANSACTION", "modify", "OBJECT_ID=C1", "TRANSACTION_KEY=T2",
                "REVERSED_TRANS_KEY=T1", "REVERSED_TRANS_KEY_POPUP=Trans 1/modify")));
        // No procedure calls are made; the key and user are written straight to the row.
        rows("SELECT REVERSED_TRANS_KEY, LAST_UPDATED_BY FROM CONT_TRANSACTION", "T1, tester");
    }

    @Test
    public void saveInsertDeleteDocumentGeneratesAnalysesAndDeletesDocuments() throws Exception {
        // D9 is the row the generation procedure is answered to have made.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY) VALUES ('D9')");
        answer("EcDp_Document.GenDocumentSet_app", null, "D9");
        // The create object has no DOCUMENT_KEY and no id; the remove names D5.
        UserEvent event = event(o("CONT_DOCUMENT", "create", "OBJECT_ID=C1/create", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY,
                "DOCUMENT_DATE=2020-02-05T00:00:00", "COMMENTS=first", "DOC_STATUS_CODE=FINAL"),
                o("CONT_DOCUMENT", "remove", "OBJECT_ID=C1", "DOCUMENT_KEY=D5"));
        // The create leads to the generation call with null for the missing args, then the
        // recommended action on the returned key D9, and the remove to its delete call.
        ok(HostTestSupport.action(SaveInsertDeleteDocumentBusinessAction.class, event),
                "EcDp_Document.GenDocumentSet_app(C1, CD1, null, 2020-01-31, 2020-02-05, null, tester)",
                "EcDp_Document_Gen.SetDocumentRecActionCode(D9)", "EcDp_Document.DelDocument(C1, D5)");
        // COMMENTS and DOC_STATUS_CODE are written to D9 as COMMENTS and STATUS_CODE.
        rows("SELECT DOCUMENT_KEY, COMMENTS, STATUS_CODE FROM CONT_DOCUMENT", "D9, first, FINAL");
        // Both objects and the first property end unchanged.
        assertEquals("unchanged unchanged unchanged", event.getDocument().valueOf("concat(/data/object[1]/@status, ' ',"
                + " /data/object[1]/property[1]/@status, ' ', /data/object[2]/@status)"));
    }

    @Test
    public void saveInsertDeleteDocumentKeepsTheGeneratedCommentsAndStatusWhenNoneAreGiven() throws Exception {
        // The row already holds generated comments and status.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, COMMENTS, STATUS_CODE) VALUES ('D9', 'gen', 'OPEN')");
        answer("EcDp_Document.GenDocumentSet_app", null, "D9");
        // The create object carries neither COMMENTS nor DOC_STATUS_CODE.
        assertEquals(0, run(SaveInsertDeleteDocumentBusinessAction.class, o("CONT_DOCUMENT", "create", "OBJECT_ID=C1",
                "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY, "DOCUMENT_DATE=2020-02-05T00:00:00")).getStatusCode());
        // The generated values are kept, not overwritten with null.
        rows("SELECT COMMENTS, STATUS_CODE FROM CONT_DOCUMENT", "gen, OPEN");
    }

    @Test
    public void saveInsertedTransactionInsertsATransactionOfTheTemplateTypeAndSortsTheDocument() throws Exception {
        // The template type lookup answers SALE whatever its arguments.
        answer("Ec_Transaction_Tmpl_Version.Transaction_Type", null, "SALE");
        answer("EcDp_Transaction.InsNewTransaction", null, "T9");
        UserEvent event = event(o("CONT_TRANSACTION", "create", "OBJECT_ID=C1", "DAYTIME=" + DAY, "DOCUMENT_KEY=D1",
                "TRANS_TEMPLATE_ID=TT1"));
        // The type is looked up for the template at the date with "<=", passed into the insert,
        // and then the document's transactions are sorted.
        ok(HostTestSupport.action(SaveInsertedTransactionBusinessAction.class, event),
                "Ec_Transaction_Tmpl_Version.Transaction_Type(TT1, 2020-01-31, <=)",
                "EcDp_Transaction.InsNewTransaction(C1, 2020-01-31, D1, SALE, TT1, tester)",
                "EcDp_Transaction.SetAllTransSortOrder(D1)");
        // The created object is removed from the event after the save.
        assertEquals(0, event.getDocument().selectNodes("//object").size());
    }

    @Test
    public void setRecActionSetsTheRecommendedActionOfModifiedDocuments() throws Exception {
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        // The document key is the third part of the id, per keys; only the modified D1 gets a
        // call.
        ok(run(SetRecActionBusinessAction.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1"),
                o("CONT_DOCUMENT", "unchanged", "#C1$" + DAY + "$D2")), "EcDp_Document_Gen.SetDocumentRecActionCode(D1)");
    }

    @Test
    public void setRecCommentsStoresChangedCommentsUnderTheLineItemKey() throws Exception {
        // The first object is complete, the second has an unchanged comment, the third is a create
        // with a KEY and no OBJECT_ID or DOCUMENT_ID.
        UserEvent event = event(o("LI", "modify", "OBJECT_ID=C1", "DOCUMENT_ID=D1", "LINE_ITEM_ID=LI1",
                "LINE_ITEM_TYPE=FREIGHT", "REC_COMMENTS=check/modify"), o("LI", "modify", "LINE_ITEM_ID=LI2",
                "LINE_ITEM_TYPE=FREIGHT", "REC_COMMENTS=same/unchanged"), o("LI", "create", "KEY=K3_INTEREST",
                "REC_COMMENTS=rate/create"));
        // The key is LINE_ITEM_ID, '_' and LINE_ITEM_TYPE, here LI1_FREIGHT, unless a KEY is
        // given; the third call reuses C1 and D1 from the first object, and the second is skipped.
        ok(HostTestSupport.action(SetRecCommentsBusinessAction.class, event),
                "EcDp_Document.SetDocumentComments(C1, D1, LI1_FREIGHT, check, tester)",
                "EcDp_Document.SetDocumentComments(C1, D1, K3_INTEREST, rate, tester)");
        // The first object and its property[5], REC_COMMENTS, end unchanged, while the created
        // third object keeps status create.
        assertEquals("unchanged unchanged create", event.getDocument().valueOf("concat(/data/object[1]/@status, ' ',"
                + " /data/object[1]/property[5]/@status, ' ', /data/object[3]/@status)"));
    }

    @Test
    public void transQtyValidatorRefusesLineItemQuantitiesOfMixedSign() throws Exception {
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        // Two QTY items on D1 whose QTY2 values are 10.5 and -2.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (DOCUMENT_KEY, LINE_ITEM_BASED_TYPE, QTY1, UOM1_CODE, QTY2, UOM2_CODE) "
                + "VALUES ('D1', 'QTY', 5, 'MWH', 10.5, 'GJ'), ('D1', 'QTY', 5, 'MWH', -2, 'GJ')");
        // Only the level popup is modified on the document.
        UserEventResponse response = run(TransQtyValidatorBusinessAction.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1",
                "DOCUMENT_LEVEL_CODE_POPUP=VALID1/modify"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: The quantities must have the same sign.", response.getText());
    }

    @Test
    public void transactionDeleteDeletesEachRemovedTransaction() throws Exception {
        // The modified T2 is not deleted.
        ok(run(TransactionDeleteBusinessAction.class, o("CONT_TRANSACTION", "remove", "OBJECT_ID=C1", "TRANSACTION_KEY=T1"),
                o("CONT_TRANSACTION", "modify", "OBJECT_ID=C1", "TRANSACTION_KEY=T2")), "EcDp_Transaction.DelTransaction(C1, T1)");
    }

    @Test
    public void transactionMappingValidatorRefusesAModifiedMappingWithoutVatCode() throws Exception {
        // The second object's status is the upper-case MODIFY, and the test still expects a
        // refusal.
        UserEventResponse response = run(TransactionMappingValidatorBusinessAction.class,
                o("TRANS_MAPPING", "unchanged", "VAT_CODE="), o("TRANS_MAPPING", "MODIFY", "VAT_CODE="));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: VAT Code cannot be empty.", response.getText());
    }

    @Test
    public void transactionMappingValidatorRefusesAVatCodeWithoutValue() throws Exception {
        // The VAT_CODE property has no datavalue attribute at all.
        UserEventResponse response = run(TransactionMappingValidatorBusinessAction.class,
                "<object name='TRANS_MAPPING' status='modify'><property name='VAT_CODE'/></object>");
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: VAT Code cannot be empty.", response.getText());
    }

    /** An interest line item row with the FROM_DATE status, PRICING_VALUE and BASE_RATE given. */
    private static String interest(String fromDateStatus, String pricingValue, String baseRate) {
        // Only the from-date status, pricing value and base rate vary; tests swap group, key or
        // days by replacing the quoted values 'G1', 'LI1' or '30', each of which occurs once in
        // the built text.
        return o("INTEREST", "modify", "OBJECT_ID=C1", "LINE_ITEM_KEY=LI1", "TRANSACTION_KEY=T1/unchanged",
                "PRICING_VALUE=" + pricingValue, "INTEREST_TYPE=LIBOR/unchanged", "NAME=Interest/unchanged",
                "INTEREST_BASE_AMOUNT=1000/unchanged", "INTEREST_NUM_DAYS=30/unchanged", "RATE_OFFSET=0.5/unchanged",
                "COMPOUNDING_PERIOD=1/unchanged", "INTEREST_GROUP=G1", "INTEREST_FROM_DATE=2020-01-01T00:00:00/" + fromDateStatus,
                "INTEREST_TO_DATE=" + DAY + "/unchanged", "BASE_RATE=" + baseRate, "COMMENTS=c/unchanged",
                "LINE_ITEM_TYPE=INTEREST/unchanged", "VAT_CODE=V/unchanged", "SORT_ORDER=10/unchanged");
    }

    @Test
    public void transactionValuesInterestRegeneratesAChangedGroupAndUpdatesThePricingValue() throws Exception {
        // The base rate lookup answers 2.5.
        answer("EcDp_Line_Item.GetInterestBaseRate", null, "2.5");
        // With the from date modified and the base rate empty, the rate is looked up for that date
        // and the group regenerated with 2.5, 30 days and pricing 10.0.
        ok(run(TransactionValuesInterestBusinessAction.class, interest("modify", "10/unchanged", "")),
                "EcDp_Line_Item.GetInterestBaseRate(2020-01-01, DAY, PCT, LIBOR)",
                "EcDp_Line_Item.GenInterestLineItemSetFromApp(C1, T1, LI1, 2020-01-01, 2020-01-31, 1000.0, 2.5, LIBOR, "
                + "Interest, 0.5, 1, G1, 30.0, tester, INTEREST, c, 10.0)");
        // The restart clears the calls and rows of the first run.
        HostTestSupport.start();
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, LINE_ITEM_KEY, PRICING_VALUE) VALUES ('C1', 'LI1', 10)");
        // With only the pricing value modified and a base rate present, no procedure is called and
        // only the value is stored.
        ok(run(TransactionValuesInterestBusinessAction.class, interest("unchanged", "12/modify", "2.5/unchanged")));
        // LI1's pricing value goes from 10 to 12.
        rows("SELECT PRICING_VALUE, LAST_UPDATED_BY FROM CONT_LINE_ITEM", "12, tester");
    }

    @Test
    public void transactionValuesInterestSavesThePricingValueOfAGroupBesideARegeneratedOne() throws Exception {
        // Only LI2 has a row.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, LINE_ITEM_KEY, PRICING_VALUE) VALUES ('C1', 'LI2', 10)");
        // G1 is regenerated beside G2, whose pricing value changes to 12.
        assertEquals(0, run(TransactionValuesInterestBusinessAction.class, interest("modify", "10/unchanged", "2.5/unchanged"),
                interest("unchanged", "12/modify", "2.5/unchanged").replace("'G1'", "'G2'").replace("'LI1'", "'LI2'"))
                .getStatusCode());
        // LI2 gets 12 though another group is regenerated in the same event.
        rows("SELECT LINE_ITEM_KEY, PRICING_VALUE FROM CONT_LINE_ITEM", "LI2, 12");
    }

    @Test
    public void transactionValuesInterestRegeneratesEachGroupWithItsOwnNumberOfDays() throws Exception {
        String g1 = interest("modify", "10/unchanged", "2.5/unchanged");
        // %d takes argument 1, %1$d reuses argument 1, and the last %d takes argument 2, so
        // format(call, 1, 30) gives LI1, G1 and 30.0.
        String call = "EcDp_Line_Item.GenInterestLineItemSetFromApp(C1, T1, LI%d, 2020-01-01, 2020-01-31, 1000.0, 2.5, LIBOR, "
                + "Interest, 0.5, 1, G%1$d, %d.0, tester, INTEREST, c, 10.0)";
        // The second group has key LI2 and 31 days, and each call carries its own days.
        ok(run(TransactionValuesInterestBusinessAction.class, g1, g1.replace("'G1'", "'G2'").replace("'LI1'", "'LI2'")
                .replace("'30'", "'31'")), String.format(call, 1, 30), String.format(call, 2, 31));
    }

    @Test
    public void transactionValuesInterestSavesTheSortOrderOnTheRowsOfTheGroup() throws Exception {
        // LI1 and LI2 belong to G1, LI3 to G2.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, LINE_ITEM_KEY, INTEREST_GROUP, SORT_ORDER) VALUES "
                + "('C1', 'LI1', 'G1', 10), ('C1', 'LI2', 'G1', 10), ('C1', 'LI3', 'G2', 10)");
        // Rewrites the SORT_ORDER property to value 20 with status modify.
        ok(run(TransactionValuesInterestBusinessAction.class, interest("unchanged", "10/unchanged", "2.5/unchanged")
                .replace("'SORT_ORDER' datavalue='10' status='unchanged'", "'SORT_ORDER' datavalue='20' status='modify'")));
        // The sort order is written to each row of G1, while LI3 in G2 keeps 10.
        rows("SELECT LINE_ITEM_KEY, SORT_ORDER FROM CONT_LINE_ITEM ORDER BY 1", "LI1, 20", "LI2, 20", "LI3, 10");
    }

    @Test
    public void transactionValuesInterestRefusesAGroupWithoutBaseRateOrPriceIndex() throws Exception {
        // The base rate is empty and no answer is set for the rate lookup.
        UserEventResponse response = run(TransactionValuesInterestBusinessAction.class, interest("modify", "10/unchanged", ""));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Base Rate was not entered nor found as Price Index. Base Rate cannot be empty.",
                response.getText());
    }

    @Test
    public void triggerTransIuLogicRerunsTheLogicAndUpdatesTheConsigneeOfCargoDocuments() throws Exception {
        // D1 is cargo based.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, DOC_SCOPE) VALUES ('D1', 'CARGO_BASED')");
        // Status and customer both change, so the IU logic runs and then the consignee update.
        ok(run(TriggerTransIULogicBusinessAction.class, o("CONT_DOCUMENT", "modify", "DOCUMENT_KEY=D1",
                "DOC_STATUS_CODE=FINAL/modify", "CUSTOMER_ID=CU2/modify")),
                "EcDp_Transaction.TriggerIULogic(D1, tester, X)", "EcDp_Transaction.UpdContTransactionConsignee(D1, tester)");
    }

    @Test
    public void triggerTransIuLogicUpdatesTheConsigneeOnlyOfTheDocumentWhoseCustomerChanged() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, DOC_SCOPE) VALUES ('D1', 'CARGO_BASED'), ('D2', 'CARGO_BASED')");
        // D2 without changes gets no calls; D1 with only a customer change gets only the consignee
        // update and no IU logic.
        ok(run(TriggerTransIULogicBusinessAction.class, o("CONT_DOCUMENT", "modify", "DOCUMENT_KEY=D1", "CUSTOMER_ID=CU2/modify"),
                o("CONT_DOCUMENT", "modify", "DOCUMENT_KEY=D2")), "EcDp_Transaction.UpdContTransactionConsignee(D1, tester)");
    }

    @Test
    public void updateDocumentTransactionSortOrderSortsWhenADateChanged() throws Exception {
        // The document key comes from the arg, D1, not from the object.
        ok(HostTestSupport.action(UpdateDocumentTransactionSortOrderBusinessAction.class, event(
                o("CONT_TRANSACTION", "modify", "BL_DATE=" + DAY + "/modify")), "<args><arg name='DOCUMENT_KEY' value='D1' "
                + "valuetype='constant'/></args>"), "EcDp_Transaction.SetAllTransSortOrder(D1)");
    }

    @Test
    public void updateTransQtyMasterDetailUpdatesTheTransactionOfTheId() throws Exception {
        // No keys are registered for this class; the id parts D1, C1 and T1 are passed as
        // document, object and transaction.
        ok(run(UpdateTransQtyMasterDetailBusinessAction.class, o("CONT_TRANSACTION_QTY", "modify", "#D1$C1$T1$" + DAY)),
                "EcDp_Transaction.UpdTransactionMasterDetail(C1, D1, T1, tester)");
    }

    @Test
    public void updateTransValueMasterDetailRecalculatesThePercentagesOfTheLineItemsTransaction() throws Exception {
        // The class is registered in upper case, while the object below names it in lower case.
        keys("CONT_LINE_ITEM", "OBJECT_ID", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, LINE_ITEM_KEY, TRANSACTION_KEY, DOCUMENT_KEY, "
                + "LINE_ITEM_BASED_TYPE) VALUES ('C1', 'LI1', 'T1', 'D1', 'QTY')");
        // T1 is recalculated even though LI1's based type is QTY.
        ok(run(UpdateTransValueMasterDetailBusinessAction.class, o("cont_line_item", "modify", "#C1$T1$LI1")),
                "EcDp_Transaction.UpdPercentageLineItem(T1, tester)");
    }

    @Test
    public void updateTransValuePercentageRecalculatesOnlyForPercentageLineItems() throws Exception {
        keys("TRANS_DETAIL_PERCENTAGE", "OBJECT_ID", "TRANSACTION_KEY", "LINE_ITEM_KEY");
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, LINE_ITEM_KEY, TRANSACTION_KEY, DOCUMENT_KEY, "
                + "LINE_ITEM_BASED_TYPE) VALUES ('C1', 'LI1', 'T1', 'D1', 'QTY'), ('C1', 'LI2', 'T1', 'D1', 'PERCENTAGE_ALL')");
        // LI2 is PERCENTAGE_ALL, so its transaction is recalculated.
        ok(run(UpdateTransValuePercentageBusinessAction.class, o("TRANS_DETAIL_PERCENTAGE", "modify", "#C1$T1$LI2")),
                "EcDp_Transaction.UpdPercentageLineItem(T1, tester)");
        // Clears the log so the second check sees only its own calls.
        HostTestSupport.sql("DELETE FROM EC_CALL_LOG");
        // LI1 is QTY, so no call is made.
        ok(run(UpdateTransValuePercentageBusinessAction.class, o("TRANS_DETAIL_PERCENTAGE", "modify", "#C1$T1$LI1")));
    }

    @Test
    public void saveYearlySummaryDocValueWritesTheEditedMonthsToTheirDocuments() throws Exception {
        // Three months of rows for SS1 and TAG1.
        HostTestSupport.sql("INSERT INTO CONT_JOURNAL_SUMMARY (SUMMARY_SETUP_ID, DOCUMENT_KEY, PERIOD, TAG, AMOUNT_ADJUSTMENT) "
                + "VALUES ('SS1', 'D3', DATE '2020-03-01', 'TAG1', 5), ('SS1', 'D4', DATE '2020-04-01', 'TAG1', 7), "
                + "('SS1', 'D5', DATE '2020-05-01', 'TAG1', 9)");
        // VALUE_COLUMN names the column written, and each DOC_KEY month names that month's
        // document.
        ok(run(SaveYearlySummaryDocValue.class, o("SUMMARY", "modify", "SUMMARY_SETUP_ID=SS1", "VALUE_COLUMN=AMOUNT_ADJUSTMENT",
                "SUMMARY_YEAR=2020", "TAG=TAG1", "DOC_KEY_MAR=D3", "DOC_KEY_APR=D4", "DOC_KEY_MAY=D5", "VALUE_MAR=12.5/modify",
                "VALUE_APR=/modify", "VALUE_MAY=1/unchanged")));
        // The modified March 12.5 goes to D3, the modified empty April sets D4 to null, and the
        // unchanged May keeps 9.
        rows("SELECT DOCUMENT_KEY, AMOUNT_ADJUSTMENT FROM CONT_JOURNAL_SUMMARY ORDER BY 1", "D3, 12.5", "D4, null", "D5, 9");
    }

    @Test
    public void updFromTransactionGeneralAppliesTheTransactionEditsThroughTheProcedures() throws Exception {
        // A line item of T1 to receive the revision text.
        HostTestSupport.sql("INSERT INTO CONT_LINE_ITEM (OBJECT_ID, TRANSACTION_KEY) VALUES ('C1', 'T1')");
        // Document key, daytime and price date lookups are answered for any transaction.
        answer("Ec_Cont_Transaction.Document_Key", null, "D1");
        answer("Ec_Cont_Transaction.Daytime", null, "2020-01-31");
        answer("Ec_Cont_Transaction.Price_Date", null, "2020-01-15");
        // Expected order: the three lookups, the carrier from the popup, the general update, the
        // exchange rates, the document dates, the fill at the price date, the VAT and the other
        // transactions.
        ok(run(UpdFromTransactionGeneral.class, o("CONT_TRANSACTION", "modify", "OBJECT_ID=C1", "TRANSACTION_KEY=T1",
                "EX_PRICING_BOOKING=1.1/modify", "TRANSACTION_SCOPE=PERIOD_BASED", "TRANSACTION_DATE=" + DAY + "/modify",
                "CARRIER_POPUP=Vessel A")),
                "Ec_Cont_Transaction.Document_Key(T1)", "Ec_Cont_Transaction.Daytime(T1)", "Ec_Cont_Transaction.Price_Date(T1)",
                "EcDp_Transaction.InsNewCarrier(T1, tester, 2020-01-31, Vessel A)",
                "EcDp_Transaction.UpdFromTransactionGeneral(C1, D1, T1, 2020-01-31, tester)",
                "EcDp_Transaction.UpdTransExRate(T1, tester, Y)", "Ec_Cont_Document.Document_Date(D1)",
                "EcDp_Contract_Setup.UpdateAllDocumentDates(C1, D1, 2020-01-31, null, tester)",
                "EcDp_Transaction.FillTransaction(T1, 2020-01-15, tester)", "EcDp_Document.UpdDocumentVat(D1, 2020-01-31, tester)",
                "EcDp_Transaction.PopulateOtherTrans(D1, T1, tester)");
        // The rate change stamps T1's line items with a recalculation text and the user.
        rows("SELECT REV_TEXT, LAST_UPDATED_BY FROM CONT_LINE_ITEM", "Recalculation due to new exchange rates, tester");
    }

    @Test
    public void updFromTransactionGeneralUpdatesTheExchangeRatesOnlyOfTheTransactionWhoseRatesChanged() throws Exception {
        // T1's rate is modified, T2's is unchanged.
        UserEventResponse response = run(UpdFromTransactionGeneral.class, o("CONT_TRANSACTION", "modify", "OBJECT_ID=C1",
                "TRANSACTION_KEY=T1", "EX_PRICING_BOOKING=1.1/modify"), o("CONT_TRANSACTION", "modify", "OBJECT_ID=C1",
                "TRANSACTION_KEY=T2", "EX_PRICING_BOOKING=1.1/unchanged"));
        assertEquals(response.getText(), 0, response.getStatusCode());
        // Only T1 gets its exchange rates updated.
        rows("SELECT ARGS FROM EC_CALL_LOG WHERE NAME = 'EcDp_Transaction.UpdTransExRate'", "T1, tester, Y");
    }

    @Test
    public void updateDocumentDetailsWritesBookingPeriodAndIndicatorsToTheDocumentAndItsChildren() throws Exception {
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        // D1 is the parent of D2, whose level is VALID1; D3 stands alone.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, PARENT_DOCUMENT_KEY, DOCUMENT_LEVEL_CODE) "
                + "VALUES ('D1', NULL, 'OPEN'), ('D2', 'D1', 'VALID1'), ('D3', NULL, 'OPEN')");
        // One cascade log entry for the saved document.
        ok(run(UpdateDocumentDetails.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1", "BOOKING_PERIOD=2020-02-01T00:00:00",
                "SET_TO_NEXT_IND=Y")), "EcDp_Revn_Log.CreateLog(CASCADE, UNKNOWN, null)");
        // D1 and D2 get the booking period and indicator, D2's level ends as OPEN like D1's, and
        // D3 is untouched.
        rows("SELECT DOCUMENT_KEY, BOOKING_PERIOD, SET_TO_NEXT_IND, DOCUMENT_LEVEL_CODE, LAST_UPDATED_BY FROM CONT_DOCUMENT",
                "D1, 2020-02-01 00:00:00, Y, OPEN, tester", "D2, 2020-02-01 00:00:00, Y, OPEN, tester", "D3, null, null, OPEN, null");
    }

    @Test
    public void updateDocumentDetailsDoesNotWriteAnObjectWithoutIdToThePreviousDocument() throws Exception {
        keys("CONT_DOCUMENT", "OBJECT_ID", "DAYTIME", "DOCUMENT_KEY");
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY) VALUES ('D1')");
        // The second object is a create without id.
        run(UpdateDocumentDetails.class, o("CONT_DOCUMENT", "modify", "#C1$" + DAY + "$D1", "BOOKING_PERIOD=2020-02-01T00:00:00"),
                o("CONT_DOCUMENT", "create", "BOOKING_PERIOD=2020-03-01T00:00:00"));
        // D1 keeps the February period, and no row is added for the object without id.
        rows("SELECT DOCUMENT_KEY, BOOKING_PERIOD FROM CONT_DOCUMENT", "D1, 2020-02-01 00:00:00");
    }
}
