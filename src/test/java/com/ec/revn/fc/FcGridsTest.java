/*
 * Checks the forecast grid transformers by running each one through HostTestSupport.view on a
 * hand-built XML view and reading the result back with XPath. Fixture builders such as mthCell,
 * mth2, ovCell and ov2 each write one data object per cell or sum row, and p (from FcActionsTest)
 * writes each property. The at helper finds a row by one key property and reads attributes of
 * another property on that row. The tests check the product columns, the edit and verification
 * flags, and the added Year Total, Subtotal, Prior Year Adj. and Total rows, tracing each value
 * from the fixture numbers.
 */
package com.ec.revn.fc;

import static com.ec.revn.fc.FcActionsTest.p;
import static org.junit.Assert.assertEquals;

import com.ec.revn.HostTestSupport;
import com.ec.revn.fc.model.web.FcstQtyMonthTransformer;
import com.ec.revn.fc.model.web.FcstQtyMonthTransformer2;
import com.ec.revn.fc.model.web.FcstQtyOverviewTransformer;
import com.ec.revn.fc.model.web.FcstQtyOverviewTransformer2;
import com.ec.revn.fc.model.web.FcstRevnTableLabelTransformer;
import com.ec.revn.fc.model.web.FcstRevnTotalTransformer;
import com.ec.revn.vo.model.web.StimFcstMthTransformer;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/** The forecast grids built from view documents on the stand-in host. */
public class FcGridsTest {
    /**
     * Month timestamps, used both as the DAYTIME of fixture rows and as the value that at matches
     * to find a month row.
     */
    private static final String JAN = "2020-01-01T00:00:00";
    private static final String FEB = "2020-02-01T00:00:00";

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
        // Each entry is class:property:key order, so FCST_MTH_QTY is keyed by OBJECT_ID, DAYTIME,
        // MEMBER_NO and FCST_QTY_MEMBER by OBJECT_ID, MEMBER_TYPE, MEMBER_NO, in that order.
        for (String key : new String[] {"FCST_MTH_QTY:OBJECT_ID:1", "FCST_MTH_QTY:DAYTIME:2", "FCST_MTH_QTY:MEMBER_NO:3",
                "FCST_QTY_MEMBER:OBJECT_ID:1", "FCST_QTY_MEMBER:MEMBER_TYPE:2", "FCST_QTY_MEMBER:MEMBER_NO:3" }) {
            String[] k = key.split(":");
            // k[2] goes in unquoted as the numeric KEY_ORDER, while the class and property names
            // go in as quoted strings.
            HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('" + k[0] + "', '"
                    + k[1] + "', 'Y', " + k[2] + ")");
        }
    }

    @Test
    public void monthGridHasProductColumnsAndYearTotalPriorYearAndTotalRows() throws Exception {
        // Two months: January is PLAN and February FINAL. January has 100 for P1 (member 7) and an
        // empty value for P2 (member 8), and February has only P1, with 200.
        Document doc = HostTestSupport.view(FcstQtyMonthTransformer.class, "<qtyfcstfieldmth><data>"
                + "<class name='FCST_MTH_QTY'><property name='DAYTIME'/><property name='MEMBER_NO'/></class>"
                + "<object name='FCST_MTH_QTY'>" + p("DAYTIME", JAN) + p("STATUS", "PLAN") + "</object>"
                + "<object name='FCST_MTH_QTY'>" + p("DAYTIME", FEB) + p("STATUS", "FINAL") + "</object>"
                + "</data><data><class name='data'/>"
                + mthCell(JAN, "P1", "7", "100") + mthCell(JAN, "P2", "8", "") + mthCell(FEB, "P1", "7", "200")
                + mthSum(JAN, "100") + mthSum(FEB, "200") + "</data></qtyfcstfieldmth>", null);
        // The column for P1 in context CTX with member 7 is PRODUCT1|CTX_7, and its header comes
        // from PRODUCT_LABEL.
        assertEquals("Label P1", doc.valueOf("/data/class/property[@name='PRODUCT1|CTX_7']/@viewlabel"));
        // A cell in a PLAN month stays editable and carries its member number.
        assertEquals("100 true 7", at(doc, "DAYTIME", JAN, "PRODUCT1|CTX_7", "datavalue", "vieweditable", "member_no"));
        // P2's empty SUMPRODUCTMTHBYFIELD in January is flagged showstopper.
        assertEquals("showstopper", at(doc, "DAYTIME", JAN, "PRODUCT2|CTX_8", "verificationStatus"));
        // The cell in the FINAL month is read-only.
        assertEquals("false", at(doc, "DAYTIME", FEB, "PRODUCT1|CTX_7", "vieweditable"));
        // Year Total adds the months: 100 + 200 = 300.0, both for all products and for P1. The day
        // rate divides by NUMBER_DAYS_IN_YEAR, giving 300 / 366.
        assertEquals("300.0 300.0 " + 300.0 / 366, at(doc, "DAYTIME", "Year Total", "ALL_PROD_SUM_FUNC", "datavalue")
                + " " + at(doc, "DAYTIME", "Year Total", "PRODUCT1|CTX_7", "datavalue")
                + " " + at(doc, "DAYTIME", "Year Total", "ALL_PROD_SUM_FUNC_DAY", "datavalue"));
        // The prior-year row is keyed by OBJECT_ID PYA_OBJECT_ID. Its P1 cell is PRIOR_YEAR_ADJ 5
        // and editable, and its sum is PRIOR_YEAR_ADJ_SUM 10. Each value is taken once, although
        // every fixture cell or sum row carries it.
        assertEquals("5 true 10", at(doc, "OBJECT_ID", "PYA_OBJECT_ID", "PRODUCT1|CTX_7", "datavalue", "vieweditable")
                + " " + at(doc, "OBJECT_ID", "PYA_OBJECT_ID", "ALL_PROD_SUM_FUNC", "datavalue"));
        // Total is Year Total plus the prior-year row: 300 + 10 = 310.0 overall, and 300 + 5 =
        // 305.0 for P1.
        assertEquals("310.0 305.0", at(doc, "DAYTIME", "Total", "ALL_PROD_SUM_FUNC", "datavalue")
                + " " + at(doc, "DAYTIME", "Total", "PRODUCT1|CTX_7", "datavalue"));
    }

    @Test
    public void monthGridTakesTheMemberNoAfterAContextWithAnUnderscore() throws Exception {
        // Same month layout, but the one cell has context C_X instead of CTX, so its column name
        // holds two underscores.
        Document doc = HostTestSupport.view(FcstQtyMonthTransformer.class, "<qtyfcstfieldmth><data>"
                + "<class name='FCST_MTH_QTY'><property name='DAYTIME'/><property name='MEMBER_NO'/></class>"
                + "<object name='FCST_MTH_QTY'>" + p("DAYTIME", JAN) + p("STATUS", "PLAN") + "</object></data><data>"
                + "<class name='data'/>" + mthCell(JAN, "P1", "7", "100").replace("'CTX'", "'C_X'") + mthSum(JAN, "100")
                + "</data></qtyfcstfieldmth>", null);
        // The member number must still come out as 7, not as part of the context, on both the
        // month row and the prior-year row.
        assertEquals("7 7", at(doc, "DAYTIME", JAN, "PRODUCT1|C_X_7", "member_no") + " "
                + at(doc, "OBJECT_ID", "PYA_OBJECT_ID", "PRODUCT1|C_X_7", "member_no"));
    }

    @Test
    public void monthGrid2SumsMonthsAndMarksEmptyAndOverwrittenCells() throws Exception {
        // KEY1=FORECAST_ID is passed as an extra view parameter. January has member 7 at 31 and
        // member 8 with a blank PROD_NET_QTY, both PLAN. February has member 7 ACCRUAL at 29 and
        // member 8 PLAN at .5. A PYA_NUMBERS row adds 6 for member 7.
        Document doc = HostTestSupport.view(FcstQtyMonthTransformer2.class, "<qtyfcstfieldmth><data>"
                + "<class name='data'><property name='DAYTIME'/></class>"
                + mth2("FCST_NUMBERS", JAN, "1", "7", "31", "31", "PLAN", "31")
                + mth2("FCST_NUMBERS", JAN, "2", "8", "62", "", "PLAN", "31")
                + mth2("FCST_NUMBERS", FEB, "1", "7", "29", "29", "ACCRUAL", "29")
                + mth2("FCST_NUMBERS", FEB, "2", "8", ".5", ".5", "PLAN", "29")
                + mth2("PYA_NUMBERS", "1900-01-01T00:00:00", "1", "7", "6", "6", "PLAN", "0")
                + "</data></qtyfcstfieldmth>", null, "KEY1=FORECAST_ID");
        // The first object is January, with id FC1$daytime$7. Its sum adds both products'
        // SUM_NET_QTY, 31 + 62 = 93, even though member 8's product value is blank. The day rate
        // is 93 / DAYS_IN_MONTH 31 = 3, written with fifteen decimals.
        assertEquals("FC1$2020-01-01T00:00:00$7 93 3.000000000000000", doc.valueOf("concat(/data/object[1]/id, ' ',"
                + " /data/object[1]/property[@name='ALL_PROD_SUM_FUNC']/@datavalue, ' ',"
                + " /data/object[1]/property[@name='ALL_PROD_SUM_FUNC_DAY']/@datavalue)"));
        // A blank PROD_NET_QTY gives an empty, read-only cell flagged showstopper.
        assertEquals(" false showstopper", at(doc, "DAYTIME", JAN, "PRODUCT2_CTX_8",
                "datavalue", "vieweditable", "verificationStatus"));
        // February's .5 reads back as 0.5 and, with its PLAN status, stays editable and ok.
        assertEquals("0.5 true ok", at(doc, "DAYTIME", FEB, "PRODUCT2_CTX_8",
                "datavalue", "vieweditable", "verificationStatus"));
        // The February row shows ACCRUAL although member 8's row is PLAN. Because every fixture
        // row is marked overwritten, OW_MEMBER_NO lists members 7 and 8.
        assertEquals("ACCRUAL 7,8", at(doc, "DAYTIME", FEB, "STATUS", "datavalue") + " "
                + at(doc, "DAYTIME", FEB, "OW_MEMBER_NO", "datavalue"));
        // Prior Year Adj. holds the PYA row's 6 for member 7. Total adds every month and that row:
        // 93 + 29.5 + 6 = 128.5 overall, and 31 + 29 + 6 = 66 for member 7.
        assertEquals("6 128.5 66", at(doc, "DAYTIME", "Prior Year Adj.", "PRODUCT1_CTX_7", "datavalue")
                + " " + at(doc, "DAYTIME", "Total", "ALL_PROD_SUM_FUNC", "datavalue")
                + " " + at(doc, "DAYTIME", "Total", "PRODUCT1_CTX_7", "datavalue"));
    }

    @Test
    public void monthGrid2MarksOnlyTheMonthSumWhenALaterProductLacksAConversionFactor() throws Exception {
        // Only member 8's CONVFACTINDICATOR is switched to 0, by replacing the attribute text as p
        // writes it.
        Document doc = HostTestSupport.view(FcstQtyMonthTransformer2.class, "<qtyfcstfieldmth><data>"
                + "<class name='data'><property name='DAYTIME'/></class>"
                + mth2("FCST_NUMBERS", JAN, "1", "7", "31", "31", "PLAN", "31")
                + mth2("FCST_NUMBERS", JAN, "2", "8", "62", "31", "PLAN", "31").replace(
                        "'CONVFACTINDICATOR' datavalue='1'", "'CONVFACTINDICATOR' datavalue='0'")
                + "</data></qtyfcstfieldmth>", null, "KEY1=FORECAST_ID");
        // Member 7's own cell stays unflagged, while the month's all-product sum is marked error
        // because a product in it lacks a conversion factor.
        assertEquals("[] [error]", "[" + at(doc, "DAYTIME", JAN, "PRODUCT1_CTX_7", "verificationStatus") + "] ["
                + at(doc, "DAYTIME", JAN, "ALL_PROD_SUM_FUNC", "verificationStatus") + "]");
    }

    @Test
    public void overviewGridHasFieldRowsAndSubtotalPriorYearAndTotalRows() throws Exception {
        // Fields F1 North and F2 South. F1 has P1 = 100 and a blank P2, F2 has P1 = 50, and each
        // field's sum row carries its day rate, 0.3 and 0.1.
        Document doc = HostTestSupport.view(FcstQtyOverviewTransformer.class, "<qtyfcstoverview><data>"
                + "<class name='FCST_QTY_MEMBER'><property name='FIELD_ID'/></class>"
                + "<object name='FCST_QTY_MEMBER'>" + p("FIELD_ID", "F1") + p("FIELD_CODE", "F1C") + p("FIELD_NAME", "North")
                + "</object><object name='FCST_QTY_MEMBER'>" + p("FIELD_ID", "F2") + p("FIELD_CODE", "F2C")
                + p("FIELD_NAME", "South") + "</object></data><data><class name='data'/>"
                + ovCell("F1", "P1", "1", "100") + ovCell("F1", "P2", "2", "") + ovCell("F2", "P1", "1", "50")
                + ovSum("F1", "100", "0.3") + ovSum("F2", "50", "0.1") + "</data></qtyfcstoverview>", null);
        // P2's column header comes from PRODUCT_LABEL.
        assertEquals("Label P2 7", doc.valueOf("concat(/data/class/property[@name='PRODUCT2']/@viewlabel, ' ',"
                + " /data/class/property[@name='PRODUCT2']/@viewcol)"));
        // A field row shows the cell's product value and the FIELD_STATUS from that field's sum
        // row.
        assertEquals("100 P", at(doc, "FIELD_ID", "F1", "PRODUCT1", "datavalue") + " "
                + at(doc, "FIELD_ID", "F1", "FIELD_STATUS", "datavalue"));
        // Subtotal adds the fields: 100 + 50 = 150.0 for P1, and 0.3 + 0.1 = 0.4 for the day
        // rates.
        assertEquals("150.0 0.4", at(doc, "FIELD_CODE", "Subtotal", "PRODUCT1", "datavalue") + " "
                + at(doc, "FIELD_CODE", "Subtotal", "ALL_PROD_SUM_FUNC_DAY", "datavalue"));
        // Prior Year Adj. shows PRIOR_YEAR_ADJ 2 and PRIOR_YEAR_ADJ_SUM 4 once, not summed over
        // the three cells and two sum rows that carry them.
        assertEquals("2 4", at(doc, "FIELD_CODE", "Prior Year Adj.", "PRODUCT1", "datavalue") + " "
                + at(doc, "FIELD_CODE", "Prior Year Adj.", "ALL_PROD_SUM_FUNC", "datavalue"));
        // Total adds the prior-year row to Subtotal: 150 + 2 = 152.0 and 150 + 4 = 154.0.
        assertEquals("152.0 154.0", at(doc, "FIELD_CODE", "Total", "PRODUCT1", "datavalue") + " "
                + at(doc, "FIELD_CODE", "Total", "ALL_PROD_SUM_FUNC", "datavalue"));
    }

    @Test
    public void overviewGrid2HasOneRowPerFieldAndSummaryRows() throws Exception {
        // South has member 7 at 366. North has two products, 732 and -.5, with each row carrying
        // SUM_NET_QTY 732. A PYA_NUMBERS row with no field adds 36.6.
        Document doc = HostTestSupport.view(FcstQtyOverviewTransformer2.class, "<qtyfcstoverview><data>"
                + "<class name='data'><property name='FIELD_ID'/></class>"
                + ov2("FCST_NUMBERS", "F2", "South", "1", "7", "366", "366")
                + ov2("FCST_NUMBERS", "F1", "North", "1", "8", "732", "732")
                + ov2("FCST_NUMBERS", "F1", "North", "2", "9", "732", "-.5")
                + ov2("PYA_NUMBERS", "", "", "1", "7", "36.6", "36.6") + "</data></qtyfcstoverview>", null);
        // The label is written as &amp; in the markup and reads back decoded.
        assertEquals("Oil & gas 1", doc.valueOf("/data/class/property[@name='PRODUCT1']/@viewlabel"));
        // North comes out as the first object although the South row is given first, and its id
        // ends with member 8. Its day rate is (732 + 732) / DAYS_IN_YEAR 366 = 4, and -.5 reads
        // back as -0.5.
        assertEquals("FC1$FIELD_PRODUCT$8 North 732 -0.5 4.000000000000000", doc.valueOf("concat(/data/object[1]/id, ' ',"
                + " /data/object[1]/property[@name='FIELD_NAME']/@datavalue, ' ',"
                + " /data/object[1]/property[@name='PRODUCT1']/@datavalue, ' ',"
                + " /data/object[1]/property[@name='PRODUCT2']/@datavalue, ' ',"
                + " /data/object[1]/property[@name='ALL_PROD_SUM_FUNC_DAY']/@datavalue)"));
        // South has no row for the second product, so its PRODUCT2 cell is empty.
        assertEquals("", at(doc, "FIELD_NAME", "South", "PRODUCT2", "datavalue"));
        // Subtotal sums every field row's SUM_NET_QTY, 366 + 732 + 732 = 1830, and Total adds the
        // prior-year 36.6 to get 1866.6. For product 1, Total is 366 + 732 + 36.6 = 1134.6.
        assertEquals("1830 36.6 1866.6 1134.6", at(doc, "FIELD_NAME", "Subtotal", "ALL_PROD_SUM_FUNC", "datavalue")
                + " " + at(doc, "FIELD_NAME", "Prior Year Adj.", "PRODUCT1", "datavalue")
                + " " + at(doc, "FIELD_NAME", "Total", "ALL_PROD_SUM_FUNC", "datavalue")
                + " " + at(doc, "FIELD_NAME", "Total", "PRODUCT1", "datavalue"));
    }

    @Test
    public void overviewGrid2KeepsTheProductsOfFieldsThatShareAName() throws Exception {
        // Two distinct fields, F1 and F3, share the name North.
        Document doc = HostTestSupport.view(FcstQtyOverviewTransformer2.class, "<qtyfcstoverview><data>"
                + "<class name='data'><property name='FIELD_ID'/></class>"
                + ov2("FCST_NUMBERS", "F1", "North", "1", "7", "100", "100")
                + ov2("FCST_NUMBERS", "F3", "North", "1", "8", "50", "50") + "</data></qtyfcstoverview>", null);
        // Each field keeps its own PRODUCT1 value rather than being merged under the shared name.
        assertEquals("100 50", at(doc, "FIELD_ID", "F1", "PRODUCT1", "datavalue") + " "
                + at(doc, "FIELD_ID", "F3", "PRODUCT1", "datavalue"));
    }

    @Test
    public void tableLabelsShowUnitAndCurrencies() throws Exception {
        // The one price object supplies the unit BBL, the price currency USD and the forex
        // currency NOK.
        Document doc = HostTestSupport.view(FcstRevnTableLabelTransformer.class, "<data><class name='FCST_MTH_LIQUID_PRICE'>"
                + "<property name='BASE_PRICE'/><property name='DIFFERENTIAL'/><property name='NET_PRICE'/>"
                + "<property name='FOREX'/><property name='LOCAL_SPOT_PRICE'/></class><object name='FCST_MTH_LIQUID_PRICE'>"
                + p("UOM", "BBL") + p("FOREX_CURRENCY_CODE", "NOK") + p("PRICE_CURRENCY_CODE", "USD") + "</object></data>", null);
        // Price columns get currency/unit, the forex column reads price currency to forex
        // currency, and the local spot price uses the forex currency per unit.
        assertEquals("USD/BBL USD to NOK NOK/BBL", doc.valueOf("concat(/data/class/property[@name='BASE_PRICE']/@dataunit,"
                + " ' ', /data/class/property[@name='FOREX']/@dataunit, ' ',"
                + " /data/class/property[@name='LOCAL_SPOT_PRICE']/@dataunit)"));
    }

    @Test
    public void revenueTotalsAddYearTotalAndTotalRows() throws Exception {
        // Three month rows (100, 50.5 and a blank) and one prior-year row of -20, told apart by
        // their SORT_ORDER.
        Document doc = HostTestSupport.view(FcstRevnTotalTransformer.class, "<data><class name='FCST_MTH_GPURCH_QTY'/>"
                + purch("1_MTH", "100") + purch("1_MTH", "50.5") + purch("1_MTH", "") + purch("3_PYA", "-20") + "</data>", null);
        // Year Total adds the months and skips the blank, giving 150.5. Total adds the prior-year
        // row, 150.5 - 20 = 130.5. Both are expected with six decimals, as %f formats them in the
        // default locale.
        assertEquals(String.format("%f %f", 150.5, 130.5),
                at(doc, "MONTH_LABEL", "Year Total", "NET_QTY", "datavalue") + " "
                        + at(doc, "MONTH_LABEL", "Total", "NET_QTY", "datavalue"));
        // The Total row gets SORT_ORDER 4_TOT, which sorts after the 1_MTH and 3_PYA rows.
        assertEquals("4_TOT", at(doc, "MONTH_LABEL", "Total", "SORT_ORDER", "datavalue"));
    }

    @Test
    public void stimForecastMonthIsReadOnlyForPlannersUnlessProvisional() throws Exception {
        // The access row is keyed by the transformer's class name and grants level 40.
        HostTestSupport.sql("INSERT INTO EC_OBJECT_ACCESS (VIEW_ID, ACCESS_LEVEL) VALUES ('"
                + StimFcstMthTransformer.class.getName() + "', 40)");
        // An ACCEPTED forecast with one NET_QTY value, plus an object of another class.
        Document doc = HostTestSupport.view(StimFcstMthTransformer.class, "<stim_fcst_mth><data>"
                + "<class name='STIM_FCST_MTH_VALUE'><property name='NET_QTY' vieweditable='true'/></class>"
                + "<object name='STIM_FCST_MTH_VALUE'>" + p("FORECAST_STATUS", "ACCEPTED") + p("NET_QTY", "5") + "</object>"
                + "<object name='OTHER'>" + p("X", "1") + "</object></data></stim_fcst_mth>", null);
        // The other object is removed, and NET_QTY is read-only on both the class and the object.
        assertEquals("1 false false", doc.valueOf("concat(count(/data/object), ' ',"
                + " /data/class/property/@vieweditable, ' ', /data/object/property[@name='NET_QTY']/@vieweditable)"));
    }

    /** The attributes, joined by " ", of the property of the object whose key property has the value. */
    private static String at(Document doc, String key, String value, String prop, String... attrs) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < attrs.length; i++) {
            // Each attribute is read from the first object, in document order, that has a property
            // named key with that datavalue, and no match yields an empty string. Key, value and
            // names are put into the XPath unescaped, so they must not contain an apostrophe.
            text.append(i > 0 ? " " : "").append(doc.valueOf("/data/object[property[@name='" + key + "' and @datavalue='"
                    + value + "']]/property[@name='" + prop + "']/@" + attrs[i]));
        }
        return text.toString();
    }

    /**
     * Builds one product cell of forecast FC1. SORT_ORDER is the member with a 0 appended (member
     * 7 gives 70), and PRIOR_YEAR_ADJ 5 supplies the prior-year row's product value.
     */
    private static String mthCell(String day, String product, String member, String value) {
        return "<object name='data'>" + p("OBJECT_ID", "FC1") + p("DAYTIME", day) + p("PRODUCT_ID", product)
                + p("PRODUCT_CONTEXT", "CTX") + p("MEMBER_NO", member) + p("PRODUCT_LABEL", "Label " + product)
                + p("PRODUCT_UOM", "SM3") + p("SORT_ORDER", member + "0") + p("SUMPRODUCTMTHBYFIELD", value)
                + p("OVERWRITTENIND", "N") + p("CONVFACTINDICATOR", "1") + p("RECORD_STATUS", "P")
                + p("PRIOR_YEAR_ADJ", "5") + "</object>";
    }

    /**
     * Builds one month's sum row. NUMBER_DAYS_IN_YEAR 366 is the divisor of the year-total day
     * rate, and PRIOR_YEAR_ADJ_SUM 10 becomes the prior-year row's sum.
     */
    private static String mthSum(String day, String sum) {
        return "<object name='data'>" + p("OBJECT_ID", "FC1") + p("DAYTIME", day) + p("ALL_PROD_SUM_FUNC", sum)
                + p("ALL_PROD_SUM_FUNC_DAY", "1") + p("PRODUCT_SUM_UOM", "BOE") + p("ALL_PROD_SUM_CONV_FAC", "1")
                + p("NUMBER_DAYS_IN_YEAR", "366") + p("PRIOR_YEAR_ADJ_SUM", "10") + p("PRIOR_YEAR_ADJ_SUM_DAY", "0.5")
                + p("POPULATE_METHOD", "PLAN") + "</object>";
    }

    /**
     * Builds one FCST_NUMBERS or PYA_NUMBERS row of forecast FC1 for a month and product. sum
     * fills SUM_NET_QTY, prod fills PROD_NET_QTY, and days fills DAYS_IN_MONTH, the divisor of the
     * day rate. Every row is marked overwritten.
     */
    private static String mth2(String type, String day, String sort, String member, String sum, String prod, String status,
            String days) {
        return "<object name='data'>" + p("FORECAST_ID", "FC1") + p("NUMBER_TYPE", type) + p("DAYTIME", day)
                + p("SORT_ORDER", sort) + p("PRODUCT_CONTEXT", "CTX") + p("MEMBER_NO", member) + p("SUM_NET_QTY", sum)
                + p("PROD_NET_QTY", prod) + p("STATUS", status) + p("RECORD_STATUS", "P")
                + p("PLAN_DATE", "2020-01-31T00:00:00") + p("POPULATE_METHOD", "YEAR_TO_MONTH") + p("DAYS_IN_MONTH", days)
                + p("PRODUCT_LABEL", "Prod " + sort) + p("PRODUCT_UOM", "SM3") + p("FORECAST_SUM_UOM", "BOE")
                + p("OVERWRITTENIND", "Y") + p("CONVFACTINDICATOR", "1") + "</object>";
    }

    /**
     * Builds one field's product cell, with PRIOR_YEAR_ADJ 2 for the prior-year row.
     */
    private static String ovCell(String field, String product, String sort, String value) {
        return "<object name='data'>" + p("OBJECT_ID", field) + p("PRODUCT_ID", product) + p("PRODUCT_CONTEXT", "CTX")
                + p("PRODUCT_LABEL", "Label " + product) + p("PRODUCT_UOM", "SM3") + p("SORT_ORDER", sort)
                + p("PROD_SUM_FUNC", value) + p("PRIOR_YEAR_ADJ", "2") + "</object>";
    }

    /**
     * Builds one field's sum row, with FIELD_STATUS P and PRIOR_YEAR_ADJ_SUM 4 for the prior-year
     * row.
     */
    private static String ovSum(String field, String sum, String day) {
        return "<object name='data'>" + p("OBJECT_ID", field) + p("ALL_PROD_SUM_FUNC", sum) + p("ALL_PROD_SUM_FUNC_DAY", day)
                + p("PRODUCT_SUM_UOM", "BOE") + p("FIELD_STATUS", "P") + p("PRIOR_YEAR_ADJ_SUM", "4")
                + p("PRIOR_YEAR_ADJ_SUM_DAY", "0.5") + "</object>";
    }

    /**
     * Builds one row of the second overview, where FIELD_CODE is the field with C appended and
     * DAYS_IN_YEAR 366 is the day-rate divisor. The label's &amp; must stay escaped to keep the
     * markup well formed.
     */
    private static String ov2(String type, String field, String name, String sort, String member, String sum, String prod) {
        return "<object name='data'>" + p("FORECAST_ID", "FC1") + p("NUMBER_TYPE", type) + p("FIELD_ID", field)
                + p("FIELD_NAME", name) + p("FIELD_CODE", field + "C") + p("FORECAST_SCOPE", "FIELD") + p("SORT_ORDER", sort)
                + p("MEMBER_NO", member) + p("SUM_NET_QTY", sum) + p("PROD_NET_QTY", prod) + p("REC_STATUS", "P")
                + p("DAYS_IN_YEAR", "366") + p("PRODUCT_LABEL", "Oil &amp; gas " + sort) + p("PRODUCT_UOM", "SM3")
                + p("FORECAST_SUM_UOM", "BOE") + "</object>";
    }

    /**
     * Builds one purchase quantity row. The SORT_ORDER prefix tells month rows (1_MTH) from
     * prior-year rows (3_PYA).
     */
    private static String purch(String sort, String qty) {
        return "<object name='FCST_MTH_GPURCH_QTY'>" + p("SORT_ORDER", sort) + p("NET_QTY", qty) + "</object>";
    }
}
