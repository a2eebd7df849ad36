package com.ec.revn;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.standin.HostRunner;
import com.ec.standin.Recorder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The tests' host: a fresh stand-in database per start(), SQL input, a business action, view or
 * function run through the runner's dispatch, the recorded PL/SQL calls and rows.
 */
public final class HostTestSupport {
    private static int databases;

    private HostTestSupport() {
    }

    /**
     * Drops the last test's database and points ConnectionFactory at a new one in memory, which
     * the stand-in scripts set up on its first connection.
     */
    public static void start() throws Exception {
        if (databases > 0) {
            sql("SHUTDOWN");
        }
        System.setProperty("ec.db.url", "jdbc:h2:mem:test" + ++databases + Recorder.H2_OPTIONS);
    }

    /** Runs the statements, e.g. rows and EC_CALL_RESULT answers. */
    public static void sql(String... statements) throws Exception {
        Connection conn = ConnectionFactory.getConnection();
        Statement stmt = conn.createStatement();
        try {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, null);
        }
    }

    /** The rows of the query, each as its columns' text joined by ", ". */
    public static List<String> rows(String query, Object... binds) throws Exception {
        List<String> rows = new ArrayList<String>();
        Connection conn = ConnectionFactory.getConnection();
        PreparedStatement ps = conn.prepareStatement(query);
        ResultSet rs = null;
        try {
            for (int i = 0; i < binds.length; i++) {
                ps.setObject(i + 1, binds[i]);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? ", " : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
        return rows;
    }

    /** The recorded calls in their order, e.g. "EcDp_Seq.SuspendSeq(SALES, NO10, tester)". */
    public static List<String> calls() throws Exception {
        return HostRunner.callLog();
    }

    /** An event of user "tester" with the document and the "name=value" parameters. */
    public static UserEvent event(String document, String... params) throws Exception {
        return HostRunner.event(DocumentHelper.parseText(document), map(params));
    }

    public static UserEventResponse action(Class<?> type, UserEvent event) throws Exception {
        return HostRunner.action(type.getName(), event, null);
    }

    /** With the action's screen arguments, e.g. "&lt;args&gt;&lt;arg name=.. value=.. valuetype=../&gt;&lt;/args&gt;". */
    public static UserEventResponse action(Class<?> type, UserEvent event, String screenArgs) throws Exception {
        return HostRunner.action(type.getName(), event, element(screenArgs));
    }

    /**
     * A transformer on the document with the "name=value" arguments, or a web model with the
     * configuration (null for none) and parameters.
     */
    public static Document view(Class<?> type, String document, String config, String... params) throws Exception {
        return HostRunner.view(type.getName(), DocumentHelper.parseText(document), map(params), element(config));
    }

    /** A function on one value, or on the set of the values. */
    public static CalculationValue function(Class<?> type, String... values) throws Exception {
        CalculationValue[] set = new CalculationValue[values.length];
        for (int i = 0; i < values.length; i++) {
            set[i] = new StringValue(values[i], null);
        }
        return HostRunner.function(type.getName(), set.length == 1 ? set[0] : new CalculationValue.SetValue(set));
    }

    private static Element element(String xml) throws Exception {
        return xml == null ? null : DocumentHelper.parseText(xml).getRootElement();
    }

    private static Map<String, String> map(String[] params) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String param : params) {
            map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        return map;
    }
}
