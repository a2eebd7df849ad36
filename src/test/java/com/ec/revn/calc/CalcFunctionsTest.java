/*
 * Runs each calculation function class through the runner's function dispatch and checks the value
 * it returns. HostTestSupport.function wraps one text argument as a string value, or several as a
 * set. Several functions take a single string whose parts are separated by "|" or "$", for example
 * an attribute code, a date and an end date. setUp gives each test a fresh database holding one
 * user and two dated versions of one system attribute; tests that need other rows add them.
 */
package com.ec.revn.calc;

import static com.ec.revn.HostTestSupport.function;
import static com.ec.revn.HostTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.revn.HostTestSupport;
import com.ec.revn.calc.extfn.FormatDate;
import com.ec.revn.calc.extfn.GetCalculationVersion;
import com.ec.revn.calc.extfn.GetCurrentDate;
import com.ec.revn.calc.extfn.GetCurrentUserId;
import com.ec.revn.calc.extfn.GetDim1;
import com.ec.revn.calc.extfn.GetDim2;
import com.ec.revn.calc.extfn.GetDimension;
import com.ec.revn.calc.extfn.GetDimensionDate;
import com.ec.revn.calc.extfn.GetSystemAttributeText;
import com.ec.revn.calc.extfn.GetSystemAttributeValue;
import com.ec.revn.calc.extfn.GetUserEmail;
import com.ec.revn.calc.extfn.GetUserName;
import com.ec.revn.calc.extfn.GetUserPhone;
import com.ec.revn.calc.extfn.GetUserTitle;
import com.ec.standin.HostRunner;

import org.junit.Before;
import org.junit.Test;

/**
 * The calculation functions through the runner's function dispatch, on the stand-in database.
 */
public class CalcFunctionsTest {

    @Before
    public void setUp() throws Exception {
        HostTestSupport.start();
        // The user has no middle name, and the VAT attribute has two versions, 0.2 and 0.25,
        // starting in different years.
        sql("INSERT INTO T_BASIS_USER VALUES ('jdoe', 'John', NULL, 'Doe', 'jdoe@example.com', '+47 123', 'Controller')",
                "INSERT INTO TV_SYSTEM_ATTRIBUTE VALUES ('VAT', DATE '2020-01-01', 'old', 0.2)",
                "INSERT INTO TV_SYSTEM_ATTRIBUTE VALUES ('VAT', DATE '2024-01-01', 'new', 0.25)");
    }

    /**
     * The cast assumes a string result; a function that returned another value type would fail the
     * test with a ClassCastException.
     */
    private static String text(CalculationValue value) {
        return ((StringValue) value).getUnderlyingValue();
    }

    @Test
    public void dim1() throws Exception {
        // For "A|B|C", GetDim1 and GetDimension below both return everything before the last bar.
        assertEquals("A|B", text(function(GetDim1.class, "A|B|C")));
    }

    @Test
    public void dim2() throws Exception {
        // GetDim2 returns only the part after the last bar.
        assertEquals("C", text(function(GetDim2.class, "A|B|C")));
    }

    @Test
    public void dimension() throws Exception {
        assertEquals("A|B", text(function(GetDimension.class, "A|B|C")));
    }

    @Test
    public void dimensionDate() throws Exception {
        // The date after the bar comes back unchanged, leap day included.
        assertEquals("2024-02-29T00:00:00", text(function(GetDimensionDate.class, "X|2024-02-29T00:00:00")));
    }

    @Test
    public void formatDate() throws Exception {
        // FormatDate takes a set of a date value and a Java date pattern. Worked example:
        // "dd.MM.yyyy" on 5 March gives "05.03.2024".
        CalculationValue args = new CalculationValue.SetValue(DateValue.create("2024-03-05T00:00:00", "DAY"),
                new StringValue("dd.MM.yyyy", null));
        assertEquals("05.03.2024", text(HostRunner.function(FormatDate.class.getName(), args)));
    }

    @Test
    public void formatDateRejectsANonIsoDate() throws Exception {
        CalculationValue args = new CalculationValue.SetValue(DateValue.create("05.03.2024", "DAY"),
                new StringValue("yyyy", null));
        try {
            // fail() is reached only if no DataAccessException is thrown for the non-ISO date.
            HostRunner.function(FormatDate.class.getName(), args);
            fail();
        } catch (DataAccessException e) {
            assertEquals("Could not parse input date - it must be an ISO date string", e.getMessage());
        }
    }

    @Test
    public void currentDateOfMonth() throws Exception {
        CalculationValue month = function(GetCurrentDate.class, "MTH");
        assertTrue(month instanceof DateValue);
        // "MTH" gives the first day of the current month as a date value.
        assertEquals(DateHelper.getFirstOfMonth(DateHelper.getToday()), ((DateValue) month).getUnderlyingValue());
    }

    @Test
    public void currentDateBelowADay() throws Exception {
        String now = ((DateValue) function(GetCurrentDate.class, "SUB_DAY")).getUnderlyingValue();
        // "SUB_DAY" gives the current time down to milliseconds. The value itself is passed as the
        // failure message.
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void userName() throws Exception {
        // First and last name are joined by one space; the null middle name adds nothing.
        assertEquals("John Doe", text(function(GetUserName.class, "jdoe")));
    }

    @Test
    public void userEmail() throws Exception {
        assertEquals("jdoe@example.com", text(function(GetUserEmail.class, "jdoe")));
    }

    @Test
    public void userPhone() throws Exception {
        assertEquals("+47 123", text(function(GetUserPhone.class, "jdoe")));
    }

    @Test
    public void userTitle() throws Exception {
        assertEquals("Controller", text(function(GetUserTitle.class, "jdoe")));
    }

    @Test
    public void systemAttributeTextAtADay() throws Exception {
        // At a day in mid-2024, the newer version's text "new" applies.
        assertEquals("new", text(function(GetSystemAttributeText.class, "VAT$2024-06-01T00:00:00")));
    }

    @Test
    public void systemAttributeTextWithoutFromDateComesFirst() throws Exception {
        // A version with no from-date is chosen ahead of the dated ones.
        sql("INSERT INTO TV_SYSTEM_ATTRIBUTE VALUES ('VAT', NULL, 'undated', 0.3)");
        assertEquals("undated", text(function(GetSystemAttributeText.class, "VAT$2024-06-01T00:00:00")));
    }

    @Test
    public void systemAttributeValueInAPeriod() throws Exception {
        // The period from mid-2019 to the start of 2021 covers only the older version, so its
        // value 0.2 is returned as text.
        assertEquals("0.2", text(function(GetSystemAttributeValue.class, "VAT$2019-06-01T00:00:00$2021-01-01T00:00:00")));
    }

    @Test
    public void reportUserOfTheContract() throws Exception {
        sql("INSERT INTO DV_CONTRACT_ATTRIBUTE VALUES ('C1', 'USER_INV', DATE '2024-01-01', 'mary')");
        // The "INV" part of the argument picks the contract attribute USER_INV, whose value is
        // returned.
        assertEquals("mary", text(function(GetCurrentUserId.class, "C1$INV$2024-06-01T00:00:00")));
    }

    @Test
    public void nextCalculationVersion() throws Exception {
        // The versions are stored as text "2" and "10". The result 11 shows they are compared as
        // numbers; text order would pick "2" and give 3.
        sql("INSERT INTO DV_REVN_RR_CALC_RPT_VERSION VALUES ('CALC1', 'C1', DATE '2024-03-01', '2')",
                "INSERT INTO DV_REVN_RR_CALC_RPT_VERSION VALUES ('CALC1', 'C1', DATE '2024-03-01', '10')");
        assertEquals("11", text(function(GetCalculationVersion.class, "C1$CALC1$2024-03-01T00:00:00")));
    }
}
