/*
 * Runs each contract and document screen transformer through HostTestSupport.view and checks the
 * document it returns. Each test passes an input XML document, then null, then "name=value"
 * strings that the transformer reads as its parameters. The result is compared either as a whole
 * serialized string or through XPath values read from it. The summary test also seeds metadata and
 * table rows with SQL before the view and checks that nothing was recorded in
 * HostTestSupport.calls().
 */
package com.ec.revn.sp.model.web;

import static org.junit.Assert.assertEquals;

import com.ec.revn.HostTestSupport;

import java.util.Collections;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/**
 * The contract and document screens' transformers (sp.model.web) through the runner's view dispatch.
 */
public class SpScreensTest {

    /**
     * Runs before every test, so each view call below goes through a host prepared by start().
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /**
     * Builds one property in the single-quoted form the expected strings use; the value is
     * concatenated unescaped, so it must not contain a quote or markup.
     */
    private static String p(String name, String value) {
        return "<property name='" + name + "' datavalue='" + value + "'/>";
    }

    /**
     * Serializes only the root element, so no XML declaration appears, and turns double quotes
     * into single ones so expectations can be written as Java strings without escapes.
     */
    private static String xml(Document doc) {
        return doc.getRootElement().asXML().replace('"', '\'');
    }

    @Test
    public void addFormLayoutWrapsVisibleFieldsAfterColumnNumberAndAddsLabels() throws Exception {
        Document doc = HostTestSupport.view(AddFormLayout.class, "<data><class name='C'><property name='CODE'/>"
                + "<property name='OBJECT_ID' viewhidden='true'/><property name='NAME'/><property name='START_DATE'/></class></data>",
                null, "placing=horizontal_vertical_labels_above", "columnNumber=2");
        // With columnNumber=2, each row holds two label/field pairs: labels take columns 1 and 3
        // and fields take columns 2 and 4, so the third visible field, START_DATE, wraps to row 2;
        // the hidden OBJECT_ID gets no position and no label.
        assertEquals("<data><class name='C'><property name='CODE' viewrow='1' viewcol='2' viewgroup='1'/>"
                + "<property name='OBJECT_ID' viewhidden='true'/><property name='NAME' viewrow='1' viewcol='4' viewgroup='1'/>"
                + "<property name='START_DATE' viewrow='2' viewcol='2' viewgroup='1'/>"
                + "<label name='CODE' viewgroup='1' viewrow='1' viewcol='1'/><label name='NAME' viewgroup='1' viewrow='1' viewcol='3'/>"
                + "<label name='START_DATE' viewgroup='1' viewrow='2' viewcol='1'/></class></data>", xml(doc));
    }

    @Test
    public void companySplitsRenamesAndMovesHousekeepingToAttributes() throws Exception {
        Document doc = HostTestSupport.view(CompanySplitsTransformer.class, "<data><class name='S'><property name='COMPANY_ID'/>"
                + "<property name='REV_NO'/><property name='SHARE$OLD'/></class><object name='S'>" + p("COMPANY_ID", "CO1")
                + p("REL_ID", "R1") + p("RECORD_STATUS", "P") + p("REV_NO", "2") + p("DAYTIME", "2020-01-01T00:00:00")
                + "</object></data>", null, "class_name=CONT_SPLIT");
        // The class is renamed to the class_name parameter and keeps only COMPANY_ID. On the
        // object, RECORD_STATUS and REV_NO become the datarecordstatus and datarevno attributes,
        // the other housekeeping attributes appear empty, REL_ID becomes the id element and
        // DAYTIME is dropped.
        assertEquals("<data><class name='CONT_SPLIT'><property name='COMPANY_ID'/></class><object name='CONT_SPLIT'"
                + " datalastupdateddate='' datalastupdatedby='' datarecordstatus='P' datacreatedby='' datacreateddate=''"
                + " datarevno='2' datarevtext=''>" + p("COMPANY_ID", "CO1") + "<id>R1</id></object></data>", xml(doc));
    }

    @Test
    public void deleteUomRemovesTheColumnsOfEmptyUoms() throws Exception {
        Document doc = HostTestSupport.view(DeleteUOMTransformer.class, "<data><class name='LI'><property name='UOM2_CODE'/>"
                + "<property name='QTY2'/><property name='UOM3_CODE'/><property name='QTY3'/><property name='UOM4_CODE'/>"
                + "<property name='QTY4'/></class></data>", null, "UOM2_CODE=KG", "UOM3_CODE=");
        // UOM2_CODE has a value, so it and QTY2 stay; UOM3_CODE is passed empty and UOM4_CODE not
        // at all, and both of their column pairs are removed, so a missing parameter counts as
        // empty.
        assertEquals("<data><class name='LI'><property name='UOM2_CODE'/><property name='QTY2'/></class></data>", xml(doc));
    }

    /** Rows without a TEXT are skipped, as are those with an empty one. */
    @Test
    public void recTableLocksCommentsOfRowsWithText() throws Exception {
        Document doc = HostTestSupport.view(RecTableTransformer.class, "<data><object>" + p("TEXT", "note") + p("COMMENTS", "c")
                + "</object><object>" + p("TEXT", "") + p("COMMENTS", "d") + "</object><object>" + p("COMMENTS", "e")
                + "</object></data>", null);
        assertEquals("false", doc.valueOf("/data/object[1]/property[@name='COMMENTS']/@vieweditable"));
        // position() > 1 covers the empty-TEXT row and the row with no TEXT together; zero matches
        // means no property of theirs got a vieweditable attribute at all.
        assertEquals(0, doc.selectNodes("/data/object[position() > 1]/property/@vieweditable").size());
    }

    @Test
    public void recValuesOtherLocksPricingValueWithNameForFixedValues() throws Exception {
        // The same NAME/PRICING_VALUE tail, closing object tag included, is appended to both
        // objects, so the rows differ only in LINE_ITEM_BASED_TYPE.
        String li = "<property name='NAME' vieweditable='false'/><property name='PRICING_VALUE' vieweditable='true'/></object>";
        Document doc = HostTestSupport.view(RecValuesOtherTransformer.class, "<data><object>" + p("LINE_ITEM_BASED_TYPE", "fixed_value")
                + li + "<object>" + p("LINE_ITEM_BASED_TYPE", "QTY") + li + "</data>", null);
        assertEquals("false", doc.valueOf("/data/object[1]/property[@name='PRICING_VALUE']/@vieweditable"));
        // The QTY row keeps the input's true, so only fixed_value changes editability.
        assertEquals("true", doc.valueOf("/data/object[2]/property[@name='PRICING_VALUE']/@vieweditable"));
    }

    @Test
    public void simpleAttributeSetsTheAttributeWhereTheCheckMatches() throws Exception {
        // The parameters read as: on AMOUNT, set vieweditable to false wherever STATUS's datavalue
        // equals A, so only the first row matches.
        Document doc = HostTestSupport.view(SimpleAttributeTransformer.class, "<data><object>" + p("STATUS", "A") + p("AMOUNT", "1")
                + "</object><object>" + p("STATUS", "P") + p("AMOUNT", "2") + "</object></data>", null, "prop_name=AMOUNT",
                "attr_name=vieweditable", "attr_value=false", "check_prop=STATUS", "check_attr=datavalue", "check_value=A");
        assertEquals("false", doc.valueOf("/data/object[1]/property[@name='AMOUNT']/@vieweditable"));
        // valueOf yields an empty string for a missing attribute, so this proves the second row,
        // STATUS P, got no attribute at all.
        assertEquals("", doc.valueOf("/data/object[2]/property[@name='AMOUNT']/@vieweditable"));
    }

    /** A provisional document's month value is editable under a manually populated forecast setup. */
    @Test
    public void summaryYearPivotsAJournalSummaryRowIntoItsMonth() throws Exception {
        // Shared prefix of the DAO_META rows for class SUMMARY_YEARLY; each row completes it with
        // property name, sort order, presentation, report-only flag and attributes.
        String meta = "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SORT_ORDER, PRESENTATION, IS_REPORT_ONLY, ATTRIBUTES) VALUES ('SUMMARY_YEARLY', ";
        HostTestSupport.sql(meta + "'TAG', 1, NULL, NULL, 'viewwidth=80')", meta + "'SUMMARY_YEAR', 2, NULL, NULL, NULL)",
                meta + "'VALUE_UNIT', 3, NULL, NULL, NULL)", meta + "'DOC_KEY_JAN_STATUS', 4, NULL, NULL, NULL)",
                meta + "'VALUE_JAN', 5, 'CUR;#,##0.00', NULL, NULL)", meta + "'REPORT_ONLY', 6, NULL, 'Y', NULL)",
                "INSERT INTO OV_SUMMARY_SETUP VALUES ('SS1', DATE '2019-01-01', NULL, 'FORECAST', 'MANUAL')",
                "INSERT INTO CONT_DOC VALUES ('D1', 'P')");
        Document doc = HostTestSupport.view(SummaryYearTransformer.class, "<data><object>" + p("PERIOD", "2020-01-01T00:00:00")
                + p("TAB_VALUE", "VALUE") + p("SUMMARY_SETUP_ID", "SS1") + p("TAG", "T1") + p("ACCRUAL", "N")
                + p("RECORD_STATUS", "P") + p("DOCUMENT_KEY", "D1") + p("VALUE_TYPE", "MONETARY") + p("CURRENCY_CODE", "USD")
                + p("FORECAST_AMOUNT", "100") + "</object></data>", null);
        // The expected class follows the metadata rows in sort order: TAG carries viewwidth=80
        // from ATTRIBUTES, REPORT_ONLY (IS_REPORT_ONLY 'Y') is left out, and VALUE_JAN is labelled
        // with document key D1 and the status pair.
        assertEquals("<class name='SUMMARY_YEARLY'><property name='TAG' viewwidth='80'/><property name='SUMMARY_YEAR'/>"
                + "<property name='VALUE_UNIT'/><property name='DOC_KEY_JAN_STATUS'/>"
                + "<property name='VALUE_JAN' viewlabel='D1' viewlabeluom='FINAL : PROVISIONAL'/></class>",
                doc.getRootElement().element("class").asXML().replace('"', '\''));
        // The five properties in order: TAG T1, year 2020 from PERIOD, USD as the unit,
        // PROVISIONAL for D1 whose CONT_DOC status is 'P', and FORECAST_AMOUNT 100 placed in the
        // January value, which is editable.
        assertEquals("T1 2020 USD PROVISIONAL 100 true", doc.valueOf("concat(/data/object/property[1]/@datavalue, ' ', "
                + "/data/object/property[2]/@datavalue, ' ', /data/object/property[3]/@datavalue, ' ', "
                + "/data/object/property[4]/@datavalue, ' ', /data/object/property[5]/@datavalue, ' ', "
                + "/data/object/property[5]/@vieweditable)"));
        // The pivot must finish without HostTestSupport recording any call.
        assertEquals(Collections.emptyList(), HostTestSupport.calls());
    }
}
