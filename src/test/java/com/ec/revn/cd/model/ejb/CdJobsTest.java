/*
 * Runs the delete-company business action on the test host and checks the exact order of the
 * database calls it records. The test seeds lookup results and sends an event with three objects.
 * It then compares the call log from HostTestSupport.calls() in order, so the number, order and
 * arguments of the calls all count.
 */
package com.ec.revn.cd.model.ejb;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class CdJobsTest {
    @Before
    public void start() throws Exception {
        // HostTestSupport.start() runs before every test, ahead of any seeding, action or reading
        // of the call log.
        HostTestSupport.start();
    }

    @Test
    public void deleteCompanySuspendsTheThreeSequencesOfEachRemovedCompany() throws Exception {
        // Seeds one GetObjAttrText result per company. The expected calls show C100 yielding the
        // code NO10 and C200 yielding NO20, and these codes are then passed to SuspendSeq.
        HostTestSupport.sql(
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjAttrText', 'C100, %', 'NO10')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.GetObjAttrText', 'C200, %', 'NO20')");

        // Only the two objects with status 'remove' lead to calls; the 'modify' object C150
        // appears nowhere in the expected list. Each FROMDATE reaches the lookup as a plain date,
        // e.g. 2020-02-01T00:00:00 becomes 2020-02-01.
        UserEventResponse response = HostTestSupport.action(DeleteCompanyBusinessAction.class, HostTestSupport.event(
                "<data>"
                + "<object status='remove'><property name='OBJECT_ID' datavalue='C100'/>"
                + "<property name='FROMDATE' datavalue='2020-01-01T00:00:00'/></object>"
                + "<object status='modify'><property name='OBJECT_ID' datavalue='C150'/>"
                + "<property name='FROMDATE' datavalue='2020-01-01T00:00:00'/></object>"
                + "<object status='remove'><property name='OBJECT_ID' datavalue='C200'/>"
                + "<property name='FROMDATE' datavalue='2020-02-01T00:00:00'/></object>"
                + "</data>"));

        // A status code of 0 is the result this test expects from the action.
        assertEquals(0, response.getStatusCode());
        // For each removed company there is one FIN_COMPANY_CODE lookup, then SALES, FIGL and UOP
        // suspensions in that order, all under the user tester.
        assertEquals(Arrays.asList(
                "EcDp_Objects.GetObjAttrText(C100, 2020-01-01, FIN_COMPANY_CODE)",
                "EcDp_Seq.SuspendSeq(SALES, NO10, tester)",
                "EcDp_Seq.SuspendSeq(FIGL, NO10, tester)",
                "EcDp_Seq.SuspendSeq(UOP, NO10, tester)",
                "EcDp_Objects.GetObjAttrText(C200, 2020-02-01, FIN_COMPANY_CODE)",
                "EcDp_Seq.SuspendSeq(SALES, NO20, tester)",
                "EcDp_Seq.SuspendSeq(FIGL, NO20, tester)",
                "EcDp_Seq.SuspendSeq(UOP, NO20, tester)"), HostTestSupport.calls());
    }
}
