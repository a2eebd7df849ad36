/*
 * Drives each cd screen model or transformer through HostTestSupport.view and checks the resulting
 * dom4j document with XPath. Each call passes an input document, an optional XML argument block
 * and optional key=value settings. Screens that read the database are seeded with sql first.
 * Screens that read files get them written into a JUnit TemporaryFolder, and its path is passed as
 * a filepath or xmlMerge argument. The helpers arg, values and file build argument elements,
 * collect sorted XPath results and write UTF-8 files.
 */
package com.ec.revn.cd.model.web;

import static com.ec.revn.HostTestSupport.calls;
import static com.ec.revn.HostTestSupport.sql;
import static com.ec.revn.HostTestSupport.view;
import static org.junit.Assert.assertEquals;

import com.ec.revn.HostTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The cd screens; the file and log viewers read a temporary folder that their configuration names. */
public class CdScreensTest {
    /**
     * The JUnit rule gives each test a new folder and deletes it afterwards; the file viewers read
     * from its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /**
     * The name and value go into the XML unescaped, so they must not contain a single quote or
     * '<'.
     */
    private static String arg(String name, String value) {
        return "<arg name='" + name + "' value='" + value + "' valuetype='constant'/>";
    }

    /** The attribute or text that the XPath picks in each node, sorted. */
    private static List<String> values(Document document, String xpath, String attribute) {
        List<String> values = new ArrayList<String>();
        // selectNodes returns an untyped list, hence the cast to Node.
        for (Object node : document.selectNodes(xpath)) {
            // A null attribute picks the node's text instead, as the network filter test does for
            // its id elements.
            values.add(attribute == null ? ((Node) node).getText() : ((Node) node).valueOf("@" + attribute));
        }
        // Sorting keeps the assertions independent of the order in which the screen emits nodes,
        // such as directory listing order.
        Collections.sort(values);
        return values;
    }

    private File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Writes the text as UTF-8 and replaces any earlier file of the same name.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void disabledPopupOwnDependencyMarksPopupsNotExcluded() throws Exception {
        // The settings enable Disabled.POPUP and exclude FIELD through Exclude_0. As a result,
        // only COMPANY_ID and COMPANY_POPUP get a PopupDependency attribute, while CODE and both
        // FIELD properties get none.
        Document result = view(DisabledPopupOwnDependencyTransformer.class, "<data><class name='SI'><property name='CODE'/>"
                + "<property name='COMPANY_ID'/><property name='COMPANY_POPUP'/><property name='FIELD_ID'/>"
                + "<property name='FIELD_POPUP'/></class></data>", null, "Disabled.POPUP=true", "Exclude_0=FIELD");
        assertEquals(Arrays.asList("COMPANY_ID", "COMPANY_POPUP"), values(result, "//property[@PopupDependency]", "name"));
    }

    @Test
    public void formulaToTableNamesTheStreamItemsOfTheFormula() throws Exception {
        // Only SI1 has a seeded id lookup (ID1) and a name; SI2 has none.
        sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjIdFromCode', '%, SI1, %', 'ID1')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjAttrText', 'ID1, %', 'Sales gas')");
        // The daytime argument is nested inside the formula argument.
        Document result = view(FormulaToTableModel.class, "<data/>", "<c><arg name='formula' value='SI1*(SI2)' "
                + "valuetype='constant'>" + arg("daytime", "2020-01-01T00:00:00") + "</arg></c>");
        // The formula SI1*(SI2) becomes one row with a CODE property for each token: SI1, *, (,
        // SI2 and ). Sorted, they read (, ), *, SI1, SI2.
        assertEquals(Arrays.asList("(", ")", "*", "SI1", "SI2"), values(result, "//object/property[@name='CODE']", "datavalue"));
        assertEquals("Sales gas", result.valueOf("//object[property/@datavalue='SI1']/property[@name='NAME']/@datavalue"));
        // The fourth recorded call passes a null object id, with the daytime rendered as
        // 2020-01-01 00:00:00.
        assertEquals("EcDp_Objects.GetObjAttrText(null, 2020-01-01 00:00:00, NAME)", calls().get(3));
    }

    @Test
    public void listAllLogFilesListsTheFolder() throws Exception {
        file("app.log", "x");
        file("jobs.xml", "<x/>");
        Document result = view(ListAllLogFilesModel.class, "<data/>", "<c>" + arg("filepath", folder.getRoot().getPath())
                + "</c>");
        // Both files are listed whatever their extension, each as one property value.
        assertEquals(Arrays.asList("app.log", "jobs.xml"), values(result, "//object/property", "datavalue"));
    }

    @Test
    public void listCustPropsListsTheNumberedValues() throws Exception {
        // The expected list leaves out ERP_4, which follows the missing ERP_3.
        sql("INSERT INTO EC_CUSTOMISE_PROPERTY VALUES ('ERP_1', 'SAP')", "INSERT INTO EC_CUSTOMISE_PROPERTY VALUES ('ERP_2', 'EBS')",
                "INSERT INTO EC_CUSTOMISE_PROPERTY VALUES ('ERP_4', 'after a gap')");
        File merge = file("merge.xml", "<data><class name='MERGED'/></data>");
        Document result = view(ListCustPropsModel.class, "<data/>", "<c>" + arg("abstractKey", "ERP")
                + arg("xmlMerge", merge.getPath()) + "</c>");
        assertEquals(Arrays.asList("EBS", "SAP"), values(result, "//object/property", "datavalue"));
        // The class from the xmlMerge file appears in the result exactly once.
        assertEquals(1, result.selectNodes("/data/class[@name='MERGED']").size());
    }

    @Test
    public void listFilesListsTheMatchingFiles() throws Exception {
        file("app.log", "0123456789");
        File merge = file("merge.xml", "<data><class name='MERGED'/></data>");
        // The filter is a regular expression, so merge.xml is left out and only app.log matches.
        // The fromdate and todate arguments are passed empty.
        Document result = view(ListFilesModel.class, "<data/>", "<c>" + arg("filepath", folder.getRoot().getPath())
                + arg("filter", ".*\\.log") + arg("fromdate", "") + arg("todate", "") + arg("xmlMerge", merge.getPath()) + "</c>");
        assertEquals(Arrays.asList("app.log"), values(result, "//property[@name='FILE_NAME' and @datavalue]", "datavalue"));
        // Ten bytes of content give the size text '10 B ', trailing space included.
        assertEquals("10 B ", result.valueOf("//object/property[@name='FILE_SIZE']/@datavalue"));
        assertEquals(1, result.selectNodes("/data/class[@name='MERGED']").size());
    }

    @Test
    public void logFileShowsTheFileOfTheFolder() throws Exception {
        file("app.log", "line one\nline two\n");
        // The filepath argument is nested inside xmlResultUrl and ends with the separator, so the
        // file name app.log can follow it directly.
        Document result = view(LogFileModel.class, "<data/>", "<c><arg name='xmlResultUrl' value='app.log' "
                + "valuetype='constant'>" + arg("filepath", folder.getRoot().getPath() + File.separator) + "</arg></c>");
        // The whole file, line breaks included, becomes the text of the root element.
        assertEquals("line one\nline two\n", result.getRootElement().getText());
    }

    @Test
    public void logFileShowsLinesWithMarkup() throws Exception {
        // The '<' and '&' in the log must come back as literal text and must not be parsed as
        // markup.
        file("app.log", "<data>\na & b\n");
        Document result = view(LogFileModel.class, "<data/>", "<c><arg name='xmlResultUrl' value='app.log' "
                + "valuetype='constant'>" + arg("filepath", folder.getRoot().getPath() + File.separator) + "</arg></c>");
        assertEquals("<data>\na & b\n", result.getRootElement().getText());
    }

    @Test
    public void networkEditorDynamicQueryQueriesTheDataClasses() throws Exception {
        // The first object names data class WELL with object type NODE; the second gives only
        // ALLOC_REVN_STREAM.
        Document result = view(NetworkEditorDynamicQueryTransformer.class, "<data>"
                + "<object><property name='EC_DATA_CLASS' datavalue='WELL'/><property name='OBJECT_TYPE' datavalue='NODE'/></object>"
                + "<object><property name='EC_DATA_CLASS' datavalue='ALLOC_REVN_STREAM'/></object></data>", null);
        // One class element comes back for each data class, plus NETWORK_EDITOR_META.
        assertEquals(Arrays.asList("ALLOC_REVN_STREAM", "NETWORK_EDITOR_META", "WELL"), values(result, "/data/class", "name"));
        // The query object for ALLOC_REVN_STREAM carries CLASS_NAME=STREAM, while the one for WELL
        // carries OBJECT_ID=-.
        assertEquals(Arrays.asList("CLASS_NAME=STREAM", "OBJECT_ID=-"), Arrays.asList(
                result.valueOf("concat(//object[@name='ALLOC_REVN_STREAM']/property/@name, '=', "
                        + "//object[@name='ALLOC_REVN_STREAM']/property/@datavalue)"),
                result.valueOf("concat(//object[@name='WELL']/property/@name, '=', //object[@name='WELL']/property/@datavalue)")));
    }

    @Test
    public void networkEditorNetworkFilterKeepsTheNetworkAndItsNeighbours() throws Exception {
        // N1 belongs to NET1 from 2020-01-01 with no end date. W3's membership ended on
        // 2020-01-01, before the DATE setting of 2020-03-01.
        sql("INSERT INTO DV_ALLOC_NETWORK_LIST VALUES ('NET1', 'N1', DATE '2020-01-01', NULL)",
                "INSERT INTO DV_ALLOC_NETWORK_LIST VALUES ('NET1', 'W3', DATE '2019-01-01', DATE '2020-01-01')",
                "INSERT INTO CALC_COLLECTION_VERSION VALUES ('NET1', 'MTH')");
        Document result = view(NetworkEditorNetworkFilterTransformer.class, "<data><class name='WELL'/>"
                + "<object name='ALLOC_REVN_STREAM'><id>S1</id><property name='FROM_NODE_ID' datavalue='N1'/>"
                + "<property name='TO_NODE_ID' datavalue='W2'/></object>"
                + "<object name='ALLOC_REVN_STREAM'><id>S2</id><property name='FROM_NODE_ID' datavalue='W8'/>"
                + "<property name='TO_NODE_ID' datavalue='W9'/></object>"
                + "<object name='NODE'><id>N1</id></object><object name='WELL'><id>W2</id></object>"
                + "<object name='WELL'><id>W3</id></object></data>", null, "ALLOC_NETWORK_ID=NET1", "DATE=2020-03-01T00:00:00");
        // S1 leaves the member N1, so S1 and its far end W2 are kept. S2 touches no member and
        // W3's membership has ended, so both are dropped.
        assertEquals(Arrays.asList("N1", "S1", "W2"), values(result, "/data/object/id", null));
        // The single WELL class element stays in the result.
        assertEquals(1, result.selectNodes("/data/class").size());
    }

    @Test
    public void viewInterfaceContentsShowsTheStoredFile() throws Exception {
        // The stored text holds a newline made with CHAR(10) and the sequence ]]>, and the result
        // must still return both verbatim.
        sql("INSERT INTO INTERFACE_CONTENT VALUES ('42', '/out/inv42.txt', 'HDR;INV42' || CHAR(10) || 'LINE;a]]>b')");
        // The interface number reaches the model as the setting
        // RetrieveArgs.InterfaceList.INTERFACE_NO.
        Document result = view(ViewInterfaceContentsClobModel.class, "<data/>", null,
                "RetrieveArgs.InterfaceList.INTERFACE_NO=42");
        assertEquals("HDR;INV42\nLINE;a]]>b", result.valueOf("/data/object/property[@name='TEXT']"));
    }
}
