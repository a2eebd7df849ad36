/*
 * Runs the cd business actions through the runner's action dispatch, each test on a fresh
 * in-memory database. Small builders write the posted XML: p makes a property, obj wraps
 * properties in an object carrying a save status such as create, modify, remove or unchanged, and
 * data wraps the objects in the data root. A test seeds table rows or canned procedure answers,
 * runs one action, and checks the response status: 0 for success, 2 for a refused check or a
 * failed lookup. It then checks the recorded procedure calls, the rows left in the tables, or the
 * scheduler instruction the action leaves in the event's TRIGGER_ACTION_OBJECT parameter.
 */
package com.ec.revn.cd.model.ejb;

import static com.ec.revn.HostTestSupport.calls;
import static com.ec.revn.HostTestSupport.event;
import static com.ec.revn.HostTestSupport.rows;
import static com.ec.revn.HostTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;
import com.ec.revn.sp.model.ejb.GenericException;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

/** The cd save actions, checks and scheduler-trigger actions (DeleteCompany is in CdJobsTest). */
public class CdActionsTest {
    /**
     * Dates are posted as ISO text; the recorded calls show them either as date only or with a
     * space before the time, depending on the procedure.
     */
    private static final String DAY = "2020-01-01T00:00:00";

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /** A property; a third value is its status. */
    private static String p(String name, String value, String... status) {
        // Name, value and status go unescaped into single-quoted attributes, so none of them may
        // contain a single quote.
        return "<property name='" + name + "' datavalue='" + value + "'"
                + (status.length > 0 ? " status='" + status[0] + "'" : "") + "/>";
    }

    private static String obj(String status, String... props) {
        // Every object gets the name X, so actions under test are picked by their class, not by
        // object name.
        StringBuilder sb = new StringBuilder("<object name='X' status='" + status + "'>");
        for (String prop : props) {
            sb.append(prop);
        }
        return sb.append("</object>").toString();
    }

    private static String data(String... objects) {
        return "<data>" + String.join("", objects) + "</data>";
    }

    private static UserEventResponse run(Class<?> type, UserEvent event) throws Exception {
        // Runs the action without screen arguments.
        return HostTestSupport.action(type, event);
    }

    private static UserEventResponse run(Class<?> type, String document, String... params) throws Exception {
        return run(type, event(document, params));
    }

    private static void assertOk(UserEventResponse response) {
        // The response text is the failure message, so a refused check shows its error.
        assertEquals(response.getText(), 0, response.getStatusCode());
    }

    /** The scheduler instruction: its class, then each arg as name=value and each inner action as "| name". */
    private static String trigger(UserEvent event) {
        // The action stores the instruction as a dom4j Document in the event's parameters.
        Document trigger = (Document) event.getParmeters().get("TRIGGER_ACTION_OBJECT");
        StringBuilder sb = new StringBuilder(String.valueOf(trigger.getRootElement().attributeValue("class")));
        for (Object node : trigger.selectNodes("/*//*")) {
            Element e = (Element) node;
            sb.append(e.getName().equals("arg") ? " " + e.attributeValue("name") + "=" + e.attributeValue("value")
                    : " | " + e.attributeValue("name"));
        }
        return sb.toString();
    }

    private static void answer(String name, String value) throws Exception {
        // As in the other tests, the value is pasted into a quoted literal without escaping.
        sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('" + name + "', '" + value + "')");
    }

    @Test
    public void balanceRelationCreatesRemovesAndModifiesRelations() throws Exception {
        // R3 is an existing relation for the modify object to update.
        sql("INSERT INTO OBJECTS_RELATION (OBJECT_ID, FROM_OBJECT_ID, TO_OBJECT_ID) VALUES ('R3', 'F3', 'T3')");
        // The insert procedure returns R1, which the action then uses as the id for setting the
        // created relation's attribute.
        answer("EcDp_Objects.InsNewObjRel", "R1");
        UserEventResponse response = run(BalanceRelationBusinessAction.class, data(
                obj("create", p("FROM_OBJECT_ID", "F1"), p("TO_OBJECT_ID", "T1"), p("ROLE_NAME", "BAL"),
                        p("REL_START_DATE", DAY), "<property name='USE_SYSTEM' datavalue='1' datarevtext='r1'/>"),
                obj("remove", p("FROM_OBJECT_ID", "F2"), p("TO_OBJECT_ID", "T2"), p("ROLE_NAME", "BAL")),
                obj("modify", p("OBJECT_ID", "R3"), p("FROM_OBJECT_ID", "F3"), p("TO_OBJECT_ID", "T3"),
                        p("REL_START_DATE", DAY), p("REL_END_DATE", "2020-12-31T00:00:00"), p("USE_SYSTEM", "-1"))));
        assertOk(response);
        // The call order follows the objects. The create inserts and then sets USE_SYSTEM with its
        // revision text r1, and the remove deletes by from, to and role. The modify sets
        // USE_SYSTEM with a null revision text and then the end date.
        assertEquals(Arrays.asList("EcDp_Objects.InsNewObjRel(F1, T1, BAL, 2020-01-01, null, tester)",
                "EcDp_Objects.SetObjRelAttrValue(R1, 2020-01-01 00:00:00, USE_SYSTEM, 1, FALSE, null, tester, r1)",
                "EcDp_Objects.DelObjRel(F2, T2, BAL)",
                "EcDp_Objects.SetObjRelAttrValue(R3, 2020-01-01 00:00:00, USE_SYSTEM, -1, FALSE, null, tester, null)",
                "EcDp_Objects.SetObjRelEndDate(R3, 2020-12-31)"), calls());
    }

    @Test
    public void balanceRelationCreatesEachRelationWithItsOwnValues() throws Exception {
        answer("EcDp_Objects.InsNewObjRel", "R1");
        assertOk(run(BalanceRelationBusinessAction.class, data(
                obj("create", p("FROM_OBJECT_ID", "F1"), p("TO_OBJECT_ID", "T1"), p("ROLE_NAME", "BAL"),
                        p("REL_START_DATE", DAY), p("REL_END_DATE", "2020-12-31T00:00:00")),
                obj("create", p("FROM_OBJECT_ID", "F2"), p("TO_OBJECT_ID", "T2"), p("ROLE_NAME", "BAL"),
                        p("REL_START_DATE", DAY)))));
        // Index 2 is the second object's insert, after the first object's two calls. Its end date
        // is null, so the first object's end date is not carried over.
        assertEquals("EcDp_Objects.InsNewObjRel(F2, T2, BAL, 2020-01-01, null, tester)", calls().get(2));
    }

    @Test
    public void cdObjectAnswersOk() throws Exception {
        assertOk(run(CDObjectBusinessAction.class, data(obj("create", p("CODE", "A")))));
    }

    @Test
    public void ctrlEarningsDlInsertsDeletesAndUpdatesByRowid() throws Exception {
        // Rows 1 and 2 are given explicit ROWIDs. Restarting the column at 3 keeps the created row
        // from colliding with them.
        sql("INSERT INTO CTRL_EARNINGS_DL (ROWID, SORT_ORDER) VALUES (1, '1')",
                "INSERT INTO CTRL_EARNINGS_DL (ROWID, SORT_ORDER) VALUES (2, '2')",
                "ALTER TABLE CTRL_EARNINGS_DL ALTER COLUMN ROWID RESTART WITH 3");
        assertOk(run(CTRLEarningsDLBusinessAction.class, data(
                obj("create", p("SORT_ORDER", "10"), p("COMPANY_CODE", "C1"), p("PRODUCT_CODE", "P1"), p("FIELD_CODE", "F1")),
                obj("remove", p("ROWID", "1")),
                obj("modify", p("ROWID", "2"), p("SORT_ORDER", "20"), p("COMPANY_CODE", "C2"), p("PRODUCT_CODE", "P2"),
                        p("FIELD_CODE", "F2")))));
        // Row 1 is deleted, and row 2 gets the new values with tester in its last column. The new
        // row 3 has tester in the column before that and null in the last.
        assertEquals(Arrays.asList("2, 20, C2, P2, F2, null, tester", "3, 10, C1, P1, F1, tester, null"),
                rows("SELECT * FROM CTRL_EARNINGS_DL ORDER BY ROWID"));
    }

    @Test
    public void ctrlEarningsDlInsertsEachRowWithItsOwnValues() throws Exception {
        assertOk(run(CTRLEarningsDLBusinessAction.class, data(
                obj("create", p("SORT_ORDER", "10"), p("COMPANY_CODE", "C1"), p("PRODUCT_CODE", "P1"), p("FIELD_CODE", "F1")),
                obj("create", p("SORT_ORDER", "20"), p("COMPANY_CODE", "C2"), p("PRODUCT_CODE", "P2")))));
        // The second row has no FIELD_CODE, which stays null instead of taking the first row's F1.
        assertEquals(Arrays.asList("10, C1, P1, F1", "20, C2, P2, null"),
                rows("SELECT SORT_ORDER, COMPANY_CODE, PRODUCT_CODE, FIELD_CODE FROM CTRL_EARNINGS_DL ORDER BY ROWID"));
    }

    @Test
    public void deleteIucDeletesTheLastVersionAndSetsNoTrigger() throws Exception {
        // The schema and alias make EC_PRODUCT_IUC_VERSION.NEXT_DAYTIME a callable SQL function
        // that the recorder logs.
        sql("CREATE TABLE PRODUCT_IUC (OBJECT_ID VARCHAR2(32))",
                "CREATE TABLE PRODUCT_IUC_VERSION (OBJECT_ID VARCHAR2(32), DAYTIME DATE)",
                "CREATE SCHEMA EC_PRODUCT_IUC_VERSION",
                "CREATE ALIAS EC_PRODUCT_IUC_VERSION.NEXT_DAYTIME FOR \"recorder.Ec_Product_Iuc_Version.Next_Daytime.call\"",
                "INSERT INTO PRODUCT_IUC VALUES ('P1')", "INSERT INTO PRODUCT_IUC_VERSION VALUES ('P1', DATE '2020-03-01')");
        UserEvent event = event(data(obj("remove", p("OBJECT_ID", "P1"), p("DAYTIME", "2020-03-01T00:00:00"),
                p("GROUP_LEVEL", "IUC"))));
        UserEventResponse response = run(DeleteIUCBusinessAction.class, event);
        assertEquals(response.getText(), 0, response.getStatusCode());
        // Next_Daytime is the only recorded call. After it, both the version row and the object
        // itself are gone, because the removed version was the object's only one.
        assertEquals(Arrays.asList("Ec_Product_Iuc_Version.Next_Daytime(P1, 2020-03-01)"), calls());
        assertEquals(Arrays.asList(), rows("SELECT * FROM PRODUCT_IUC_VERSION"));
        assertEquals(Arrays.asList(), rows("SELECT * FROM PRODUCT_IUC"));
        // The action leaves an empty scheduler instruction and takes the removed object out of the
        // posted document.
        assertEquals("<noaction/>", ((Document) event.getParmeters().get("TRIGGER_ACTION_OBJECT")).getRootElement().asXML());
        assertEquals(0, event.getDocument().selectNodes("/data/object").size());
    }

    @Test
    public void insertNewPeriodInsertsTheFirstOfTheMonth() throws Exception {
        assertOk(run(InsertNewPeriodBusinessAction.class, data(obj("create", p("START_DATE", "2020-05-17T00:00:00")))));
        // A mid-month start date is stored as the first day of its month.
        assertEquals(Arrays.asList("2020-05-01 00:00:00"), rows("SELECT DAYTIME FROM SYSTEM_MTH_STATUS"));
    }

    @Test
    public void insertObjectAttributeAllCallsEachCreatedObject() throws Exception {
        assertOk(run(InsertObjectAttributeAllBusinessAction.class, data(
                obj("create", p("OBJECT_ID", "O1"), p("DAYTIME", DAY), p("OBJECT_END_DATE", "2021-01-01T00:00:00")),
                obj("create", p("OBJECT_ID", "O2"), p("DAYTIME", "2020-02-01T00:00:00"), p("OBJECT_END_DATE", "")))));
        // Each created object gives one call with its id and daytime. The empty end date of the
        // second object does not stop it.
        assertEquals(Arrays.asList("EcDp_Objects.InsObjAttrAll(O1, 2020-01-01 00:00:00)",
                "EcDp_Objects.InsObjAttrAll(O2, 2020-02-01 00:00:00)"), calls());
    }

    @Test
    public void insertObjectChecksTheCodeAndCreatesTheObject() throws Exception {
        assertOk(run(InsertObjectBusinessAction.class, data(obj("create", p("CLASS_NAME", "FIELD"), p("CODE", "F9"),
                p("NAME", "Field 9"), p("OBJARGS", "A.1-B.2"), p("START_DATE", DAY), p("END_DATE", "")))));
        // The code is first looked up. Worked example for the attribute list: OBJARGS "A.1-B.2"
        // becomes "A=1;B=2", appended after "NAME=Field 9" with ";". The empty END_DATE is passed
        // as null.
        assertEquals(Arrays.asList("EcDp_Objects.GetObjIdFromCode(FIELD, F9, 2020-01-01 00:00:00)",
                "EcDp_Objects.InsNewObj(FIELD, F9, NAME=Field 9;A=1;B=2, 2020-01-01 00:00:00, null, Y, tester)"), calls());
    }

    @Test
    public void insertSingleObjectAttributeRevisionPassesTheAttribute() throws Exception {
        assertOk(run(InsertSingleObjectAttributeRevisionBusinessAction.class, data(obj("create", p("OBJECT_ID", "O1"),
                p("DAYTIME", DAY), p("ATTRIBUTE_TYPE", "CAP"), p("ATTRIBUTE_TEXT", "t"), p("ATTRIBUTE_VALUE", "42"),
                p("ATTRIBUTE_DATE", "2020-06-30T00:00:00"), p("OV_TYPE", "OV_FIELD")))));
        assertEquals(Arrays.asList("EcDp_Objects.InsObjAttrRevision(O1, 2020-01-01 00:00:00, CAP, t, 42, "
                + "2020-06-30 00:00:00, OV_FIELD, tester)"), calls());
    }

    @Test
    public void insertSingleObjectAttributeRevisionPassesEachObjectsOwnAttribute() throws Exception {
        assertOk(run(InsertSingleObjectAttributeRevisionBusinessAction.class, data(
                obj("create", p("OBJECT_ID", "O1"), p("DAYTIME", DAY), p("ATTRIBUTE_TYPE", "CAP"), p("ATTRIBUTE_TEXT", "t")),
                obj("create", p("OBJECT_ID", "O2"), p("DAYTIME", DAY), p("ATTRIBUTE_TYPE", "CAP")))));
        // The second object lacks text, value, date and type, so they go as nulls instead of the
        // first object's "t".
        assertEquals("EcDp_Objects.InsObjAttrRevision(O2, 2020-01-01 00:00:00, CAP, null, null, null, null, tester)",
                calls().get(1));
    }

    @Test
    public void objectRelationSaveTurnsTheRelationByTheObjectClass() throws Exception {
        // The start-date answer serves both ends of the created relation; the relation id answer
        // serves the modify.
        answer("EcDp_Objects.GetObjStartDate", "2019-01-01");
        answer("EcDp_Objects.GetRelId", "R3");
        String fromWell = p("FN_CLASS", "WELL") + p("FROM_OBJECT_CLASS", "WELL") + p("ROLE_NAME", "FIELD");
        assertOk(run(ObjectRelationSaveBusinessAction.class, data(
                obj("create", p("FN_ID", "A1"), p("TARGET_ID", "B1"), fromWell, p("START_DATE", DAY), p("END_DATE", "")),
                obj("remove", p("FN_ID", "A2"), p("TARGET_ID", "B2"), p("ROLE_NAME", "FIELD"), p("FN_CLASS", "FIELD"),
                        p("FROM_OBJECT_CLASS", "WELL")),
                obj("modify", p("FN_ID", "A3"), p("TARGET_ID", "B3"), fromWell, p("START_DATE", DAY),
                        p("END_DATE", "2020-06-30T00:00:00")))));
        // The create, whose FN_CLASS equals FROM_OBJECT_CLASS, keeps the order A1 to B1. The
        // remove, whose classes differ, is sent reversed as B2 to A2. The modify looks up the
        // relation id R3 and then sets its end date.
        assertEquals(Arrays.asList("EcDp_Objects.GetObjStartDate(A1)", "EcDp_Objects.GetObjStartDate(B1)",
                "EcDp_Objects.InsNewObjRel(A1, B1, FIELD, 2020-01-01 00:00:00, null, tester)",
                "EcDp_Objects.DelObjRel(B2, A2, FIELD)", "EcDp_Objects.GetRelId(A3, B3, FIELD)",
                "EcDp_Objects.SetObjRelEndDate(R3, 2020-06-30 00:00:00, null, tester)"), calls());
    }

    private static String source(String status, String n) {
        // Each source row shares the value object V1 and split key SK1, and numbers its own source
        // and result ids with n.
        return obj(status, p("SOURCE_VALUE_OBJECT_ID", "V1"), p("SOURCE_VALUE_CODE", "VAL"), p("SOURCE_OBJECT_ID", "S" + n),
                p("SOURCE_CODE", "SC" + n), p("RESULT_OBJECT_ID", "R" + n), p("RESULT_CODE", "RC" + n),
                p("SPLIT_KEY_OBJECT_ID", "SK1"), p("START_DATE", DAY));
    }

    @Test
    public void sourceSplitKeyWritesFormulasAndRelations() throws Exception {
        String rel = "INSERT INTO OBJECTS_RELATION (OBJECT_ID, FROM_OBJECT_ID, TO_OBJECT_ID, ROLE_NAME) VALUES ";
        // REL3 links SK1 to R3 as its split key and REL4 links R3 to a formula item, and REL3 has
        // an attribute row. All three belong to the source removed below.
        sql(rel + "('REL3', 'SK1', 'R3', 'SPLIT_KEY')", rel + "('REL4', 'R3', 'S9', 'FORMULA_ITEM')",
                "INSERT INTO OBJECTS_REL_ATTRIBUTE (OBJECT_ID) VALUES ('REL3')");
        assertOk(run(SourceSplitKeyBusinessAction.class, data(source("create", "1"), source("unchanged", "2"),
                source("remove", "3"))));
        // Worked example: the formulas' denominator SC1+SC2 counts only the created and the
        // unchanged sources, not the removed SC3. The removed result R3 falls back to the plain
        // value VAL and is linked to V1 alone.
        assertTrue(calls().containsAll(Arrays.asList(
                "EcDp_Objects.SetObjAttrText(R1, 2020-01-01, STREAM_ITEM_FORMULA, VAL*SC1/(SC1+SC2))",
                "EcDp_Objects.InsObjRel(SK1, R1, SPLIT_KEY, 2020-01-01)",
                "EcDp_Objects.InsObjRel(R1, S2, FORMULA_ITEM, 2020-01-01)",
                "EcDp_Objects.SetObjAttrText(R2, 2020-01-01, STREAM_ITEM_FORMULA, VAL*SC2/(SC1+SC2))",
                "EcDp_Objects.SetObjAttrText(R3, 2020-01-01, STREAM_ITEM_FORMULA, VAL)",
                "EcDp_Objects.InsObjRel(R3, V1, FORMULA_ITEM, 2020-01-01)")));
        // Eleven calls in all are expected, although only six are checked by content above.
        assertEquals(11, calls().size());
        // The sum of both counts is 0, so every seeded relation and relation attribute was
        // deleted.
        assertEquals(Arrays.asList("0"), rows("SELECT (SELECT COUNT(*) FROM OBJECTS_RELATION) + "
                + "(SELECT COUNT(*) FROM OBJECTS_REL_ATTRIBUTE)"));
    }

    /** A split key member; a fifth value is its monthly value. */
    private static String member(String status, String member, String splitClass, String share, String... value) {
        // The monthly share carries the object's own status, while the monthly and daily values
        // are always marked unchanged. An empty monthly value is posted when none is given.
        return obj(status, p("OBJECT_ID", "SK1"), p("OBJ_NAME", member), p("SPLIT_MEMBER_ID", member),
                p("SPLIT_CLASS", splitClass), p("DAYTIME", DAY), p("SPLIT_SHARE_MTH", share, status),
                p("SPLIT_VALUE_MTH", value.length > 0 ? value[0] : "", "unchanged"), p("SPLIT_VALUE_DAY", "", "unchanged"));
    }

    /** Approval off: Ec_Class.Approval_Ind has no answer, and nothing is registered. */
    @Test
    public void splitKeyInsertsDeletesAndWritesShares() throws Exception {
        // M1, M2 and M4 start with share 0.2 each.
        for (String m : new String[] {"M1", "M2", "M4" }) {
            sql("INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID, SPLIT_MEMBER_ID, CLASS_NAME, DAYTIME, SPLIT_SHARE_MTH) VALUES "
                    + "('SK1', '" + m + "', 'SPLIT_STREAM_ITEM', DATE '2020-01-01', 0.2)");
        }
        answer("EcDp_Objects.GetObjClassName", "STREAM_ITEM");
        // Percent shares 60 and 40 are stored as 0.6 and 0.4. M3 has no class, so its class comes
        // from GetObjClassName: STREAM_ITEM maps to SPLIT_STREAM_ITEM, and the empty share is
        // stored as 0. M4 is deleted.
        assertOk(run(SplitKeyBusinessAction.class, data(member("modify", "M1", "STREAM_ITEM", "60"),
                member("modify", "M2", "STREAM_ITEM", "40"), member("create", "M3", "", ""),
                obj("remove", p("OBJECT_ID", "SK1"), p("SPLIT_MEMBER_ID", "M4"), p("DAYTIME", DAY)))));
        assertEquals(Arrays.asList("M1, SPLIT_STREAM_ITEM, 0.6", "M2, SPLIT_STREAM_ITEM, 0.4", "M3, SPLIT_STREAM_ITEM, 0"),
                rows("SELECT SPLIT_MEMBER_ID, CLASS_NAME, SPLIT_SHARE_MTH FROM SPLIT_KEY_SETUP ORDER BY 1"));
        List<String> calls = calls();
        // The number of approval checks is not part of the expectation, so those calls are
        // filtered out before the exact comparison.
        calls.removeIf(call -> call.startsWith("Ec_Class.Approval_Ind("));
        assertEquals(Arrays.asList("EcDp_Objects.GetObjClassName(M3)"), calls);
    }

    @Test
    public void splitKeyRegistersEditedAndRemovedOfficialRowsForApproval() throws Exception {
        // Each row is official, with APPROVAL_STATE O, revision 1 and record id "R" followed by
        // the member.
        for (String m : new String[] {"M1", "M2", "M3" }) {
            sql("INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID, SPLIT_MEMBER_ID, CLASS_NAME, DAYTIME, SPLIT_SHARE_MTH, REC_ID, "
                    + "APPROVAL_STATE, REV_NO) VALUES ('SK1', '" + m + "', 'SPLIT_STREAM_ITEM', DATE '2020-01-01', 0.2, 'R" + m
                    + "', 'O', 1)");
        }
        answer("Ec_Class.Approval_Ind", "Y");
        assertOk(run(SplitKeyBusinessAction.class, data(member("modify", "M1", "STREAM_ITEM", "60"),
                member("modify", "M2", "STREAM_ITEM", "40"), member("remove", "M3", "STREAM_ITEM", "20"))));
        // With approval on, edited rows become U, and the removed row stays in the table as D
        // instead of being deleted. Every row's revision rises to 2, and tester is the last
        // updater.
        assertEquals(Arrays.asList("M1, 0.6, U, 2, tester", "M2, 0.4, U, 2, tester", "M3, 0.2, D, 2, tester"), rows("SELECT "
                + "SPLIT_MEMBER_ID, SPLIT_SHARE_MTH, APPROVAL_STATE, REV_NO, LAST_UPDATED_BY FROM SPLIT_KEY_SETUP ORDER BY 1"));
        List<String> calls = calls();
        calls.removeIf(call -> call.startsWith("Ec_Class.Approval_Ind("));
        // The removed row is registered before the two edited rows, in the order the calls were
        // recorded.
        assertEquals(Arrays.asList("EcDp_Approval.RegisterTaskDetail(RM3, SPLIT_KEY_SETUP, tester)",
                "EcDp_Approval.RegisterTaskDetail(RM1, SPLIT_KEY_SETUP, tester)",
                "EcDp_Approval.RegisterTaskDetail(RM2, SPLIT_KEY_SETUP, tester)"), calls);
    }

    @Test
    public void splitKeyRebalancesTheKeptMembersAfterADelete() throws Exception {
        String row = "INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID, SPLIT_MEMBER_ID, CLASS_NAME, DAYTIME, SPLIT_SHARE_MTH, "
                + "SPLIT_VALUE_MTH) VALUES ('SK1', ";
        // P and Q keep shares 0.5 and 0.3 with monthly values 5 and 3; R is removed below.
        sql(row + "'P', 'SPLIT_STREAM_ITEM', DATE '2020-01-01', 0.5, 5)",
                row + "'Q', 'SPLIT_STREAM_ITEM', DATE '2020-01-01', 0.3, 3)",
                row + "'R', 'SPLIT_STREAM_ITEM', DATE '2020-01-01', 0.2, 2)");
        assertOk(run(SplitKeyBusinessAction.class, data(member("unchanged", "P", "STREAM_ITEM", "50", "5"),
                member("unchanged", "Q", "STREAM_ITEM", "30", "3"), member("remove", "R", "STREAM_ITEM", "20", "2"))));
        // Worked example: after R goes, P and Q are rescaled to sum to 1 in their 5:3 proportion,
        // so 5/8 = 0.625 and 3/8 = 0.375.
        assertEquals(Arrays.asList("P, 0.625", "Q, 0.375"),
                rows("SELECT SPLIT_MEMBER_ID, SPLIT_SHARE_MTH FROM SPLIT_KEY_SETUP ORDER BY 1"));
    }

    @Test
    public void streamItemGeneratesCodeAndName() throws Exception {
        // The category, product and field lookups are answered; the company name lookup is left
        // without an answer.
        answer("Ec_Stream_Category_Version.Name", "Sales");
        answer("Ec_Product_Version.Name", "Gas");
        answer("Ec_Field.Object_Code", "TROLL");
        UserEvent event = event(data(obj("create", p("CODE", ""), p("NAME", ""), p("OBJECT_START_DATE", DAY),
                p("OBJECT_END_DATE", ""), p("DAYTIME", DAY), p("STREAM_ITEM_CATEGORY_ID", "CAT1", "create"),
                p("STREAM_ID", "ST1", "unchanged"), p("FIELD_ID", "FL1", "unchanged"), p("COMPANY_ID", "CO1", "unchanged"),
                p("PRODUCT_ID", "PR1", "unchanged"))));
        assertOk(run(StreamItemBusinessAction.class, event));
        // An empty code is replaced by a generated one, written back into the posted document.
        assertEquals("SI000001", event.getDocument().valueOf("//property[@name='CODE']/@datavalue"));
        // The generated name joins the category, product, field and company parts with "/". The
        // company part is "<N/A>" because its lookup returned nothing.
        assertEquals("Sales/Gas/TROLL/<N/A>", event.getDocument().valueOf("//property[@name='NAME']/@datavalue"));
        assertEquals(4, calls().size());
        // Four lookups are recorded, the company name lookup being the fourth.
        assertEquals("Ec_Company_Version.Name(CO1, 2020-01-01 00:00:00, <=)", calls().get(3));
    }

    @Test
    public void streamItemNamesTheChangedObjectNotTheFirst() throws Exception {
        answer("Ec_Stream_Category_Version.Name", "Sales");
        answer("Ec_Product_Version.Name", "Gas");
        answer("Ec_Field.Object_Code", "TROLL");
        String same = "";
        for (String name : new String[] {"STREAM_ITEM_CATEGORY_ID", "STREAM_ID", "FIELD_ID", "COMPANY_ID", "PRODUCT_ID" }) {
            same += p(name, "X", "unchanged");
        }
        // The first, unchanged object keeps its name "Old". Only the created second object gets a
        // generated one.
        UserEvent event = event(data(obj("unchanged", p("CODE", "SI1"), p("NAME", "Old"), p("OBJECT_START_DATE", DAY),
                p("OBJECT_END_DATE", ""), p("DAYTIME", DAY), same),
                obj("create", p("CODE", "SI2"), p("NAME", ""), p("OBJECT_START_DATE", DAY), p("OBJECT_END_DATE", ""),
                p("DAYTIME", DAY), p("STREAM_ITEM_CATEGORY_ID", "CAT1", "create"), p("STREAM_ID", "ST1", "unchanged"),
                p("FIELD_ID", "FL1", "unchanged"), p("COMPANY_ID", "CO1", "unchanged"), p("PRODUCT_ID", "PR1", "unchanged"))));
        assertOk(run(StreamItemBusinessAction.class, event));
        assertEquals("Old", event.getDocument().valueOf("/data/object[1]/property[@name='NAME']/@datavalue"));
        assertEquals("Sales/Gas/TROLL/<N/A>", event.getDocument().valueOf("/data/object[2]/property[@name='NAME']/@datavalue"));
    }

    @Test
    public void streamItemChecksTheNodeAndStreamIdsOfTheirCodes() throws Exception {
        // The ARGS column limits each answer to calls whose arguments match the pattern, so the
        // node code and the stream code resolve to different ids.
        sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjIdFromCode', 'NODE, N1, %', 'NID')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjIdFromCode', 'STREAM, S1, %', 'SID')",
                "INSERT INTO OBJECTS_RELATION (FROM_OBJECT_ID, TO_OBJECT_ID, ROLE_NAME, START_DATE) "
                + "VALUES ('NID', 'SID', 'FROM_NODE', DATE '2019-01-01')");
        String unchanged = "";
        for (String name : new String[] {"STREAM_ITEM_CATEGORY_ID", "STREAM_ID", "FIELD_ID", "COMPANY_ID", "PRODUCT_ID" }) {
            unchanged += p(name, "", "unchanged");
        }
        String document = data(obj("modify", p("CODE", "SI1"), p("OBJECT_START_DATE", DAY), p("OBJECT_END_DATE", ""),
                p("DAYTIME", DAY), unchanged, p("NODE", "N1", "modify"), p("STREAM", "S1", "unchanged")));
        // The first run passes because a FROM_NODE relation links the node to the stream.
        assertOk(run(StreamItemBusinessAction.class, document));
        // With the relation deleted, the same document must be refused with a GenericException
        // instead of a status code.
        sql("DELETE FROM OBJECTS_RELATION");
        assertEquals("Not valid combination of Stream (S1) and Measurement Node (N1).", assertThrows(GenericException.class,
                () -> run(StreamItemBusinessAction.class, document)).getMessage());
    }

    @Test
    public void updatePeriodClosesInDayOrder() throws Exception {
        // Both period rows share the country and company properties.
        String company = p("COUNTRY_ID", "NO") + p("COMPANY_ID", "CO1");
        assertOk(run(UpdatePeriodBusinessAction.class, data(
                obj("modify", p("DAYTIME", "2020-02-01T00:00:00"), p("ALL_IND", "false"), company,
                        p("BOOKING_AREA_CODE", "SALES"), p("CLOSE_BOOK_IND", "Y"), p("TO_CLOSE_BOOK_DATE", "2020-02-29T00:00:00")),
                obj("modify", p("DAYTIME", DAY), p("ALL_IND", "true"), company, p("CLOSE_ALL_IND", "Y"))),
                "RetrieveArgs.ACTION=CLOSE", "RetrieveArgs.PERIOD_TYPE=BOOKING"));
        // The row dated earlier is processed first, even though it is posted second. ALL_IND true
        // calls UpdatePeriodAll, and false calls UpdatePeriod with the booking area and close
        // date. ACTION and PERIOD_TYPE come from the RetrieveArgs parameters.
        assertEquals(Arrays.asList("EcDp_Fin_Period.UpdatePeriodAll(2020-01-01 00:00:00, NO, CO1, tester, CLOSE, BOOKING, Y)",
                "EcDp_Fin_Period.UpdatePeriod(2020-02-01 00:00:00, NO, CO1, SALES, 2020-02-29 00:00:00, tester, CLOSE, "
                + "BOOKING, Y)"), calls());
    }

    @Test
    public void checkStatusActionsNeedTheirModuleOpen() throws Exception {
        // IN is "open" in lower case and still passes. SP is CLOSED and is refused.
        sql("INSERT INTO MODULE_STATUS VALUES ('IN', 'open')", "INSERT INTO MODULE_STATUS VALUES ('SP', 'CLOSED')");
        assertOk(run(CheckStatusINBusinessAction.class, "<data/>"));
        UserEventResponse closed = run(CheckStatusSPBusinessAction.class, "<data/>");
        assertEquals(2, closed.getStatusCode());
        assertEquals("ERR-00001: The module is currently locked. Requested operation cannot be done.", closed.getText());
        // VO has no MODULE_STATUS row and is refused with the same text.
        assertEquals(closed.getText(), run(CheckStatusVOBusinessAction.class, "<data/>").getText());
    }

    @Test
    public void objectListValidatorSumsTheSharesOfKeptRows() throws Exception {
        // Worked example: the kept rows sum to 33.3333333333 + 66.6666666667 = 100 exactly, and
        // the removed 50 is ignored.
        assertOk(run(ObjectListValidatorBusinessAction.class, data(obj("modify", p("SPLIT_SHARE", "33.3333333333")),
                obj("unchanged", p("SPLIT_SHARE", "66.6666666667")), obj("remove", p("SPLIT_SHARE", "50")))));
        // 30 + 60 = 90 is refused with status text.
        assertEquals("ERR-00001: Object List split share does not add up to 100%", run(ObjectListValidatorBusinessAction.class,
                data(obj("modify", p("SPLIT_SHARE", "30")), obj("unchanged", p("SPLIT_SHARE", "60")))).getText());
    }

    @Test
    public void paymentSchemeSetupChecksSharesAndFractions() throws Exception {
        // The key properties of PAYMENT_SCHEME_ITEM are OBJECT_ID, PROD_MTH and ITEM_NO, in that
        // order.
        String keys = "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('PAYMENT_SCHEME_ITEM', ";
        String item = "INSERT INTO DV_PAYMENT_SCHEME_ITEM (OBJECT_ID, PROD_MTH, VALUE_TYPE, ITEM_SHARE, FRAC_NUM, FRAC_DENOM) "
                + "VALUES (";
        sql(keys + "'OBJECT_ID', 'Y', 1)", keys + "'PROD_MTH', 'Y', 2)", keys + "'ITEM_NO', 'Y', 3)",
                item + "'PS1', DATE '2020-01-01', 'SHARE', 0.25, NULL, NULL)",
                item + "'PS1', DATE '2020-01-01', 'SHARE', 0.75, NULL, NULL)",
                item + "'PS2', DATE '2020-01-01', 'FRACTION', NULL, 1, 4)",
                item + "'PS2', DATE '2020-01-01', 'FRACTION', NULL, 1, 2)");
        // The object is identified only by its id element, the key values joined by "$" in key
        // order. PS1's shares 0.25 + 0.75 = 1 pass.
        assertOk(run(PaymentSchemeSetupBusinessAction.class, data("<object status='modify'><id>PS1$" + DAY + "$1</id></object>")));
        // PS2's fractions 1/4 + 1/2 = 3/4 are refused.
        UserEventResponse response = run(PaymentSchemeSetupBusinessAction.class, data(
                obj("create", p("OBJECT_ID", "PS2"), p("PROD_MTH", DAY))));
        assertEquals("ERR-00001: Sum of split fraction must be 1", response.getText());
    }

    @Test
    public void splitKeyValidatorChecksTheMonthlySharesOnly() throws Exception {
        // The second object has an empty status but still counts. Its 20 plus the first object's
        // 70 gives 90, and the empty daily shares are not checked.
        UserEventResponse response = run(SplitKeyValidatorBusinessAction.class, data(
                obj("modify", p("SPLIT_CLASS", "SPLIT_STREAM_ITEM"), p("SPLIT_SHARE_MTH", "70"), p("SPLIT_SHARE_DAY", "")),
                obj("", p("SPLIT_SHARE_MTH", "20"), p("SPLIT_SHARE_DAY", ""))));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Monthly split key share does not add up to 100%", response.getText());
    }

    private static void pendingNumber() throws Exception {
        // The REVN functional area's id FA7 becomes the trigger group, and 1345 is the pending
        // number the actions draw.
        sql("INSERT INTO EC_FUNCTIONAL_AREA (CODE, ID) VALUES ('REVN', 'FA7')");
        answer("EcDp_System_Key.AssignNextNumber", "1345");
    }

    @Test
    public void conversionFactorSetupQueuesTheFactorUpdateAndCascade() throws Exception {
        pendingNumber();
        // The object name INTERGR_UOM_CONV appears lowercased in the business function URL of the
        // instruction.
        UserEvent event = event(data("<object name='INTERGR_UOM_CONV' status='modify'>" + p("OBJECT_ID", "PRD1")
                + p("DAYTIME", "2020-03-01T00:00:00") + p("END_DATE", "2020-12-01T00:00:00") + p("DENSITY", "0.8", "modify")
                + "</object>"));
        assertOk(run(ConversionFactorSetupBusinessAction.class, event));
        // The instruction carries two inner actions, the factor update and then the cascade
        // calculation, both with the same pending number.
        assertEquals("com.ec.frmw.scheduler.action.CreateTriggerAction job=ConversionFactorSetup group=FA7"
                + " | REVN_ConversionFactorSetup OBJECT_ID=PRD1 BUSINESS_FUNCTION_URL=/com.ec.revn.cd/intergr_uom_conv"
                + " DAYTIME=2020-03-01T00:00:00 END_DATE=2020-12-01T00:00:00 USER=tester STIM_PENDING_NO=1345"
                + " | REVN_CascadeCalculation STIM_PENDING_NO=1345 USER_ID=tester", trigger(event));
        // The number assignment is the only recorded call; the functional area lookup is not
        // recorded.
        assertEquals(Arrays.asList("EcDp_System_Key.AssignNextNumber(STIM_PENDING)"), calls());
    }

    @Test
    public void conversionFactorSetupGathersTheVersionsOfOneSave() throws Exception {
        pendingNumber();
        String factor = "<object name='INTERGR_UOM_CONV' status='";
        // Three versions of one object: two modified and one removed.
        UserEvent event = event(data(factor + "modify'>" + p("OBJECT_ID", "PRD1") + p("DAYTIME", "2024-06-01T00:00:00")
                + p("END_DATE", "2024-12-01T00:00:00") + p("DENSITY", "0.8", "modify") + "</object>",
                factor + "modify'>" + p("OBJECT_ID", "PRD1") + p("DAYTIME", "2024-01-01T00:00:00")
                + p("END_DATE", "2024-06-01T00:00:00") + p("GCV", "40", "modify") + "</object>",
                factor + "remove'>" + p("OBJECT_ID", "PRD1") + p("DAYTIME", "2023-01-01T00:00:00") + "</object>"));
        assertOk(run(ConversionFactorSetupBusinessAction.class, event));
        // The queued range runs from the earlier modified version's daytime to the later one's end
        // date. The removed version's older daytime is not used.
        assertTrue(trigger(event), trigger(event).contains(" REVN_ConversionFactorSetup OBJECT_ID=PRD1 BUSINESS_FUNCTION_URL="
                + "/com.ec.revn.cd/intergr_uom_conv DAYTIME=2024-01-01T00:00:00 END_DATE=2024-12-01T00:00:00 USER=tester"));
    }

    @Test
    public void postSplitKeyQueuesTheSplitKeyUpdateAndCascade() throws Exception {
        pendingNumber();
        // Apart from screentemplate, each RetrieveArgs parameter is appended to the template path
        // as a name and value segment, as the expected URL shows.
        UserEvent event = event(data(obj("modify", p("OBJECT_ID", "SK1"), p("DAYTIME", DAY))),
                "RetrieveArgs.screentemplate=/com.ec.revn.vo/split_key", "RetrieveArgs.MONTHLY=TRUE",
                "RetrieveArgs.SPLIT_TYPE=QTY");
        assertOk(run(PostSplitKeyBusinessAction.class, event));
        assertEquals("com.ec.frmw.scheduler.action.CreateTriggerAction job=UpdateSplitKey group=FA7 | REVN_UpdateSplitKey"
                + " BUSINESS_FUNCTION_URL=/com.ec.revn.vo/split_key/MONTHLY/TRUE/SPLIT_TYPE/QTY DAYTIME=" + DAY
                + " SPLIT_KEY_ID=SK1 STIM_PENDING_NO=1345 USERID=tester"
                + " | REVN_CascadeCalculation STIM_PENDING_NO=1345 USER_ID=tester", trigger(event));
    }

    @Test
    public void conversionFactorSetupAndPostSplitKeyReportAFailedFunctionalAreaLookup() throws Exception {
        answer("EcDp_System_Key.AssignNextNumber", "1345");
        // With the functional area table gone, both actions answer with status 2 instead of
        // throwing.
        sql("DROP TABLE EC_FUNCTIONAL_AREA");
        assertEquals(2, run(ConversionFactorSetupBusinessAction.class, event(data("<object name='INTERGR_UOM_CONV' status='modify'>"
                + p("OBJECT_ID", "PRD1") + p("DAYTIME", DAY) + p("DENSITY", "0.8", "modify") + "</object>"))).getStatusCode());
        assertEquals(2, run(PostSplitKeyBusinessAction.class, event(data(obj("modify", p("OBJECT_ID", "SK1"), p("DAYTIME", DAY))),
                "RetrieveArgs.screentemplate=/com.ec.revn.vo/split_key", "RetrieveArgs.SPLIT_TYPE=QTY")).getStatusCode());
    }

    @Test
    public void streamItemRecalculationUpdatesTheItemAndQueuesTheSplitKeyUpdate() throws Exception {
        pendingNumber();
        // Only SPLIT_KEY_ID is marked modified, with the calculation method unchanged at SK.
        UserEvent event = event(data(obj("modify", p("OBJECT_ID", "SI1"), p("DAYTIME", "2020-03-01T00:00:00"),
                p("OBJECT_START_DATE", DAY), p("OBJECT_END_DATE", ""), p("BUSINESS_FUNCTION_URL", "/si"),
                p("STREAM_ITEM_FORMULA", "A+B", "unchanged"), p("CALC_METHOD", "SK", "unchanged"), p("OLD_CALC_METHOD", "SK"),
                p("SPLIT_KEY_ID", "SK9", "modify"))));
        assertOk(run(StreamItemRecalculationBusinessAction.class, event));
        // The queued split key update names both the new split key SK9 and the stream item SI1.
        assertEquals("com.ec.frmw.scheduler.action.CreateTriggerAction job=UpdateStreamItem group=FA7 | REVN_UpdateSplitKey"
                + " BUSINESS_FUNCTION_URL=/si DAYTIME=2020-03-01T00:00:00 SPLIT_KEY_ID=SK9 STREAM_ITEM_ID=SI1"
                + " STIM_PENDING_NO=1345 USERID=tester | REVN_CascadeCalculation STIM_PENDING_NO=1345 USER_ID=tester",
                trigger(event));
        // The stream item update is the second recorded call and carries the same pending number
        // 1345 as the queued job.
        assertEquals("EcDp_Stream_Item.UpdateStreamItem(SI1, 2020-03-01, /si, tester, null, 1345)", calls().get(1));
    }
}
