/*
 * Exercises the generic frmw plug-ins by passing them hand-built views and events through
 * HostTestSupport, then checking the XML, response or recorded calls that come back. The attribute
 * transformers all run on the shared CONTRACT view in VIEW, whose grouped properties, label and
 * subgroup let each test count what was copied, hidden or removed. The run-function actions call a
 * database function that runCheck registers and gives an answer, and calls() then shows the
 * arguments it received. Three ResultsetToDaoConverter variants turn the same RESULT_SET into
 * objects and differ in which columns, ids and record attributes they keep.
 */
package com.ec.revn.frmw;

import static com.ec.revn.HostTestSupport.action;
import static com.ec.revn.HostTestSupport.calls;
import static com.ec.revn.HostTestSupport.event;
import static com.ec.revn.HostTestSupport.sql;
import static com.ec.revn.HostTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.revn.HostTestSupport;
import com.ec.revn.frmw.model.ejb.CopyAttributes;
import com.ec.revn.frmw.model.ejb.DeleteAttributes;
import com.ec.revn.frmw.model.ejb.DeleteGroupAttributes;
import com.ec.revn.frmw.model.ejb.GenericRunFunctionAction;
import com.ec.revn.frmw.model.ejb.ModifyAttributes;
import com.ec.revn.frmw.model.ejb.RunSqlFunctionBusinessAction;
import com.ec.revn.frmw.model.ejb.TextResourceHelper;
import com.ec.revn.frmw.model.web.AlignAttributesWithDAOTransformer;
import com.ec.revn.frmw.model.web.OracleDataFilterExecutorModel;
import com.ec.revn.frmw.model.web.ResultsetToDaoConverter;

import java.util.Arrays;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;

/** The generic frmw plug-ins: attribute transformers, run-function actions, DAO converters, the data filter model. */
public class FrmwJobsTest {
    /**
     * CODE has a label and width 80, NAME and AMOUNT belong to group G1, and EXTRA has no
     * attributes. One label and one G1 subgroup sit beside them, and the object holds values for
     * CODE, NAME and AMOUNT only.
     */
    private static final String VIEW = "<data><class name='CONTRACT'>"
            + "<property name='CODE' viewlabel='Code' viewwidth='80'/><property name='NAME' viewlabel='Name' viewgroup='G1'/>"
            + "<property name='AMOUNT' viewgroup='G1'/><property name='EXTRA'/><label name='HEAD' viewlabel='Head'/>"
            + "<group viewsubgroup='G1'/></class><object name='CONTRACT'><property name='CODE' datavalue='C1'/>"
            + "<property name='NAME' datavalue='First'/><property name='AMOUNT' datavalue='10'/></object></data>";

    /**
     * Key columns OBJECT_ID and DAYTIME, an overlay column COLOR$AMOUNT for AMOUNT, and a
     * LAST_UPDATED_BY value present on the object but not declared in the class.
     */
    private static final String RESULT_SET = "<data><class name='Q_PRICE'><property name='OBJECT_ID'/>"
            + "<property name='DAYTIME'/><property name='AMOUNT'/><property name='COLOR$AMOUNT'/></class>"
            + "<object name='Q_PRICE'><property name='OBJECT_ID' datavalue='P1'/>"
            + "<property name='DAYTIME' datavalue='2024-01-01T00:00:00'/><property name='AMOUNT' datavalue='10'/>"
            + "<property name='COLOR$AMOUNT' datavalue='red'/><property name='LAST_UPDATED_BY' datavalue='bob'/></object></data>";

    /**
     * The answer the registered Ue_Test.RunCheck function returns. Its text starts with WARNING:,
     * which the run-function actions react to.
     */
    private static final String RUN_CHECK = "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ue_Test.RunCheck', 'C1, %', 'WARNING: price missing')";

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /** The screen's function of the run-function actions, a user exit, and its answer. */
    private static void runCheck() throws Exception {
        // The alias binds the SQL name Ue_Test.RunCheck to a Java method, and RUN_CHECK then gives
        // that function its answer.
        sql("CREATE SCHEMA IF NOT EXISTS Ue_Test",
                "CREATE ALIAS IF NOT EXISTS Ue_Test.RunCheck FOR \"recorder.Ue_Test.RunCheck.call\"", RUN_CHECK);
    }

    @Test
    public void copyAttributesCopiesOnClassAndObjectWhenTheChecksPass() throws Exception {
        // Scope both with a passing check (A equals A) copies CODE's datavalue into viewtooltip.
        Document result = view(CopyAttributes.class, VIEW, null, "scope=both", "check1_value1=A", "check1_value2=A",
                "property1_name=CODE", "attribute1_from_name=datavalue", "attribute1_to_name=viewtooltip");
        assertEquals("C1", result.valueOf("/data/object/property[@name='CODE']/@viewtooltip"));
        // The class property has no datavalue, so its tooltip stays empty.
        assertEquals("", result.valueOf("/data/class/property[@name='CODE']/@viewtooltip"));
    }

    @Test
    public void deleteAttributesRemovesTheLabelWhenNoPropertyMatches() throws Exception {
        // The check X notequal Y passes, and HEAD names the label rather than any property.
        Document result = view(DeleteAttributes.class, VIEW, null, "property1_name=HEAD", "check1_value1=X",
                "check1_value2=Y", "check1_operator=notequal");
        // The label is gone, while all four class properties stay.
        assertEquals(0, result.selectNodes("//label").size());
        assertEquals(4, result.selectNodes("/data/class/property").size());
    }

    @Test
    public void deleteGroupAttributesDropsTheGroupsPropertiesAndHidesItsSubgroup() throws Exception {
        // G1 names a group rather than a property.
        Document result = view(DeleteGroupAttributes.class, VIEW, null, "property1_name=G1");
        // NAME and AMOUNT, the G1 members, leave both the class and the object, and the subgroup
        // remains but is hidden.
        assertEquals("CODE EXTRA", names(result, "/data/class/property"));
        assertEquals("CODE", names(result, "/data/object/property"));
        assertEquals("true", result.valueOf("//group/@viewhidden"));
    }

    @Test
    public void modifyAttributesSetsPropertiesAndLabelsInBothAll() throws Exception {
        // BOTH_ALL with property % and a passing check marks every node: four class properties,
        // one label and three object properties, eight in all.
        Document result = view(ModifyAttributes.class, VIEW, null, "scope=BOTH_ALL", "check1_value1=Y",
                "check1_value2=Y", "property1_name=%", "attribute1_name=vieweditable", "attribute1_value=false");
        assertEquals(8, result.selectNodes("//*[@vieweditable='false']").size());
    }

    @Test
    public void modifyAttributesRejectsAMissingAttributeName() throws Exception {
        try {
            // attribute1_name is left out.
            view(ModifyAttributes.class, VIEW, null, "property1_name=CODE");
            fail();
        } catch (TransformerException e) {
            // The transformer's own message comes back wrapped in the framework's transform-failed
            // text.
            assertEquals("ModifyAttributes transform failed, exception message is Missing or empty attribute1_name"
                    + " in ModifyAttributes.", e.getMessage());
        }
    }

    @Test
    public void genericRunFunctionAnswersTheFunctionsValue() throws Exception {
        runCheck();
        // The function's value comes back in the returnValue attribute with status 0.
        UserEventResponse response = action(GenericRunFunctionAction.class, event("<data/>",
                "sql=call Ue_Test.RunCheck('C1', 2)", "type=function", "valueName=result"));
        assertEquals(0, response.getStatusCode());
        assertEquals("WARNING: price missing", response.getAttribute("returnValue"));
        // The SQL literal 'C1' and the number 2 reach the function as C1 and 2.
        assertEquals(Arrays.asList("Ue_Test.RunCheck(C1, 2)"), calls());
    }

    @Test
    public void runSqlFunctionTurnsAWarningIntoStatus1() throws Exception {
        runCheck();
        UserEventResponse response = action(RunSqlFunctionBusinessAction.class, event("<data/>",
                "sql=call Ue_Test.RunCheck('C1', 2)"));
        // An answer starting with WARNING: gives status 1 and becomes the response text.
        assertEquals(1, response.getStatusCode());
        assertEquals("WARNING: price missing", response.getText());
    }

    @Test
    public void textResourceHelperShowsTheFirstOracleMessage() {
        // The message is cut from after the first ORA-20001: up to the next ORA- code, keeping the
        // trailing space.
        assertEquals("Bad value ", new TextResourceHelper().getPrettyPrintMessage(
                "Failed. Detailed error message: ORA-20001: Bad value ORA-06512: at line 1"));
    }

    @Test
    public void alignAttributesCopiesMetaAttributesHidesUnknownAndNumbersColumns() throws Exception {
        // CODE sorts at 20 with a label and width 100, NAME sorts at 10 with a label, and AMOUNT
        // sorts at 5 but is report-only. EXTRA has no meta row.
        sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SORT_ORDER, DATA_TYPE, ATTRIBUTES) VALUES"
                + " ('CONTRACT', 'CODE', 20, 'STRING', 'viewlabel=Contract code;viewwidth=100')",
                "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SORT_ORDER, DATA_TYPE, ATTRIBUTES) VALUES"
                + " ('CONTRACT', 'NAME', 10, 'STRING', 'viewlabel=Contract name')",
                "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, SORT_ORDER, DATA_TYPE, IS_REPORT_ONLY) VALUES"
                + " ('CONTRACT', 'AMOUNT', 5, 'NUMBER', 'Y')");
        // attr_1 limits the copied meta attributes to viewlabel.
        Document result = view(AlignAttributesWithDAOTransformer.class, VIEW, null, "attr_1=viewlabel");
        // CODE takes the meta label but keeps its own width 80 rather than 100. It gets column 2
        // because NAME's sort 10 is lower than its 20, and it takes the meta data type.
        assertEquals("Contract code 80 2 STRING", result.valueOf("concat(//property[@name='CODE']/@viewlabel, ' ',"
                + " //property[@name='CODE']/@viewwidth, ' ', //property[@name='CODE']/@viewcol, ' ',"
                + " //property[@name='CODE']/@datatype)"));
        assertEquals("1", result.valueOf("//property[@name='NAME']/@viewcol"));
        // Report-only AMOUNT gets no column even though its sort order is the lowest.
        assertEquals("", result.valueOf("//property[@name='AMOUNT']/@viewcol"));
        // EXTRA, which has no meta row, is hidden.
        assertEquals("true", result.valueOf("//property[@name='EXTRA']/@viewhidden"));
    }

    /** The model reads its arguments, then stops where it casts the connection to the Oracle driver's. */
    @Test
    public void dataFilterModelStopsAtTheOracleConnection() throws Exception {
        try {
            // rowLimit and the other arguments are constants, while dataFilterId is read from the
            // FILTER_ID request parameter, given here as DF1.
            view(OracleDataFilterExecutorModel.class, "<data/>", "<c><arg name='rowLimit' value='100' valuetype='constant'/>"
                    + "<arg name='dataFilterId' value='FILTER_ID' valuetype='requestParam'/>"
                    + "<arg name='dataFilterVersion' value='2024-01-01T00:00:00' valuetype='constant'/>"
                    + "<arg name='parameterNames' value='CONTRACT,PERIOD' valuetype='constant'/>"
                    + "<arg name='parameterValues' value='C1,2024-01' valuetype='constant'/></c>", "FILTER_ID=DF1");
            fail();
        } catch (ViewEventException e) {
            // The ViewEventException wraps the ClassCastException and names the Oracle connection
            // class in its message.
            assertTrue(e.getCause() instanceof ClassCastException);
            assertTrue(e.getMessage().contains("oracle.jdbc.OracleConnection"));
        }
        // No database function call is recorded before the failure.
        assertEquals(0, calls().size());
    }

    @Test
    public void frmwResultsetToDaoMovesOverlaysAndKeepsObjectId() throws Exception {
        // class_name renames the objects to PRICE, and record_status_level=object puts record
        // attributes on the object.
        Document result = view(ResultsetToDaoConverter.class, RESULT_SET, null, "class_name=PRICE",
                "record_status_level=object");
        // DAYTIME and the COLOR$AMOUNT overlay leave the class, while OBJECT_ID stays next to
        // AMOUNT.
        assertEquals("OBJECT_ID AMOUNT", names(result, "/data/class/property"));
        assertEquals("OBJECT_ID AMOUNT", names(result, "/data/object/property"));
        // The id joins the key values of OBJECT_ID and DAYTIME with $.
        assertEquals("P1$2024-01-01T00:00:00", result.valueOf("/data/object/id"));
        // The overlay value moves onto AMOUNT as its color attribute, and LAST_UPDATED_BY becomes
        // the object's datalastupdatedby.
        assertEquals("red", result.valueOf("//object/property[@name='AMOUNT']/@color"));
        assertEquals("bob", result.valueOf("/data/object[@name='PRICE']/@datalastupdatedby"));
    }

    @Test
    public void spResultsetToDaoDropsSystemColumnsFromObjects() throws Exception {
        // With no record_status_level given, the sp converter keeps only AMOUNT on the object.
        Document result = view(com.ec.revn.sp.model.web.ResultsetToDaoConverter.class, RESULT_SET, null,
                "class_name=PRICE");
        assertEquals("AMOUNT", names(result, "/data/object/property"));
        assertEquals("P1$2024-01-01T00:00:00", result.valueOf("/data/object/id"));
        // LAST_UPDATED_BY and the overlay land as attributes on a property rather than on the
        // object.
        assertEquals("bob red", result.valueOf("concat(//property/@datalastupdatedby, ' ', //property/@color)"));
    }

    @Test
    public void voResultsetToDaoBuildsTheIdFromTheClassKeys() throws Exception {
        // The vo converter takes its id keys from DAO_META, OBJECT_ID first and DAYTIME second.
        sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('PRICE', 'OBJECT_ID', 'Y', 1)",
                "INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('PRICE', 'DAYTIME', 'Y', 2)");
        Document result = view(com.ec.revn.vo.model.web.ResultsetToDaoConverter.class, RESULT_SET, null,
                "class_name=PRICE", "record_status_level=none");
        assertEquals("P1$2024-01-01T00:00:00", result.valueOf("/data/object/id"));
        assertEquals("OBJECT_ID AMOUNT", names(result, "/data/object/property"));
        // record_status_level=none leaves no datalastupdatedby on any property.
        assertNull(result.selectSingleNode("//property/@datalastupdatedby"));
    }

    private static String names(Document document, String xpath) {
        // Joins the name attributes of the matched nodes with single spaces, in document order,
        // and gives an empty string when nothing matches.
        StringBuilder names = new StringBuilder();
        for (Object node : document.selectNodes(xpath + "/@name")) {
            names.append(names.length() > 0 ? " " : "").append(((org.dom4j.Node) node).getText());
        }
        return names.toString();
    }
}
