/*
 * Runs the sp document, calculation, transfer, mapping and report actions through HostTestSupport.
 * It then checks the recorded procedure calls, REVN_LOG and other table rows, response codes and
 * texts, and files written to a temporary folder. start brings up the host before each test and
 * sets the calculation log level to INFO, which shows up in the expected CalcAction calls. Tests
 * seed tables with sql and set the results of named calls through EC_CALL_RESULT, then run an
 * action on a UserEvent built from XML and request parameters. Erp is named as the ERP interface
 * class, so its recorded call shows which ids a transfer passes on.
 */
package com.ec.revn.sp;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.HostTestSupport;
import com.ec.revn.in.model.ejb.TransferInventory;
import com.ec.revn.sp.model.calculation.CalculateDocuments;
import com.ec.revn.sp.model.calculation.CalculateDocumentsBusinessAction;
import com.ec.revn.sp.model.calculation.DueDateCalc;
import com.ec.revn.sp.model.calculation.LineItemCalc;
import com.ec.revn.sp.model.docProcess.bean.I_DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.StagingDocument;
import com.ec.revn.sp.model.docProcess.ejb.DocProcess;
import com.ec.revn.sp.model.docProcess.ejb.DocProcessTransaction;
import com.ec.revn.sp.model.docProcess.ejb.ERPDocProcess;
import com.ec.revn.sp.model.docProcess.ejb.IDocumentProcessWorkItem;
import com.ec.revn.sp.model.docProcess.ejb.ReAnalyseIfacCargoDataTransaction;
import com.ec.revn.sp.model.docProcess.ejb.ReAnalyseIfacDataParameter;
import com.ec.revn.sp.model.docProcess.ejb.ReAnalyseIfacPeriodDataTransaction;
import com.ec.revn.sp.model.ejb.CheckDocTransferedBusinessAction;
import com.ec.revn.sp.model.ejb.CheckReallocTransferredBusinessAction;
import com.ec.revn.sp.model.ejb.DocGenDueDateCalcBusinessAction;
import com.ec.revn.sp.model.ejb.GenPendingReportBusinessAction;
import com.ec.revn.sp.model.ejb.GenerateClassMappingSetupBusinessAction;
import com.ec.revn.sp.model.ejb.LineItemCalcPrepareBusinessAction;
import com.ec.revn.sp.model.ejb.SourceMappingBusinessAction;
import com.ec.revn.sp.model.ejb.TransGenDueDateCalcBusinessAction;
import com.ec.revn.sp.model.ejb.TransferSP;
import com.ec.revn.sp.model.ejb.ValidateNewERPDocumentBusinessAction;
import com.ec.standin.HostRunner;
import com.ec.standin.Recorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Document generation and calculation, transfer, cost and journal mapping and report scheduling
 * jobs of sp on the stand-in host.
 */
public class SpProcessJobsTest {
    /**
     * DAY is the daytime the documents are valid from; DOC_DATE is the document date the
     * calculations start on.
     */
    private static final String DAY = "2020-01-01T00:00:00";
    private static final String DOC_DATE = "2020-01-15T00:00:00";
    /**
     * Expected line-item calculation for LI1 of DOC1. Parameters appear in name order, jobid is
     * LI1's CALCULATION_ID CALC1, and enddate is the day after startdate: 2020-01-15 gives
     * 2020-01-16.
     */
    private static final String LI_CALC = "CalcAction.execute(action_instance_no=0, context=EC_REVN_LI, contract_id=C1, "
            + "doc_templ_id=CD1, document_key=DOC1, enddate=2020-01-16T00:00:00, jobid=CALC1, line_item_key=LI1, "
            + "logclass=CALC_REVN_LOG, loglevel=INFO, period=DAY, startdate=" + DOC_DATE + ", transaction_key=T1)";
    /**
     * Expected due-date calculation: payment term PT1, calendar CAL1 and jobid DDC1 come from the
     * answers in calculatedDocument, with the same one-day window as LI_CALC.
     */
    private static final String DD_CALC = "CalcAction.execute(action_instance_no=0, calendar_collection_id=CAL1, "
            + "context=EC_REVN_DD, contract_doc_id=CD1, contract_id=C1, document_key=DOC1, enddate=2020-01-16T00:00:00, "
            + "jobid=DDC1, logclass=CALC_REVN_LOG, loglevel=INFO, payment_term_id=PT1, period=DAY, startdate="
            + DOC_DATE + ")";

    /**
     * Holds the interface files written by the transfer tests; JUnit creates a new folder for each
     * test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The customer's ERP interface action that ERP_INTERFACE_CLASS names: it records its parameters. */
    public static class Erp implements BusinessAction {
        private UserEvent event;

        /**
         * Keeps the event so that execute can record its parameters.
         */
        public void init(UserEvent event) {
            this.event = event;
        }

        /**
         * Records one Erp.execute call with the parameters' toString, such as
         * {documentId=DOC1,DOC2}; a failure while recording is rethrown unchecked, so it surfaces
         * through the calling action.
         */
        public Object execute(Connection conn) {
            try {
                Recorder.call(conn, "Erp.execute", event.getParmeters().toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new UserEventResponse();
        }
    }

    @Before
    public void start() throws Exception {
        HostTestSupport.start();
        // LI_CALC and DD_CALC expect loglevel=INFO, and this customise property supplies it.
        HostTestSupport.sql("INSERT INTO EC_CUSTOMISE_PROPERTY (NAME, VALUE_STRING) VALUES "
                + "('/com/ec/revn/sp/calc/defaultvalue/loglevel', 'INFO')");
    }

    /**
     * Writes a property with a datavalue and no status attribute.
     */
    private static String p(String name, String value) {
        return "<property name='" + name + "' datavalue='" + value + "'/>";
    }

    /**
     * Stores a value for the call name with ARGS left unset. Some tests add a row with an ARGS
     * pattern, such as '%, CD3, %', to give calls with matching arguments a different value.
     */
    private static void answer(String name, String value) throws Exception {
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('" + name + "', '" + value + "')");
    }

    /** The recorded calls whose name starts with the prefix (a regular expression). */
    private static List<String> calls(String prefix) throws Exception {
        // The prefix is wrapped in a group so an alternation like EcDp_Outbound|Erp applies as a
        // whole. .* is appended because matches needs the entire string to match, and the
        // recording order is kept.
        List<String> calls = new ArrayList<String>();
        for (String call : HostTestSupport.calls()) {
            if (call.matches("(" + prefix + ").*")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Asserts status 0 and uses the response text as the failure message, so a failing test shows
     * the action's error.
     */
    private static void ok(UserEventResponse response) {
        assertEquals(response.getText(), 0, response.getStatusCode());
    }

    /** Document DOC1 of contract C1 with one calculated line item, an OPEN level and a CALC_RULE payment term. */
    private static void calculatedDocument() throws Exception {
        // LI1 is CALC_VALUE based with calculation CALC1; LI2 is QTY based, and no calculation is
        // expected for it.
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, CONTRACT_DOC_ID) VALUES ('C1', 'DOC1', 'CD1')",
                "INSERT INTO CONT_TRANSACTION (TRANSACTION_KEY, DOCUMENT_KEY, REVERSAL_IND) VALUES ('T1', 'DOC1', 'N')",
                "INSERT INTO CONT_LINE_ITEM (LINE_ITEM_KEY, TRANSACTION_KEY, DOCUMENT_KEY, LINE_ITEM_BASED_TYPE, "
                        + "CALCULATION_ID, SORT_ORDER) VALUES ('LI1', 'T1', 'DOC1', 'CALC_VALUE', 'CALC1', 1), "
                        + "('LI2', 'T1', 'DOC1', 'QTY', 'CALC2', 2)");
        // Answers read during the due-date step: the OPEN level, then PT1, CAL1 and DDC1, which
        // appear in DD_CALC.
        answer("Ec_Cont_Document.Document_Level_Code", "OPEN");
        answer("Ec_Cont_Document.Contract_Doc_Id", "CD1");
        answer("Ec_Contract_Doc_Version.Payment_Term_Id", "PT1");
        answer("Ec_Contract_Doc_Version.Payment_Calendar_Coll_Id", "CAL1");
        answer("Ec_Payment_Term_Version.Payment_Term_Method", "CALC_RULE");
        answer("Ec_Payment_Term_Version.Calculation_Id", "DDC1");
    }

    /**
     * The line item is calculated first. The payment term is then looked up three times for CD1 on
     * 2020-01-01 with '<=', together with the calendar, method and calculation id. Then the
     * document level is read, and the due-date calculation runs last.
     */
    @Test
    public void calculateDocumentsBusinessActionCalculatesLineItemsThenTheDueDate() throws Exception {
        calculatedDocument();
        UserEventResponse response = HostTestSupport.action(CalculateDocumentsBusinessAction.class,
                HostTestSupport.event("<data><object>" + p("OBJECT_ID", "C1") + p("CONTRACT_DOC_ID", "CD1")
                        + p("DAYTIME", DAY) + p("DOCUMENT_DATE", DOC_DATE) + p("DOCUMENT_KEY", "DOC1") + "</object></data>"));
        ok(response);
        assertEquals(Arrays.asList(LI_CALC, "Ec_Contract_Doc_Version.Payment_Term_Id(CD1, 2020-01-01, <=)",
                "Ec_Contract_Doc_Version.Payment_Calendar_Coll_Id(CD1, 2020-01-01, <=)",
                "Ec_Contract_Doc_Version.Payment_Term_Id(CD1, 2020-01-01, <=)",
                "Ec_Payment_Term_Version.Payment_Term_Method(PT1, 2020-01-01, <=)",
                "Ec_Contract_Doc_Version.Payment_Term_Id(CD1, 2020-01-01, <=)",
                "Ec_Payment_Term_Version.Calculation_Id(PT1, 2020-01-01, <=)",
                "Ec_Cont_Document.Document_Level_Code(DOC1)", DD_CALC), HostTestSupport.calls());
    }

    /**
     * With only DAYTIME given, the OPEN DOC1 is calculated and the BOOKED DOC2 is not; the calls
     * carry an empty contract_id because none was passed.
     */
    @Test
    public void calculateDocumentsWithoutScopeCalculatesEveryOpenDocument() throws Exception {
        calculatedDocument();
        HostTestSupport.sql("INSERT INTO DV_CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, CONTRACT_DOC_ID, DOCUMENT_DATE, "
                + "DOCUMENT_LEVEL_CODE) VALUES ('C1', 'DOC1', 'CD1', DATE '2020-01-15', 'OPEN'), "
                + "('C2', 'DOC2', 'CD2', DATE '2020-01-15', 'BOOKED')");
        ok(HostTestSupport.action(CalculateDocuments.class, HostTestSupport.event("<data/>", "DAYTIME=" + DAY)));
        assertEquals(Arrays.asList(LI_CALC.replace("contract_id=C1", "contract_id="),
                DD_CALC.replace("contract_id=C1", "contract_id=")), calls("CalcAction"));
    }

    /** A business unit scope takes the documents of the contracts whose version and area version are in effect. */
    @Test
    public void calculateDocumentsOfABusinessUnitSkipsEndedContractsAndOtherUnits() throws Exception {
        // C2 ended on 2019-12-31, before DAY, and C3's area CA2 belongs to BU2, so only DOC1 of C1
        // is calculated.
        calculatedDocument();
        HostTestSupport.sql("INSERT INTO DV_CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, CONTRACT_DOC_ID, DOCUMENT_DATE, "
                + "DOCUMENT_LEVEL_CODE) VALUES ('C1', 'DOC1', 'CD1', DATE '2020-01-15', 'OPEN'), "
                + "('C2', 'DOC2', 'CD2', DATE '2020-01-15', 'OPEN'), ('C3', 'DOC3', 'CD3', DATE '2020-01-15', 'OPEN')",
                "INSERT INTO OV_CONTRACT (OBJECT_ID, CONTRACT_AREA_ID, DAYTIME, END_DATE) VALUES "
                + "('C1', 'CA1', DATE '2019-01-01', NULL), ('C2', 'CA1', DATE '2019-01-01', DATE '2019-12-31'), "
                + "('C3', 'CA2', DATE '2019-01-01', NULL)", "INSERT INTO OV_CONTRACT_AREA (OBJECT_ID, BUSINESS_UNIT_ID, "
                + "DAYTIME, END_DATE) VALUES ('CA1', 'BU1', DATE '2019-01-01', NULL), ('CA2', 'BU2', DATE '2019-01-01', NULL)");
        ok(HostTestSupport.action(CalculateDocuments.class, HostTestSupport.event("<data/>", "DAYTIME=" + DAY,
                "BUSINESS_UNIT_ID=BU1")));
        assertEquals(Arrays.asList(LI_CALC.replace("contract_id=C1", "contract_id="),
                DD_CALC.replace("contract_id=C1", "contract_id=")), calls("CalcAction"));
    }

    /**
     * Both calculations get a connection that is already closed, so their queries fail, and each
     * answers with status 2.
     */
    @Test
    public void lineItemAndDueDateCalculationsAnswerAFailedQueryWithStatusTwo() throws Exception {
        Connection con = ConnectionFactory.getConnection();
        con.close();
        assertEquals(2, ((UserEventResponse) new LineItemCalc().executeCalc(con, "C1", "DOC1", "T1", DOC_DATE)).getStatusCode());
        assertEquals(2, ((UserEventResponse) new DueDateCalc().executeCalc(con, "C1", "CD1", "DOC1", DAY, DOC_DATE))
                .getStatusCode());
    }

    /**
     * CONTRACT_ID alone is not enough: without DAYTIME the action answers status 2 and names the
     * contract in the message.
     */
    @Test
    public void calculateDocumentsWithoutDaytimeAnswersTheMissingArgument() throws Exception {
        UserEventResponse response = HostTestSupport.action(CalculateDocuments.class,
                HostTestSupport.event("<data/>", "CONTRACT_ID=C1"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Can not calculate documents based on contract C1. Daytime argument is missing.",
                response.getText());
    }

    /**
     * The id C1$DAY$DOC1 supplies the contract and the document. GetDocDate is called with the
     * daytime and '<=', and its answer 2020-01-15 becomes startdate. Unlike DD_CALC, this call
     * carries jobcode and jobname instead of jobid and action_instance_no.
     */
    @Test
    public void docGenDueDateCalcRunsThePaymentDueDateCalculationOnTheDocumentDate() throws Exception {
        calculatedDocument();
        answer("EcDp_Contract_Setup.GetDocDate", "2020-01-15");
        ok(HostTestSupport.action(DocGenDueDateCalcBusinessAction.class, HostTestSupport.event(
                "<data><object><id>C1$" + DAY + "$DOC1</id>" + p("DAYTIME", DAY) + "</object></data>")));
        assertEquals(Arrays.asList("EcDp_Contract_Setup.GetDocDate(C1, DOC1, 2020-01-01 00:00:00, <=)"),
                calls("EcDp_Contract_Setup"));
        assertEquals(Arrays.asList("CalcAction.execute(calendar_collection_id=CAL1, context=EC_REVN_DD, "
                + "contract_doc_id=CD1, contract_id=C1, document_key=DOC1, enddate=2020-01-16T00:00:00, "
                + "jobcode=PAYMENT_DUE_DATE_CALC, jobname=PaymenDueDateCalc, logclass=CALC_REVN_LOG, loglevel=INFO, "
                + "payment_term_id=PT1, period=DAY, startdate=" + DOC_DATE + ")"), calls("CalcAction"));
    }

    /**
     * Every input comes from constant args, while the event data is empty; LI_CALC is the only
     * call recorded.
     */
    @Test
    public void lineItemCalcPrepareCalculatesTheLineItemsOfTheScreenTransaction() throws Exception {
        calculatedDocument();
        String args = "<args><arg name='CONTRACT_ID' value='C1' valuetype='constant'/>"
                + "<arg name='DOCUMENT_KEY' value='DOC1' valuetype='constant'/>"
                + "<arg name='TRANSACTION_KEY' value='T1' valuetype='constant'/>"
                + "<arg name='DOCUMENT_DATE' value='" + DOC_DATE + "' valuetype='constant'/></args>";
        ok(HostTestSupport.action(LineItemCalcPrepareBusinessAction.class, HostTestSupport.event("<data/>"), args));
        assertEquals(Arrays.asList(LI_CALC), HostTestSupport.calls());
    }

    /**
     * The first recorded call reads the contract document of DOC1, the key taken from the object's
     * id; the calculation that follows matches DD_CALC.
     */
    @Test
    public void transGenDueDateCalcRunsTheDueDateCalculationWithTheConfiguredArguments() throws Exception {
        calculatedDocument();
        ok(HostTestSupport.action(TransGenDueDateCalcBusinessAction.class,
                HostTestSupport.event("<data><object><id>DOC1</id></object></data>"),
                "<args><arg name='CONTRACT_ID' value='C1' valuetype='constant'/>"
                + "<arg name='DOCUMENT_KEY' value='DOC1' valuetype='constant'/>"
                + "<arg name='DAYTIME' value='" + DAY + "' valuetype='constant'/>"
                + "<arg name='DOCUMENT_DATE' value='" + DOC_DATE + "' valuetype='constant'/></args>"));
        assertEquals(Arrays.asList(DD_CALC), calls("CalcAction"));
        assertEquals("Ec_Cont_Document.Contract_Doc_Id(DOC1)", HostTestSupport.calls().get(0));
    }

    /** The answers of the navigator cursor (contract C1 of area CA1 of unit BU1) and the run's names. */
    private static void navigator() throws Exception {
        // The answers hold SQL text, so quotes are doubled to survive inside the string literal of
        // answer's insert; the navigator query returns one row with BU1, CA1 and C1.
        answer("EcDp_Document_Gen.Q_NavParam",
                "SELECT ''BU1'' BUSINESS_UNIT_ID, ''CA1'' CONTRACT_AREA_ID, ''C1'' CONTRACT_ID FROM DUAL");
        // Code_Text and Contract_Version.Name give Standard and Contract 1, which the log
        // description joins as Standard///Contract 1.
        answer("Ec_Ctrl_System_Attribute.Attribute_Text", "INFO");
        answer("Ec_Prosty_Codes.Code_Text", "Standard");
        answer("Ec_Contract_Version.Name", "Contract 1");
    }

    /**
     * The nav row gives area CA1 and unit BU1 to the reanalysis and to the queue query. The
     * queue's single row is passed in column order to GenPeriodDocument, with tester twice and the
     * run description last.
     */
    @Test
    public void docProcessGeneratesThePeriodDocumentsOfTheNavigatorContract() throws Exception {
        navigator();
        answer("EcDp_Document_Gen.Q_PeriodDocumentProcess", "SELECT ''FINAL'' DOC_STATUS, ''C1'' CONTRACT_ID, "
                + "DATE ''2020-01-01'' PROCESSING_PERIOD, DATE ''2020-01-01'' PERIOD_START_DATE, DATE ''2020-01-31'' "
                + "PERIOD_END_DATE, ''NEW'' ACTION, ''CD1'' DOC_SETUP_ID, DATE ''2020-02-05'' DOC_DATE, NULL PREC_DOC_KEY, "
                + "''DP1'' DELIVERY_POINT_ID, ''CU1'' CUSTOMER_ID, NULL SOURCE_NODE_ID FROM DUAL");
        answer("EcDp_Document_Gen.GenPeriodDocument", "SUCCESS");
        UserEventResponse response = HostTestSupport.action(DocProcess.class, HostTestSupport.event("<data/>",
                "OBJECT_ID=C1", "DOC_PROCESS_CODE=STANDARD", "TYPE=PERIOD"));
        ok(response);
        assertEquals(Arrays.asList("EcDp_Document_Gen.Q_NavParam(null, C1)",
                "EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords(C1, CA1, BU1, tester)",
                "EcDp_Document_Gen.Q_PeriodDocumentProcess(null, C1, CA1, BU1, null)",
                "EcDp_Document_Gen.GenPeriodDocument(C1, 2020-01-01, 2020-01-01, 2020-01-31, NEW, CD1, 2020-02-05, FINAL, "
                        + "null, DP1, CU1, null, tester, tester, null, null, Standard///Contract 1)"), calls("EcDp_"));
        // The stand-in reads the OUT log item number as 0: the period's and the run's summaries are inserted.
        String summary = "PERIOD_DG, Standard///Contract 1 / successfully [1/1] Ignored [0/1] Failure [0/1] ";
        assertEquals(Arrays.asList(summary, summary), HostTestSupport.rows("SELECT CATEGORY, DESCRIPTION FROM REVN_LOG"));
    }

    /**
     * The ERP queue's single row goes to GenERPDocument, and one summary row is logged under
     * ERP_DG.
     */
    @Test
    public void erpDocProcessGeneratesTheErpDocumentsOfTheNavigatorContract() throws Exception {
        navigator();
        answer("EcDp_Document_Gen.Q_ERPDocumentProcess", "SELECT ''C1'' CONTRACT_ID, ''CD1'' CONTRACT_DOC_ID, "
                + "''EXT1'' EXT_DOC_KEY, ''NO1'' DOCUMENT_NUMBER, DATE ''2020-01-01'' DAYTIME, ''FINAL'' STATUS_CODE, "
                + "NULL PRECEDING_DOCUMENT_KEY FROM DUAL");
        answer("EcDp_Document_Gen.GenERPDocument", "SUCCESS");
        ok(HostTestSupport.action(ERPDocProcess.class, HostTestSupport.event("<data/>", "OBJECT_ID=C1")));
        assertEquals(Arrays.asList("EcDp_Document_Gen.Q_NavParam(null, C1)",
                "EcDp_Document_Gen.Q_ERPDocumentProcess(null, C1, CA1, BU1)", "EcDp_Document_Gen.GenERPDocument(C1, CD1, "
                + "EXT1, null, 2020-01-01, FINAL, NO1, tester, null, null, Standard///Contract 1)"), calls("EcDp_"));
        assertEquals(Arrays.asList("ERP_DG, Standard///Contract 1 / successfully [1/1] Ignored [0/1] Failure [0/1] "),
                HostTestSupport.rows("SELECT CATEGORY, DESCRIPTION FROM REVN_LOG"));
    }

    /** Four queue rows (CD1..CD4), the third of which fails. */
    @Test
    public void docProcessLogsAnErrorStatusWhenALaterDocumentFails() throws Exception {
        // The ARGS pattern '%, CD3, %' matches only the third row's call, so that call alone
        // answers ERROR while the others keep SUCCESS.
        fourPeriodDocuments();
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Document_Gen.GenPeriodDocument', "
                + "'%, CD3, %', 'ERROR')");
        checkTheThirdOfFourPeriodDocumentsFails();
    }

    /** The navigator and four queue rows (CD1..CD4) whose documents are generated. */
    private static void fourPeriodDocuments() throws Exception {
        navigator();
        // SYSTEM_RANGE(1, 4) gives X from 1 to 4, so DOC_SETUP_ID runs from CD1 to CD4.
        answer("EcDp_Document_Gen.Q_PeriodDocumentProcess", "SELECT ''FINAL'' DOC_STATUS, ''C1'' CONTRACT_ID, "
                + "DATE ''2020-01-01'' PROCESSING_PERIOD, DATE ''2020-01-01'' PERIOD_START_DATE, DATE ''2020-01-31'' "
                + "PERIOD_END_DATE, ''NEW'' ACTION, ''CD'' || X DOC_SETUP_ID, DATE ''2020-02-05'' DOC_DATE, NULL PREC_DOC_KEY, "
                + "''DP1'' DELIVERY_POINT_ID, ''CU1'' CUSTOMER_ID, NULL SOURCE_NODE_ID FROM SYSTEM_RANGE(1, 4)");
        answer("EcDp_Document_Gen.GenPeriodDocument", "SUCCESS");
    }

    /** Runs DocProcess on the four rows and checks that the third is logged as the one failure. */
    private static void checkTheThirdOfFourPeriodDocumentsFails() throws Exception {
        // Three of four documents succeed and one fails, so the logged status is ERROR; DISTINCT
        // folds the identical period and run summary rows into one.
        ok(HostTestSupport.action(DocProcess.class, HostTestSupport.event("<data/>", "OBJECT_ID=C1", "DOC_PROCESS_CODE=STANDARD",
                "TYPE=PERIOD")));
        assertEquals(Arrays.asList("ERROR, Standard///Contract 1 / successfully [3/4] Ignored [0/4] Failure [1/4] "),
                HostTestSupport.rows("SELECT DISTINCT STATUS, DESCRIPTION FROM REVN_LOG"));
    }

    /** Four queue rows (EXT1..EXT4), the third of which fails. */
    @Test
    public void erpDocProcessLogsAnErrorStatusWhenALaterDocumentFails() throws Exception {
        // Same counting for ERP documents: EXT1 to EXT4, with EXT3 answering ERROR; here the
        // summary is read without DISTINCT, as a single row.
        navigator();
        answer("EcDp_Document_Gen.Q_ERPDocumentProcess", "SELECT ''C1'' CONTRACT_ID, ''CD1'' CONTRACT_DOC_ID, "
                + "''EXT'' || X EXT_DOC_KEY, ''NO1'' DOCUMENT_NUMBER, DATE ''2020-01-01'' DAYTIME, ''FINAL'' STATUS_CODE, "
                + "NULL PRECEDING_DOCUMENT_KEY FROM SYSTEM_RANGE(1, 4)");
        answer("EcDp_Document_Gen.GenERPDocument", "SUCCESS");
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Document_Gen.GenERPDocument', "
                + "'%, EXT3, %', 'ERROR')");
        ok(HostTestSupport.action(ERPDocProcess.class, HostTestSupport.event("<data/>", "OBJECT_ID=C1")));
        assertEquals(Arrays.asList("ERROR, Standard///Contract 1 / successfully [3/4] Ignored [0/4] Failure [1/4] "),
                HostTestSupport.rows("SELECT STATUS, DESCRIPTION FROM REVN_LOG"));
    }

    /** Four queue rows (CD1..CD4), the procedure of the third of which fails with a database error. */
    @Test
    public void docProcessCountsADocumentWhoseProcedureFailsAsAFailureAndGoesOn() throws Exception {
        // An ORA- message instead of ERROR: the failure is counted the same way and the fourth row
        // is still generated, giving the same 3/4 and 1/4 summary.
        fourPeriodDocuments();
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Document_Gen.GenPeriodDocument', "
                + "'%, CD3, %', 'ORA-20001: no price')");
        checkTheThirdOfFourPeriodDocumentsFails();
    }

    /**
     * Looks up the work-item bean by its JNDI name through a new InitialContext.
     */
    private static IDocumentProcessWorkItem bean(String name) throws Exception {
        return (IDocumentProcessWorkItem) new InitialContext().lookup(name);
    }

    /**
     * The log item number 7 given to newTransaction becomes the last GenerateDocument argument;
     * the returned item carries the answered run status and the same document.
     */
    @Test
    public void docProcessTransactionGeneratesTheStagingDocumentInTheGivenLogItem() throws Exception {
        answer("EcBp_Staging_Document.GenerateDocument", "SUCCESS");
        StagingDocument document = new StagingDocument("C1", "CD1", Date.valueOf("2020-01-01"), "tester");
        I_DocProcessObj item = (I_DocProcessObj) bean(DocProcessTransaction.JNDI_APP_NAME).newTransaction(document, 7,
                null, "STAGING_DG");
        assertEquals("SUCCESS", item.getRunStatus());
        assertEquals(document, item.getDocument());
        assertEquals(Arrays.asList("EcBp_Staging_Document.GenerateDocument(C1, CD1, 2020-01-01, 7)"), HostTestSupport.calls());
    }

    /**
     * The validation query returns a row for DOC0, so an unbooked document already exists and the
     * new one is refused with status 2; the empty DOCUMENT_KEY is passed as null.
     */
    @Test
    public void validateNewErpDocumentRefusesAPeriodWithAnUnbookedDocument() throws Exception {
        answer("EcDp_Document_Gen.Q_ERPDocumentValidate", "SELECT ''DOC0'' DOCUMENT_KEY FROM DUAL");
        UserEventResponse response = HostTestSupport.action(ValidateNewERPDocumentBusinessAction.class,
                HostTestSupport.event("<data><object status='create'>" + p("OBJECT_ID", "C1") + p("DOCUMENT_KEY", "")
                        + p("PRODUCTION_PERIOD", DAY) + "</object></data>"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Unbooked document exists on same contract and production period", response.getText());
        assertEquals(Arrays.asList("EcDp_Document_Gen.Q_ERPDocumentValidate(null, C1, null, 2020-01-01)"),
                HostTestSupport.calls());
    }

    /** Interface INTERFACE_NO's content "text of NO" for a file in the test's folder; the file. */
    private File interfaceFile(String interfaceNo) throws Exception {
        // The row ties the interface number to a path in the temporary folder; tests then read the
        // file there to see that the action wrote the stored content.
        File file = new File(folder.getRoot(), interfaceNo + ".txt");
        HostTestSupport.sql("INSERT INTO INTERFACE_CONTENT (INTERFACE_NO, PATH, FILE_CONTENT) VALUES ('" + interfaceNo
                + "', '" + file.getPath() + "', 'text of " + interfaceNo + "')");
        return file;
    }

    private static String text(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Marks each property as a key of the class in the order given, with KEY_ORDER counting from
     * 1.
     */
    private static void keys(String className, String... properties) throws Exception {
        for (int i = 0; i < properties.length; i++) {
            HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('"
                    + className + "', '" + properties[i] + "', 'Y', " + (i + 1) + ")");
        }
    }

    /**
     * A modified object whose id is the document key and whose SET_TO_NEXT_IND is set to Y.
     */
    private static String booking(String documentKey) {
        return "<object status='modify'><id>" + documentKey + "</id>"
                + "<property name='SET_TO_NEXT_IND' datavalue='Y' status='modify'/></object>";
    }

    /**
     * DOC1 has financial code SALE and goes to TransferSPSales. DOC2 has none and takes PURCHASE
     * from RetrieveArgs.FINANCIAL_CODE. DOC3 is still OPEN and is not transferred. The interface
     * numbers 11 and 12 answered by the procedures select the files written, and Erp runs once
     * with both ids joined by a comma.
     */
    @Test
    public void transferSpTransfersEachDocumentByItsFinancialCodeWritesTheFilesAndCallsTheErpInterface() throws Exception {
        keys("CONT_DOCUMENT", "DOCUMENT_KEY");
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (OBJECT_ID, DOCUMENT_KEY, BOOK_DOCUMENT_IND, FINANCIAL_CODE, "
                + "DOCUMENT_LEVEL_CODE) VALUES ('C1', 'DOC1', 'Y', 'SALE', 'TRANSFER'), ('C1', 'DOC2', NULL, NULL, 'TRANSFER'), "
                + "('C1', 'DOC3', 'Y', 'SALE', 'OPEN')");
        answer("EcDp_Outbound_Interface.TransferSPSales", "11");
        answer("EcDp_Outbound_Interface.TransferSPPurchases", "12");
        answer("Ec_Ctrl_System_Attribute.Attribute_Text", Erp.class.getName());
        File sales = interfaceFile("11");
        File purchases = interfaceFile("12");
        UserEvent event = HostTestSupport.event("<data>" + booking("DOC1") + booking("DOC2") + booking("DOC3") + "</data>",
                "RetrieveArgs.FINANCIAL_CODE=PURCHASE");
        ok(HostTestSupport.action(TransferSP.class, event));
        assertEquals(Arrays.asList("EcDp_Outbound_Interface.TransferSPSales(DOC1)",
                "EcDp_Outbound_Interface.TransferSPPurchases(DOC2)"), calls("EcDp_Outbound"));
        assertEquals(Arrays.asList("Erp.execute({documentId=DOC1,DOC2})"), calls("Erp"));
        assertEquals("text of 11", text(sales));
        assertEquals("text of 12", text(purchases));
    }

    @Test
    public void transferInventoryFlagsAndBooksEachValuationThenTransfersItOfItsDayAndCallsTheErpInterface() throws Exception {
        keys("INV_VALUATION", "OBJECT_ID", "DAYTIME");
        // The ARGS pattern limits the Erp class name to the Attribute_Text lookup whose arguments
        // contain ERP_INTERFACE_CLASS.
        HostTestSupport.sql("INSERT INTO INV_VALUATION (OBJECT_ID, DAYTIME) VALUES ('INV1', DATE '2023-03-01'), "
                        + "('INV2', DATE '2023-04-01')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Ctrl_System_Attribute.Attribute_Text', "
                        + "'%ERP_INTERFACE_CLASS%', '" + Erp.class.getName() + "')");
        answer("EcDp_Outbound_Interface.TransferInventory", "21");
        File file = interfaceFile("21");
        String id = "INV1$2023-03-01T00:00:00";
        String id2 = "INV2$2023-04-01T00:00:00";
        // INV1 asks SET_TO_NEXT with a modified booking date, and INV2 asks SET_TO_PREV with an
        // unmodified one; both are at VALID1 and flagged to save and to transfer.
        ok(HostTestSupport.action(TransferInventory.class, HostTestSupport.event("<data><object status='modify'><id>" + id
                + "</id>" + p("DO_SAVE", "Y") + p("DO_TRANSFER", "Y") + p("SET_TO_NEXT", "Y") + p("DOCUMENT_LEVEL_CODE", "VALID1")
                + "<property name='BOOKING_DATE' datavalue='2023-03-05T00:00:00' status='modify'/></object>"
                + "<object status='modify'><id>" + id2 + "</id>" + p("DO_SAVE", "Y") + p("DO_TRANSFER", "Y") + p("SET_TO_PREV", "Y")
                + p("DOCUMENT_LEVEL_CODE", "VALID1") + p("BOOKING_DATE", "2023-03-05T00:00:00") + "</object></data>")));
        // Only INV1's booking date is written, since INV2's property carries no modify status;
        // both rows record tester as the updater.
        assertEquals(Arrays.asList("INV1, Y, null, 2023-03-05 00:00:00, tester", "INV2, null, Y, null, tester"),
                HostTestSupport.rows("SELECT OBJECT_ID, SET_TO_NEXT_IND, SET_TO_PREV_IND, BOOKING_DATE, LAST_UPDATED_BY"
                        + " FROM INV_VALUATION ORDER BY 1"));
        // Each transfer takes the object and the daytime from the row's id, and Erp runs once
        // after both transfers with the two ids joined.
        assertEquals(Arrays.asList("EcDp_Outbound_Interface.TransferInventory(INV1, 2023-03-01T00:00:00)",
                "EcDp_Outbound_Interface.TransferInventory(INV2, 2023-04-01T00:00:00)",
                "Erp.execute({inventoryId=" + id + "," + id2 + "})"), calls("EcDp_Outbound|Erp"));
        assertEquals("text of 21", text(file));
    }

    /**
     * Both rows ask to transfer, but the OPEN row is not transferred; only the VALID1 row reaches
     * TransferInventory.
     */
    @Test
    public void transferInventoryTransfersOnlyTheRowsWhoseOwnLevelAllowsIt() throws Exception {
        keys("INV_VALUATION", "OBJECT_ID", "DAYTIME");
        answer("EcDp_Outbound_Interface.TransferInventory", "21");
        interfaceFile("21");
        ok(HostTestSupport.action(TransferInventory.class, HostTestSupport.event("<data><object status='modify'>"
                + "<id>INV1$2023-03-01T00:00:00</id>" + p("DO_SAVE", "Y") + p("DO_TRANSFER", "Y") + p("SET_TO_NEXT", "Y")
                + p("DOCUMENT_LEVEL_CODE", "OPEN") + "</object><object status='modify'><id>INV2$2023-04-01T00:00:00</id>"
                + p("DO_SAVE", "Y") + p("DO_TRANSFER", "Y") + p("SET_TO_NEXT", "Y") + p("DOCUMENT_LEVEL_CODE", "VALID1")
                + "</object></data>")));
        assertEquals(Arrays.asList("EcDp_Outbound_Interface.TransferInventory(INV2, 2023-04-01T00:00:00)"),
                calls("EcDp_Outbound"));
    }

    /**
     * M1 is a master document: its detail D1 has a FIN_INTERFACE_FILE but D2 has none, so booking
     * M1 is refused and the message names D2.
     */
    @Test
    public void checkDocTransferedRefusesToBookAMasterWithAnUntransferredDetail() throws Exception {
        keys("CONT_DOCUMENT", "DOCUMENT_KEY");
        HostTestSupport.sql("INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, PARENT_DOCUMENT_KEY, DOCUMENT_LEVEL_CODE, "
                + "BOOK_DOCUMENT_IND, DOCUMENT_TYPE, FIN_INTERFACE_FILE) VALUES ('M1', NULL, 'TRANSFER', 'Y', 'MASTER_SALE', NULL), "
                + "('D1', 'M1', 'TRANSFER', 'Y', 'SALE', 'f1.txt'), ('D2', 'M1', 'TRANSFER', 'Y', 'SALE', NULL)");
        UserEventResponse response = HostTestSupport.action(CheckDocTransferedBusinessAction.class,
                HostTestSupport.event("<data>" + booking("M1") + "</data>"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Cannot book document M1. Detail document D2 has not yet been transferred.",
                response.getText());
    }

    /**
     * The id C1$T1$2 gives transaction T1 and reallocation 2. Its level is TRANSFER and DOC1 has a
     * booked row for reallocation 2, so booking is refused with the text compared exactly as
     * written.
     */
    @Test
    public void checkReallocTransferredRefusesToBookWhileABookedDocumentOfTheReallocationIsNotTransferred()
            throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_TRANSACTION (TRANSACTION_KEY, DOCUMENT_KEY) VALUES ('T1', 'DOC1')",
                "INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, DOCUMENT_TYPE, BOOK_DOCUMENT_IND) VALUES ('DOC1', 'SALE', 'Y')",
                "INSERT INTO CONT_LI_DIST_MTH_BOOKED (DOCUMENT_KEY, REALLOC_NO, BOOKING_VALUE) VALUES ('DOC1', 2, 100)");
        answer("Ec_Cont_Trans_Realloc.Realloc_Level_Code", "TRANSFER");
        answer("Ec_Cont_Transaction.Document_Key", "DOC1");
        UserEventResponse response = HostTestSupport.action(CheckReallocTransferredBusinessAction.class,
                HostTestSupport.event("<data>" + booking("C1$T1$2") + "</data>"));
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Cannot book DOC1-T1-relloacation 2. It has not yet been transferred.", response.getText());
        assertEquals("Ec_Cont_Trans_Realloc.Realloc_Level_Code(T1, 2)", HostTestSupport.calls().get(0));
    }

    /** The second object does not change SET_TO_NEXT_IND: it is not checked, though the first one set it to Y. */
    @Test
    public void checkReallocTransferredChecksOnlyTheObjectsWhoseIndicatorIsSet() throws Exception {
        // The ARGS pattern 'T0, %' answers BOOK for the first object's reallocation, while other
        // Realloc_Level_Code calls get TRANSFER.
        HostTestSupport.sql("INSERT INTO CONT_TRANSACTION (TRANSACTION_KEY, DOCUMENT_KEY) VALUES ('T1', 'DOC1')",
                "INSERT INTO CONT_DOCUMENT (DOCUMENT_KEY, DOCUMENT_TYPE, BOOK_DOCUMENT_IND) VALUES ('DOC1', 'SALE', 'Y')",
                "INSERT INTO CONT_LI_DIST_MTH_BOOKED (DOCUMENT_KEY, REALLOC_NO, BOOKING_VALUE) VALUES ('DOC1', 2, 100)",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Cont_Trans_Realloc.Realloc_Level_Code', "
                        + "'T0, %', 'BOOK')");
        answer("Ec_Cont_Trans_Realloc.Realloc_Level_Code", "TRANSFER");
        answer("Ec_Cont_Transaction.Document_Key", "DOC1");
        ok(HostTestSupport.action(CheckReallocTransferredBusinessAction.class, HostTestSupport.event("<data>"
                + booking("C1$T0$1") + "<object status='modify'><id>C1$T1$2</id></object></data>")));
    }

    /**
     * Pending report 5 is created as REPORT_NO 1 with its runable number and version, and the
     * schedule it names is set to run as tester. Exactly one BusinessControllerInvokerJob call is
     * recorded.
     */
    @Test
    public void genPendingReportCreatesTheReportAndRunsItsScheduleJobOnce() throws Exception {
        HostTestSupport.sql("INSERT INTO TV_DATASET_FLOW_REPORT (ID, REPORT_VERSION, REPORT_RUNABLE_NO, SCHEDULE, "
                + "FUNCTIONAL_AREA_ID) VALUES (5, 'V1', 9, 'REPORT_JOB', 'FA1')",
                "INSERT INTO SCHEDULE (NAME, SCHEDULE_GROUP, ENABLED_IND, PIN_TO, SCHEDULE_TYPE) VALUES "
                        + "('REPORT_JOB', 'FA1', 'Y', 'NODE1', 'REPORT')");
        ok(HostTestSupport.action(GenPendingReportBusinessAction.class, HostTestSupport.event("<data/>")));
        // Waits for the scheduled job to finish before its report row and call are checked.
        HostRunner.awaitJobs();
        assertEquals(Arrays.asList("1, 9, V1"),
                HostTestSupport.rows("SELECT REPORT_NO, REPORT_RUNABLE_NO, REPORT_VERSION FROM REPORT"));
        assertEquals(Arrays.asList("tester"), HostTestSupport.rows("SELECT RUN_AS_USER FROM SCHEDULE"));
        List<String> calls = HostTestSupport.calls();
        assertEquals(calls.toString(), 1, calls.size());
        // The schedule daytime differs from run to run, so it is matched by a pattern of digits,
        // dashes, T and colons.
        assertEquals(true, calls.get(0).matches("BusinessControllerInvokerJob\\(REPORT_NO=1, SCHEDULE_DAYTIME=[-0-9T:]+, "
                + "SCHEDULE_GROUP=FA1, SCHEDULE_NAME=REPORT_JOB, ds_report_id=5\\)"));
    }

    /**
     * The modified REVN_DATA_FILTER_ID DF1 replaces JM1's OLD parameter row with one row per DF1
     * parameter, P1 and P2; DF2's X is not used.
     */
    @Test
    public void generateClassMappingSetupReplacesTheMappingParametersWithTheNewFilters() throws Exception {
        HostTestSupport.sql("INSERT INTO DV_JOU_MAP_DATA_EXT_SETUP (OBJECT_ID, DAYTIME, PARAMETER_NAME) VALUES "
                + "('JM1', DATE '2020-01-01', 'OLD')", "INSERT INTO TV_REVN_DATA_FILTER_PARAM (OBJECT_ID, PARAM_NAME) VALUES "
                + "('DF1', 'P1'), ('DF1', 'P2'), ('DF2', 'X')");
        ok(HostTestSupport.action(GenerateClassMappingSetupBusinessAction.class, HostTestSupport.event(
                "<data><object><id>JM1</id><property name='REVN_DATA_FILTER_ID' datavalue='DF1' status='modify'/>"
                        + "</object></data>", "DAYTIME=" + DAY), "<args><arg name='OBJECT_ID' value='JM1' valuetype='constant'/>"
                        + "<arg name='DAYTIME' value='DAYTIME' valuetype='requestParam'/></args>"));
        assertEquals(Arrays.asList("JM1, 2020-01-01 00:00:00, P1", "JM1, 2020-01-01 00:00:00, P2"), HostTestSupport.rows(
                "SELECT OBJECT_ID, DAYTIME, PARAMETER_NAME FROM DV_JOU_MAP_DATA_EXT_SETUP ORDER BY PARAMETER_NAME"));
    }

    /**
     * USE_LIST_ADD_ALL inserts every value of object list OL1 for map MAP1 with type code STIM and
     * the journal entry keys. It then adds a COST_MAPPING_SRC_SETUP row with the list's code
     * LIST1, operator IN and group 1.
     */
    @Test
    public void sourceMappingFillsTheObjectListAndAddsItAsASource() throws Exception {
        answer("EcDp_Revn_Common.Code", "STIM");
        answer("EcDp_Objects.GetObjCode", "LIST1");
        UserEventResponse response = HostTestSupport.action(SourceMappingBusinessAction.class, HostTestSupport.event(
                "<data><object><id>JM1</id>" + p("SRC_DATA_TYPE", "Stream item") + p("SRC_OBJ_MAP", "MAP1") + p("STATUS", "NEW")
                        + p("ACTION", "USE_LIST_ADD_ALL") + p("SRC_OBJ_LIST", "OL1") + p("SRC_OBJ_LIST_POPUP", "List 1")
                        + p("OBJECT_ID", "JM1") + p("DAYTIME", DAY) + p("JOURNAL_ENTRY_KEYS", "1,2") + "</object></data>"));
        ok(response);
        // The expected text is compared exactly, double space included.
        assertEquals("OL1 is added  in Data mapping source set up and added all values", response.getText());
        assertEquals(Arrays.asList("EcDp_Revn_Common.Code(Stream item, COST_MAPPING_SRC_TYPE)",
                "EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpAll(OL1, 2020-01-01, MAP1, STIM, JM1, 1,2)",
                "EcDp_Objects.GetObjCode(OL1)"), HostTestSupport.calls());
        assertEquals(Arrays.asList("JM1, 2020-01-01 00:00:00, STIM, OBJECT_LIST, IN, LIST1, 1, tester"), HostTestSupport.rows(
                "SELECT OBJECT_ID, DAYTIME, SRC_TYPE, OBJECT_TYPE, OPERATOR, SRC_CODE, GROUP_NO, CREATED_BY FROM COST_MAPPING_SRC_SETUP"));
    }

    /**
     * newTransaction gets -1 and two nulls besides the parameter; the contract, area, unit and
     * user reach ReAnalyseNewCargoRecords in that order.
     */
    @Test
    public void reAnalyseIfacCargoDataTransactionReAnalysesTheNewCargoRecords() throws Exception {
        bean(ReAnalyseIfacCargoDataTransaction.JNDI_APP_NAME).newTransaction(
                new ReAnalyseIfacDataParameter("C1", "CA1", "BU1", "tester"), -1, null, null);
        assertEquals(Arrays.asList("EcDp_Inbound_Interface.ReAnalyseNewCargoRecords(C1, CA1, BU1, tester)"),
                HostTestSupport.calls());
    }

    /**
     * The null area and unit are passed through as null to the sales quantity reanalysis.
     */
    @Test
    public void reAnalyseIfacPeriodDataTransactionReAnalysesTheNewSalesQuantityRecords() throws Exception {
        bean(ReAnalyseIfacPeriodDataTransaction.JNDI_APP_NAME).newTransaction(
                new ReAnalyseIfacDataParameter("C1", null, null, "tester"), -1, null, null);
        assertEquals(Arrays.asList("EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords(C1, null, null, tester)"),
                HostTestSupport.calls());
    }

}
