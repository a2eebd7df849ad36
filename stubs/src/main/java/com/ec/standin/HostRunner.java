// Stand-in for the host framework's part in running the project's code: it creates a business
// action, view transformer, web model or calculation function by name and calls it as the host
// does, on the stand-in database, then prints the result and the recorded PL/SQL calls.
package com.ec.standin;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.controller.model.Action;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <pre>
 * java com.ec.standin.HostRunner action &lt;BusinessActionClass&gt; &lt;event.xml&gt; [name=value ...]
 * java com.ec.standin.HostRunner view &lt;TransformerOrModelClass&gt; &lt;document.xml&gt; [name=value ...]
 * java com.ec.standin.HostRunner function &lt;ExternalFunctionClass&gt; &lt;value&gt; ...
 * </pre>
 * A function's value that is an ISO date (2020-01-31T00:00:00) is a date value, any other a string.
 * Settings (-Dname=value or standin.properties): ec.db.url (database), ec.input (SQL file run
 * first), ec.user (user, default "tester"), ec.screenargs (XML file: an action's screen arguments),
 * ec.config (XML file: a web model's configuration), ec.viewid (view id), ec.stateid (the
 * screen's state id, default empty). The name=value pairs
 * are the event's, or the view's, parameters (and a transformer's arguments).
 */
public final class HostRunner {
    private static Scheduler scheduler;

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: HostRunner action|view|function <class> <event.xml|document.xml|value> ...");
            System.exit(1);
        }
        String input = Recorder.setting("ec.input", null);
        if (input != null) {
            runSql(new File(input).getAbsolutePath());
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 3; i < args.length && args[i].contains("="); i++) {
            params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        if (args[0].equals("action")) {
            UserEvent event = event(read(new File(args[2])), params);
            UserEventResponse response = action(args[1], event, root(Recorder.setting("ec.screenargs", null)));
            System.out.println("status: " + response.getStatusCode());
            System.out.println("text: " + response.getText());
            System.out.println("attributes: " + response.getAttributes());
            System.out.println("document:\n" + XMLFormatHelper.toXml(event.getDocument()));
            Object trigger = event.getParmeters().get("TRIGGER_ACTION_OBJECT");
            if (trigger instanceof Document) {
                System.out.println("TRIGGER_ACTION_OBJECT:\n" + XMLFormatHelper.toXml((Document) trigger));
            }
        } else if (args[0].equals("view")) {
            Document result = view(args[1], read(new File(args[2])), params, root(Recorder.setting("ec.config", null)));
            System.out.println(result == null ? "null" : XMLFormatHelper.toXml(result));
        } else {
            List<CalculationValue> values = new ArrayList<CalculationValue>();
            for (int i = 2; i < args.length; i++) {
                values.add(DateHelper.validateIso(args[i]) ? DateValue.create(args[i], "DAY")
                        : new StringValue(args[i], null));
            }
            System.out.println(function(args[1], values.size() == 1 ? values.get(0)
                    : new CalculationValue.SetValue(values.toArray(new CalculationValue[values.size()]))));
        }
        awaitJobs();
        System.out.println("calls:");
        for (String call : callLog()) {
            System.out.println("  " + call);
        }
    }

    /** An event with the document, the parameters and the user of the setting ec.user, who becomes the current user. */
    public static UserEvent event(Document document, Map<String, String> params) {
        Principal principal = user();
        UserEvent event = new UserEvent();
        event.setDocument(document);
        event.setUserPrincipal(principal);
        event.setStateID(Recorder.setting("ec.stateid", ""));
        for (Map.Entry<String, String> param : params.entrySet()) {
            event.setParameter(param.getKey(), param.getValue());
        }
        return event;
    }

    /**
     * Creates the business action, init(event), execute on a new connection, commit (rollback if
     * execute throws).
     */
    public static UserEventResponse action(String className, UserEvent event, Element screenArgs) throws Exception {
        Class<?> type = Class.forName(className);
        if (mentions(type, "org/quartz/")) {
            scheduler();
        }
        BusinessAction action = (BusinessAction) type.newInstance();
        if (action instanceof AbstractBusinessAction) {
            ((AbstractBusinessAction) action).setScreenArgXML(screenArgs);
        }
        if (screenArgs != null && event.getAction() == null) {
            event.setAction(new Action());
            event.getAction().getBusinessActionClassConfigs().add(new BusinessActionConfig(className, screenArgs));
        }
        if (event.getUserPrincipal() != null) {
            ECSessionContext.setCurrentPrincipal(event.getUserPrincipal());
        }
        action.init(event);
        Connection conn = ConnectionFactory.getConnection();
        try {
            conn.setAutoCommit(false);
            Object response = action.execute(conn);
            conn.commit();
            return (UserEventResponse) response;
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn);
        }
    }

    /**
     * A transformer: transform(document, params, view event). A web model: setConfiguration,
     * init(view event), then toXml() read back as a document (null stays null).
     */
    public static Document view(String className, Document document, Map<String, String> params, Element config)
            throws Exception {
        Object view = Class.forName(className).newInstance();
        ViewEvent event = new ViewEvent(Recorder.setting("ec.viewid", className), document);
        for (Map.Entry<String, String> param : params.entrySet()) {
            event.setParameter(param.getKey(), param.getValue());
        }
        if (view instanceof IDocumentTransformer) {
            return ((IDocumentTransformer) view).transform(document, new LinkedHashMap<String, String>(params), event);
        }
        ((AbstractWebModel) view).setConfiguration(config);
        ((DocumentModel) view).init(event);
        String xml = ((DocumentModel) view).toXml();
        return xml == null || !xml.contains("<") || xml.trim().endsWith("?>") ? null : DocumentHelper.parseText(xml);
    }

    /** The user of the setting ec.user, who becomes the current user. */
    private static Principal user() {
        final String user = Recorder.setting("ec.user", "tester");
        Principal principal = new Principal() {
            public String getName() {
                return user;
            }
        };
        ECSessionContext.setCurrentPrincipal(principal);
        return principal;
    }

    /** Creates the function, init, execute(value), for the user of the setting ec.user. */
    public static CalculationValue function(String className, CalculationValue value) throws Exception {
        user();
        ExternalFunction function = (ExternalFunction) Class.forName(className).newInstance();
        function.init(new ExternalFunctionContext());
        return function.execute(value);
    }

    /** Runs an SQL file (statements ending with ";") on the stand-in database. */
    public static void runSql(String file) throws Exception {
        Connection conn = ConnectionFactory.getConnection();
        try {
            Recorder.runScript(conn, file);
        } finally {
            ConnectionFactory.cleanUp(conn);
        }
    }

    /** The recorded calls in their order: "Pkg.Name(arg, arg)" (Oracle mode stores no arguments as null). */
    public static List<String> callLog() throws Exception {
        List<String> calls = new ArrayList<String>();
        Connection conn = ConnectionFactory.getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT NAME, ARGS FROM EC_CALL_LOG ORDER BY SEQ");
        try {
            while (rs.next()) {
                calls.add(rs.getString(1) + "(" + (rs.getString(2) == null ? "" : rs.getString(2)) + ")");
            }
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        return calls;
    }

    /**
     * The in-memory quartz scheduler, started on first use under the system name, where
     * SchedulerRepository finds it.
     */
    public static synchronized Scheduler scheduler() throws Exception {
        if (scheduler == null) {
            Properties props = new Properties();
            props.setProperty("org.quartz.scheduler.instanceName", ECSessionContext.getSystemName());
            props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            props.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
            props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
            props.setProperty("org.quartz.threadPool.threadCount", "1");
            props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            scheduler.start();
        }
        return scheduler;
    }

    /** Waits (up to a minute) until the started scheduler has fired all its triggers. */
    public static synchronized void awaitJobs() throws Exception {
        for (int i = 0; scheduler != null && i < 600; i++) {
            int triggers = 0;
            for (String group : scheduler.getTriggerGroupNames()) {
                triggers += scheduler.getTriggerNames(group).length;
            }
            if (triggers == 0 && scheduler.getCurrentlyExecutingJobs().isEmpty()) {
                return;
            }
            Thread.sleep(100);
        }
    }

    public static Document read(File file) throws Exception {
        return new SAXReader().read(file);
    }

    private static Element root(String file) throws Exception {
        return file == null ? null : read(new File(file)).getRootElement();
    }

    /** Whether the class file names the text, e.g. a package it uses. */
    private static boolean mentions(Class<?> type, String text) throws Exception {
        InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class");
        try {
            return new String(IOUtils.toByteArray(in), StandardCharsets.ISO_8859_1).contains(text);
        } finally {
            in.close();
        }
    }
}
