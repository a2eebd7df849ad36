/*
 * Calls the static helper functions that screens invoke by name directly, each test on its own
 * in-memory database. A test seeds table rows through HostTestSupport.sql, or canned procedure
 * results through answer, which inserts rows into EC_CALL_RESULT. It then calls one helper and
 * checks the returned text, SQL fragment or query rows. Where the helper calls database
 * procedures, the test also checks the recorded call log, in order. Helpers that build SQL
 * fragments are checked either against the exact expected text or by running the fragment in a
 * real query with HostTestSupport.rows.
 */
package com.ec.revn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.cd.model.util.AccountMappingQueryHelper;
import com.ec.revn.cd.model.util.PeriodQueryHelper;
import com.ec.revn.cd.model.util.PopupDependencyValuesHelper;
import com.ec.revn.cd.model.util.SplitKeyHelper;
import com.ec.revn.cd.model.util.StreamItemQueryHelper;
import com.ec.revn.fc.model.util.ForecastQueryHelper;
import com.ec.revn.fc.model.web.ValidateFcstNavValues;
import com.ec.revn.frmw.model.ejb.util.QueryHelper;
import com.ec.revn.frmw.model.web.CopyObjectHelper;
import com.ec.revn.frmw.model.web.CopyTAGHelper;
import com.ec.revn.in.model.web.InventoryHelper;
import com.ec.revn.sp.model.web.CostMappingHelper;
import com.ec.revn.sp.model.web.CostMappingViewResultHelper;
import com.ec.revn.vo.util.text.StringHelper;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The public static functions that screens call by name, called directly on the stand-in database.
 */
public class StaticScreenFunctionsTest {
    /**
     * Helpers take dates as ISO text with a "T". The recorded calls show the same instant with a
     * space instead, for example "2020-06-01 00:00:00".
     */
    private static final String DAY = "2020-06-01T00:00:00";

    @Before
    public void start() throws Exception {
        // start gives the test a new database, so rows and answers from another test cannot leak
        // in.
        HostTestSupport.start();
        // Builds an event of user "tester" on an empty data document; the returned event is not
        // kept.
        HostTestSupport.event("<data/>");
    }

    /**
     * The name and value are pasted into single-quoted SQL literals as they are. A value that
     * itself contains quotes must arrive with them doubled, which is why the cost mapping test
     * applies replace("'", "''") first.
     */
    private static void answer(String name, String value) throws Exception {
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('" + name + "', '" + value + "')");
    }

    /**
     * Compares the whole recorded list with the expected one, so an extra, missing or reordered
     * call fails the test.
     */
    private static void calls(String... calls) throws Exception {
        assertEquals(Arrays.asList(calls), HostTestSupport.calls());
    }

    @Test
    public void cdSvoUtilityReadsTheSplitKeyMethodAndANewObjectId() throws Exception {
        // The answer row makes the procedure return SHARE. The recorded call shows that the split
        // key, the converted DAY and the "<=" operator are passed through unchanged.
        answer("Ec_Split_Key_Version.Split_Key_Method", "SHARE");
        assertEquals("SHARE", com.ec.revn.cd.model.ejb.SvoUtility.getsplitkeymethod("SK1", DAY, "<="));
        calls("Ec_Split_Key_Version.Split_Key_Method(SK1, 2020-06-01 00:00:00, <=)");
        // Two successive calls must yield different object ids.
        assertNotEquals(com.ec.revn.cd.model.ejb.SvoUtility.getObjectID(), com.ec.revn.cd.model.ejb.SvoUtility.getObjectID());
        // An empty first argument falls back to the second.
        assertEquals("B", com.ec.revn.cd.model.ejb.SvoUtility.checkStringNotNull("", "B"));
    }

    /** The stream item default date's query has (+) joins, which H2 does not take: the function gives no date. */
    @Test
    public void spSvoUtilityReadsThePriceStructureValue() throws Exception {
        answer("EcDp_Price.GetPriceStructVal", "12.5");
        // The sp helpers take the connection from the caller, so the test opens it here and
        // releases it in the finally block even when an assertion fails.
        Connection conn = ConnectionFactory.getConnection();
        try {
            assertEquals("12.5", com.ec.revn.sp.model.ejb.SvoUtility.ecdp_price_getpricestructval("PS1", DAY, conn));
            assertNotNull(com.ec.revn.sp.model.ejb.SvoUtility.getObjectID(conn));
            assertNull(com.ec.revn.sp.model.ejb.SvoUtility.getInvStreamItemDefaultDate("INV1", conn));
        } finally {
            ConnectionFactory.cleanUp(conn);
        }
        // Only the price procedure appears in the exact list, so getObjectID and the default-date
        // query record no procedure call.
        calls("EcDp_Price.GetPriceStructVal(PS1, 2020-06-01 00:00:00)");
    }

    @Test
    public void accountMappingJoinsTheFiltersOrTheObjectId() throws Exception {
        // Worked example: the non-empty product and company filters are joined by a newline, "and"
        // and a newline inside parentheses, while the empty and null filters add nothing. The last
        // argument "true" ORs in the object id with its quote doubled, so O'1 becomes 'O''1'.
        assertEquals("and ((product_id = 'P1'\nand\ncompany_id = 'C1'\n)\n or object_id = 'O''1')", AccountMappingQueryHelper
                .buildOptionalArgs("product_id = 'P1'", "", null, "company_id = 'C1'", null, null, null, "O'1", "true"));
    }

    @Test
    public void periodHelperGivesTheOpenPeriodAndTheNextOne() throws Exception {
        // Two different procedures get different months. The current open period comes from the
        // first, and getNextPeriod returns the month after the second's answer: March gives April.
        answer("EcDp_Fin_Period.GetCurrentOpenPeriod", "2020-04-01");
        answer("EcDp_Fin_Period.GetCurrOpenPeriod", "2020-03-01");
        assertEquals("2020-04-01T00:00:00", PeriodQueryHelper.getCurrentOpenPeriod("NO", "CO1", "BA"));
        assertEquals("2020-04-01T00:00:00", PeriodQueryHelper.getNextPeriod());
        assertEquals("EcDp_Fin_Period.GetCurrentOpenPeriod(NO, CO1, BA)", HostTestSupport.calls().get(0));
        // Only the first 34 characters, the procedure name and its opening parenthesis, are
        // compared, so the arguments of the second call are left unchecked.
        assertEquals("EcDp_Fin_Period.GetCurrOpenPeriod(", HostTestSupport.calls().get(1).substring(0, 34));
    }

    @Test
    public void popupDependencyMapsEveryPropertyButTheReturnColumnAndTheExcluded() throws Exception {
        // DAO_META lists four properties for class CONTRACT, which the helper reads when building
        // the dependency string.
        for (String property : new String[] {"OBJECT_ID", "CODE", "NAME", "AREA" }) {
            HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME) VALUES ('CONTRACT', '" + property + "')");
        }
        PopupDependencyValuesHelper helper = new PopupDependencyValuesHelper(new ViewEvent("V1", null));
        // Expected: CODE is mapped through both prefix pairs, NAME through the first pair only,
        // and the fixed "X.Y=Z" comes last, all joined by "$". The return column OBJECT_ID and the
        // excluded AREA produce no entry.
        assertEquals("TO.CODE=FROM.CODE$F2.CODE=S2.CODE$TO.NAME=FROM.NAME$X.Y=Z", helper.getDependencyFromAllAttributes(
                getClass().getResource("/sp/screens/popup-query.xml").toString(), "object_id", "X.Y=Z", "TO:FROM", "F2:S2",
                "AREA", "NAME:AREA"));
    }

    @Test
    public void splitKeyHelperGivesTheLatestDaytime() throws Exception {
        // The split key row is older than its setup row. This lets the two calls below pick
        // different sources.
        HostTestSupport.sql("INSERT INTO SPLIT_KEY VALUES ('SK1', DATE '2020-01-01')",
                "INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID, DAYTIME) VALUES ('SK1', DATE '2020-05-01')");
        // With no cut-off date, the later setup daytime is returned.
        assertEquals("2020-05-01T00:00:00", SplitKeyHelper.getMaxDaytime("SK1"));
        // With a cut-off between the two dates, only the split key's own older daytime qualifies.
        assertEquals("2020-01-01T00:00:00", SplitKeyHelper.getMaxDaytime("SK1", "2020-03-01T00:00:00"));
    }

    @Test
    public void streamItemQueryTakesTheObjectIdAndGivesNoRowsOnEmpty() throws Exception {
        // The product clause doubles the quote in P'1, as the subquery text below shows.
        String product = StreamItemQueryHelper.buildOptionalProductArg("P'1");
        // The product clause is wrapped in an object_id IN subquery on ov_stream_item, and the
        // clause starts with "and" so it can follow an existing condition.
        assertEquals("and object_id in (\nselect oc.object_id from ov_stream_item oc where oc.product_id = 'P''1'\n)",
                StreamItemQueryHelper.buildOptionalArgs("", null, product, null, null, null, "true"));
        // With an object id given and the eighth argument "false", the result is just the
        // object_id equality.
        assertEquals(" object_id = 'SI1'", StreamItemQueryHelper.buildOptionalArgs(null, null, null, null, null, null, "SI1", "false", "true"));
        // With nothing to filter on and the flags "true", the helper returns a condition that is
        // never true, so the screen query yields no rows.
        assertEquals(" AND 1 = 2", StreamItemQueryHelper.buildOptionalArgs(null, null, null, null, null, null, null, "true", "true"));
    }

    @Test
    public void forecastFieldGroupClauseSelectsTheGroupsFields() throws Exception {
        HostTestSupport.sql("INSERT INTO FIELD_GROUP_SETUP VALUES ('FLD1', 'FG1', DATE '2020-01-01')",
                "INSERT INTO FCST_MEMBER (OBJECT_ID, FIELD_ID) VALUES ('M1', 'FLD1')",
                "INSERT INTO FCST_MEMBER (OBJECT_ID, FIELD_ID) VALUES ('M2', 'FLD2')");
        // An empty field group gives "1=1", which places no restriction.
        assertEquals("1=1", ForecastQueryHelper.buildOptionalFieldGroupArg("", DAY));
        // The FG1 clause is used in a real WHERE: of the two members, only M1 has a field that
        // belongs to FG1 in FIELD_GROUP_SETUP.
        assertEquals(Arrays.asList("M1"), HostTestSupport.rows("SELECT OBJECT_ID FROM FCST_MEMBER WHERE "
                + ForecastQueryHelper.buildOptionalFieldGroupArg("FG1", DAY)));
    }

    @Test
    public void validateFcstNavValuesReturnsTheColumnOfValidValues() throws Exception {
        // The field group type answer is used by the field-group lookup, the only one of the three
        // lookups that records a call.
        answer("Ec_Forecast_Version.Field_Group_Type", "AREA");
        HostTestSupport.sql("INSERT INTO OV_FORECAST VALUES ('F1', 'FC1', 'SALES', DATE '2020-01-01', NULL)",
                "INSERT INTO OV_PRODUCT VALUES ('P1', 'GAS')",
                "INSERT INTO FCST_PRODUCT_SETUP (OBJECT_ID, PRODUCT_ID, PRODUCT_COLLECTION_TYPE) VALUES ('F1', 'P1', 'SALES')",
                "INSERT INTO OV_FIELD_GROUP VALUES ('FG1', 'NORTH', DATE '2020-01-01', NULL, DATE '2020-01-01', NULL, 'AREA')",
                "INSERT INTO FIELD_GROUP_SETUP VALUES ('FLD1', 'FG1', DATE '2020-01-01')",
                "INSERT INTO FCST_MEMBER (OBJECT_ID, FIELD_ID) VALUES ('F1', 'FLD1')");
        // Each validator returns the requested column, here CODE, of the matching row set up
        // above.
        assertEquals("FC1", ValidateFcstNavValues.getValidatedFcstFuncAreaCode("F1", DAY, "SALES", "CODE"));
        assertEquals("GAS", ValidateFcstNavValues.getValidatedFcstProdCollType("F1", "P1", "SALES", "CODE"));
        assertEquals("NORTH", ValidateFcstNavValues.getValidatedFcstFieldGroup("F1", "FG1", DAY, "CODE"));
        calls("Ec_Forecast_Version.Field_Group_Type(F1, 2020-06-01 00:00:00, <=)");
        // a returned column that is no plain name is refused
        assertNull(ValidateFcstNavValues.getValidatedFcstFuncAreaCode("F1", DAY, "SALES", "CODE, NAME"));
    }

    @Test
    public void queryHelperRelationClauseSelectsTheRelatedObjects() throws Exception {
        // Only P1 is linked from C1 by a PRODUCT relation, so P2 must be filtered out.
        HostTestSupport.sql("INSERT INTO OBJECTS (OBJECT_ID) VALUES ('P1')", "INSERT INTO OBJECTS (OBJECT_ID) VALUES ('P2')",
                "INSERT INTO OBJECTS_RELATION (FROM_OBJECT_ID, TO_OBJECT_ID, ROLE_NAME, TO_CLASS_NAME) VALUES ('C1', 'P1', 'PRODUCT', 'PRODUCT')");
        // The clause is appended after "WHERE 1 = 1 ", so it has to start with its own connective.
        assertEquals(Arrays.asList("P1"), HostTestSupport.rows("SELECT OBJECT_ID FROM OBJECTS WHERE 1 = 1 "
                + QueryHelper.buildOptionalFromRelArg("C1", "PRODUCT", "PRODUCT", "true")));
        // getSingleQuote wraps the text in quotes and doubles the quote inside it.
        assertEquals("'O''K'", QueryHelper.getSingleQuote("O'K"));
    }

    @Test
    public void copyObjectGivesTheUsersNewestCopyAndDeal() throws Exception {
        // Worked example: tester's codes starting with COPY are COPY_1 and COPY_2, and the newest
        // of these gives D2. COPY_3 belongs to another user. The only DEAL_ row gives D4.
        HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SOURCE_NAME) VALUES ('DEAL', 'DEAL_NO', 'OV_DEAL')",
                "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SOURCE_NAME) VALUES ('DEAL', 'CODE', 'OV_DEAL')",
                "CREATE TABLE OV_DEAL (CODE VARCHAR2(32), DEAL_NO VARCHAR2(32), CREATED_BY VARCHAR2(30), CREATED_DATE DATE)",
                "INSERT INTO OV_DEAL VALUES ('COPY_1', 'D1', 'tester', DATE '2020-01-01')",
                "INSERT INTO OV_DEAL VALUES ('COPY_2', 'D2', 'tester', DATE '2020-02-01')",
                "INSERT INTO OV_DEAL VALUES ('COPY_3', 'D3', 'other', DATE '2020-03-01')",
                "INSERT INTO OV_DEAL VALUES ('DEAL_1', 'D4', 'tester', DATE '2020-01-01')");
        // The lowercase class and property names must match the uppercase DAO_META rows, whose
        // SOURCE_NAME gives the table OV_DEAL.
        assertEquals("D2", CopyObjectHelper.getCopyObject("deal", "deal_no"));
        assertEquals("D4", CopyObjectHelper.getDealObject("deal", "deal_no"));
    }

    @Test
    public void copyTagGivesTheUsersNewestLineTag() throws Exception {
        HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SOURCE_NAME) VALUES ('TI_LINE', 'TAG', 'TV_TI_LINE')",
                "CREATE TABLE TV_TI_LINE (OBJECT_ID VARCHAR2(32), TAG VARCHAR2(32), LINE_TAG VARCHAR2(32), CREATED_BY VARCHAR2(30), CREATED_DATE DATE)",
                "INSERT INTO TV_TI_LINE VALUES ('TI1', 'L1', 'L1', 'tester', DATE '2020-01-01')",
                "INSERT INTO TV_TI_LINE VALUES ('TI1', 'L2', 'L2', 'tester', DATE '2020-02-01')");
        // The newer of tester's two rows for TI1 gives L2.
        assertEquals("L2", CopyTAGHelper.getCopyLineTag("ti_line", "tag", "TI1"));
        // Given L1 as the item, the matching row's value L1 is returned.
        assertEquals("L1", CopyTAGHelper.getCopyTransProdSetItemId("ti_line", "tag", "TI1", "L1"));
    }

    @Test
    public void inventoryHelperTellsMultiFieldAndPhysicalStock() throws Exception {
        // Two valuation rows for I1 on the same day make the inventory count as multi-field. The
        // second version row, newer than the first, carries the physical stock flag Y in force at
        // DAY.
        HostTestSupport.sql("INSERT INTO INV_DIST_VALUATION (OBJECT_ID, DAYTIME) VALUES ('I1', DATE '2020-06-01')",
                "INSERT INTO INV_DIST_VALUATION (OBJECT_ID, DAYTIME) VALUES ('I1', DATE '2020-06-01')",
                "INSERT INTO INVENTORY_VERSION VALUES ('I1', DATE '2019-01-01', 'N')",
                "INSERT INTO INVENTORY_VERSION VALUES ('I1', DATE '2020-01-01', 'Y')");
        assertEquals("TRUE", InventoryHelper.isMultiField("I1", DAY));
        assertEquals("Y", InventoryHelper.usePhysicalStock("I1", DAY));
    }

    /** The setups and their sources come back in ref cursors: the queries answered. */
    @Test
    public void costMappingRendersTheQueryOfTheSetupsSources() throws Exception {
        // The answers are whole SELECT statements that stand in the procedures' ref cursors. Their
        // quotes are doubled because answer pastes the value into a quoted SQL literal.
        answer("EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj", ("SELECT 'CM1' OBJECT_ID, 'CM_1' OBJECT_CODE, DATE '2020-01-01' DAYTIME,"
                + " NULL END_DATE, 'Map' NAME, 'IFAC' JOURNAL_ENTRY_SOURCE, NULL MAPPING_TYPE, NULL DATE_FILTER, NULL TRG_CONTRACT_ID,"
                + " NULL TRG_CONTRACT_GROUP_ID, NULL INVENTORY_ID, NULL TRG_CONTRACT_CODE, NULL TRG_CONTRACT_GROUP_CODE,"
                + " NULL TRG_FIN_ACCOUNT_CODE, NULL TRG_FIN_WBS_CODE, NULL TRG_FIN_WBS_DESC, NULL TRG_FIN_REVENUE_ORDER_CODE,"
                + " NULL TRG_FIN_COST_CENTER_CODE, NULL TRG_DATASET, NULL TAG, NULL COMPANY_ID, NULL LINE_ITEM_KEY, NULL MATERIAL,"
                + " NULL PLANT, NULL JOINT_VENTURE, NULL RECOVERY_IND, NULL EQUITY_GROUP, NULL TRG_DEBIT_CREDIT_CODE,"
                + " NULL POSTING_KEY, NULL SPLIT_SHARE FROM DUAL").replace("'", "''"));
        answer("EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src", ("SELECT 'CM1' OBJECT_ID, DATE '2020-01-01' DAYTIME, 'ACCOUNT' SRC_TYPE,"
                + " 'OBJECT:FIN_ACCOUNT;FIN_ACCOUNT_CODE' ALT_CODE, 'OBJECT' OBJECT_TYPE, 'EQUALS' OPERATOR_CODE, '4000' SRC_CODE,"
                + " 1 GROUP_NO, NULL COMMENTS FROM DUAL").replace("'", "''"));
        // Worked example: the ACCOUNT source with operator EQUALS and code 4000 becomes
        // fin_account_code = '4000', and journal entry source IFAC picks table IFAC_JOURNAL_ENTRY.
        // The mid-June date becomes period June 1, as the recorded call also shows.
        assertEquals("SELECT\n    *\nFROM\n    IFAC_JOURNAL_ENTRY\nWHERE\n    (\n        (\n            fin_account_code = '4000'\n"
                + "        )\n    )\n    AND period = to_date('2020-06-01T00:00:00','YYYY-MM-DD\"T\"HH24:MI:SS')\n"
                + "    AND IS_MAX_SOURCE_DOC_VER_IND = 'Y'",
                CostMappingHelper.getFormattedQueryString("CM1", "C1", null, "DS1", "2020-06-15T00:00:00"));
        // The first lookup gets the month start of the given date; the source lookup gets the
        // setup's own daytime from the first cursor's row.
        calls("EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj(null, DS1, 2020-06-01, null, CM1, null, C1)",
                "EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src(null, CM1, 2020-01-01)");
    }

    /** No setups are answered: the cursor is null and the helper falls back to an empty query. */
    @Test
    public void costMappingViewResultFallsBackToAnEmptyQuery() throws Exception {
        assertEquals("select null from dual", CostMappingViewResultHelper.getFormattedQueryString("CM1", null, "G1", "DS1", DAY));
        // G1 fills the contract group slot, and the contract slot stays null.
        calls("EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj(null, DS1, 2020-06-01, null, CM1, G1, null)");
    }

    @Test
    public void stringHelperDefaultsAndConcatenates() throws Exception {
        // An empty first argument falls back to the alternative.
        assertEquals("alt", StringHelper.stringNotNull("", "alt"));
        assertEquals("abc", StringHelper.concatString3("a", "b", "c"));
        // An empty part makes the whole result empty instead of just "a".
        assertEquals("", StringHelper.nonEmptyConcatString2("a", ""));
    }
}
