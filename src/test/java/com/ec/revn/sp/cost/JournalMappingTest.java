/*
 * Checks the journal mapping on the host that HostTestSupport starts, with data from the
 * journal-mapping setup script. Each test first changes the setup with SQL where it needs to. It
 * then runs JournalMappingBean or one of the business actions with the same user event. Finally it
 * compares the rows in CONT_JOURNAL_ENTRY and the recorded procedure calls. Rows of
 * EC_CALL_RESULT, keyed by procedure name, set what a recorded call returns or make it fail.
 */
package com.ec.revn.sp.cost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.HostTestSupport;
import com.ec.revn.sp.cost.journalMapping.sourceMapping.SourceMappingKey;
import com.ec.revn.sp.cost.journalMapping.sourceMapping.SourceMappingRepository;
import com.ec.revn.sp.model.ejb.CostMappingBusinessAction;
import com.ec.revn.sp.model.ejb.JournalMappingTestBusinessAction;
import com.ec.revn.sp.model.ejb.bean.JournalMappingBean;
import com.ec.standin.HostRunner;

import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Before;
import org.junit.Test;

/**
 * The journal mapping of interfaced journal entries (JournalMappingBean and the actions that run it)
 * on the stand-in host, with the input of sp/process/journal-mapping.sql.
 */
public class JournalMappingTest {
    /**
     * Reads every column the mapping writes for an entry, returned by rows() as one comma-joined
     * string per row; comparing it with an empty list proves no entry was kept.
     */
    private static final String MAPPED = "SELECT DOCUMENT_KEY, DATASET, FIN_ACCOUNT_CODE, AMOUNT, QTY_1, PERIOD, "
            + "COST_MAPPING_ID, REF_JOURNAL_ENTRY_NO, REF_JOURNAL_ENTRY_SRC, CREATED_BY FROM CONT_JOURNAL_ENTRY";

    /**
     * Runs before each test, so every test begins from the started host and the rows of the setup
     * script.
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
        HostRunner.runSql("classpath:/sp/process/journal-mapping.sql");
    }

    private static UserEvent event() throws Exception {
        // Selects dataset DS1 and contract C1 with a mid-month daytime; the calls in the first
        // test receive 2020-01-01, so the run works on the month's first day.
        return HostTestSupport.event("<data/>", "DATASET=DS1", "DAYTIME=2020-01-15T00:00:00", "CONTRACT_ID=C1");
    }

    /** The recorded calls but the revenue log's. */
    private static List<String> calls() throws Exception {
        // Drops the revenue log calls so the ordered comparison in the first test covers only the
        // mapping procedures.
        List<String> calls = new ArrayList<String>();
        for (String call : HostTestSupport.calls()) {
            if (!call.startsWith("EcDp_Revn_Log.")) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void journalMappingBeanMapsTheInterfacedEntriesOfTheSetupIntoANewDocument() throws Exception {
        ((JournalMappingBean) new InitialContext().lookup(JournalMappingBean.JNDI_GLOBAL_NAME)).run(event());
        // The setup's entry 101 from source IFAC becomes one entry of document JM_DOC1, carrying
        // DS2, ACC2, amount 200, mapping CM1 and user tester.
        assertEquals(Arrays.asList("JM_DOC1, DS2, ACC2, 200, 4, 2020-01-01 00:00:00, CM1, 101, IFAC, tester"),
                HostTestSupport.rows(MAPPED));
        String query = "EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj(null, DS1, 2020-01-01, null, null, null, C1)";
        // The cost mapping query is expected twice: once before the document is created and once
        // after its earlier entries are reversed.
        assertEquals(Arrays.asList(query, "EcDp_RR_Revn_Mapping.CreateDocument(DS1, null, C1, 2020-01-01, null, tester)",
                "EcDp_RR_Revn_Mapping.ReverseJournalEntries(JM_DOC1, DS1, tester)", query,
                "EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src(null, CM1, 2020-01-01)",
                "EcDp_Dataset_Flow.InsJMDataToDS(JM_DOC1)"), calls());
        // Log calls are excluded from calls(), so the success update of log 7 is checked here by
        // membership alone.
        assertTrue(HostTestSupport.calls().contains("EcDp_Revn_Log.UpdateLog(7, SUCCESS, null, null, null, null, null, "
                + "null, null, null, null)"));
    }

    /** The second group's two account sources are joined with OR, so the entries of both accounts are mapped. */
    @Test
    public void journalMappingBeanJoinsTheSameColumnSourcesOfALaterGroupWithOr() throws Exception {
        // Adds two group-2 sources on FIN_ACCOUNT_CODE, for ACC8 and ACC9, and appends an ORDER BY
        // to the source query so the sources arrive by group, then by code.
        HostTestSupport.sql("INSERT INTO DV_COST_MAPPING_SRC_SETUP (OBJECT_ID, DAYTIME, SRC_TYPE, ALT_CODE, OBJECT_TYPE, "
                + "OPERATOR_CODE, SRC_CODE, GROUP_NO) VALUES ('CM1', DATE '2020-01-01', 'ACCOUNT', "
                + "'OBJECT:ACCOUNT;FIN_ACCOUNT_CODE', 'OBJECT', 'EQUALS', 'ACC8', 2), ('CM1', DATE '2020-01-01', 'ACCOUNT', "
                + "'OBJECT:ACCOUNT;FIN_ACCOUNT_CODE', 'OBJECT', 'EQUALS', 'ACC9', 2)",
                "UPDATE EC_CALL_RESULT SET VALUE = VALUE || ' ORDER BY GROUP_NO, SRC_CODE' "
                        + "WHERE NAME = 'EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src'");
        ((JournalMappingBean) new InitialContext().lookup(JournalMappingBean.JNDI_GLOBAL_NAME)).run(event());
        // Entry 101 is still mapped and entry 102 with amount 50 is added by the later group.
        assertEquals(Arrays.asList("101, 200", "102, 50"), HostTestSupport.rows(
                "SELECT REF_JOURNAL_ENTRY_NO, AMOUNT FROM CONT_JOURNAL_ENTRY ORDER BY REF_JOURNAL_ENTRY_NO"));
    }

    @Test
    public void sourceMappingsOfOneRowReadTwiceHaveEqualKeys() throws Exception {
        // Reads the first source mapping of CM1 twice, with a separate query each time.
        SourceMappingRepository repository = new SourceMappingRepository(ConnectionFactory.getConnection());
        SourceMappingKey first = repository.getByMappingSetup("CM1", Date.valueOf("2020-01-01")).get(0).getKey();
        SourceMappingKey again = repository.getByMappingSetup("CM1", Date.valueOf("2020-01-01")).get(0).getKey();
        // Keys from separate reads must be equal and hash alike to serve as lookup keys across
        // reads.
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
    }

    /** The dataset flow procedure fails: the mapping is rolled back, not committed without it. */
    @Test
    public void journalMappingBeanRollsBackTheMappingWhenTheDatasetFlowFails() throws Exception {
        // The recorded flow call now fails with this message, after the mapping has written its
        // entry.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcDp_Dataset_Flow.InsJMDataToDS', "
                + "'ORA-20001: no dataset flow')");
        try {
            ((JournalMappingBean) new InitialContext().lookup(JournalMappingBean.JNDI_GLOBAL_NAME)).run(event());
            // Reached only if run returns normally.
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ORA-20001: no dataset flow"));
        }
        // The entry written before the failing call is gone, so the whole run was undone.
        assertEquals(Collections.emptyList(), HostTestSupport.rows(MAPPED));
    }

    @Test
    public void journalMappingTestBusinessActionSimulatesTheMappingAndRollsItBack() throws Exception {
        UserEventResponse response = HostTestSupport.action(JournalMappingTestBusinessAction.class, event());
        // Status 0 means success; the response text serves as the failure message.
        assertEquals(response.getText(), 0, response.getStatusCode());
        assertEquals(Collections.emptyList(), HostTestSupport.rows(MAPPED));
        // Even the call record is empty, so the simulation leaves neither rows nor calls behind.
        assertEquals(Collections.emptyList(), HostTestSupport.calls());
    }

    @Test
    public void costMappingBusinessActionRunsUpToTheClassDataFilterOnTheOracleConnection() throws Exception {
        // Adds mapping CM2, whose entries come from the CLASS source through data filter DF1,
        // which extracts NET_VALUE as the amount.
        HostTestSupport.sql("INSERT INTO OV_COST_MAPPING (OBJECT_ID, OBJECT_CODE, DAYTIME, NAME, TRG_FIN_ACCOUNT_CODE, "
                + "JOURNAL_ENTRY_SOURCE) VALUES ('CM2', 'MAP2', DATE '2020-01-01', 'Map 2', 'ACC3', 'CLASS')",
                "INSERT INTO JOURNAL_MAPPING_DATA_EXT (OBJECT_ID, DAYTIME, REVN_DATA_FILTER_ID, EXTRACT_VALUE_TYPE, "
                        + "EXTRACT_ATTRIBUTE) VALUES ('CM2', DATE '2020-01-01', 'DF1', 'AMOUNT', 'NET_VALUE')");
        UserEventResponse response = HostTestSupport.action(CostMappingBusinessAction.class, event());
        // ConnectionHelper.getOracleConnection casts the connection to the Oracle driver's class.
        assertEquals(2, response.getStatusCode());
        assertTrue(response.getText(), response.getText().startsWith("Data mapping process failed. ")
                && response.getText().contains("oracle.jdbc.OracleConnection"));
        // Nothing written before the failure is kept.
        assertEquals(Collections.emptyList(), HostTestSupport.rows(MAPPED));
    }

    @Test
    public void costMappingBusinessActionAnswersASourceOfAnUnsupportedValueCategory() throws Exception {
        // Gives every source of the setup the EC_CODE category, so whichever source is read first
        // triggers the message below.
        HostTestSupport.sql("UPDATE DV_COST_MAPPING_SRC_SETUP SET OBJECT_TYPE = 'EC_CODE'");
        UserEventResponse response = HostTestSupport.action(CostMappingBusinessAction.class, event());
        assertEquals(2, response.getStatusCode());
        assertTrue(response.getText(), response.getText().startsWith(
                "Data mapping process failed. The value category \"EC_CODE\" is not supported."));
    }
}
