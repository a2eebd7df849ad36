// Stand-in for the host product's PL/SQL packages and the Oracle database: the recorder behind
// the one-line aliases of the stand-in scripts (standin/schema.sql says how to add them), the few
// Oracle functions that H2 lacks, and the stand-in's settings.
package com.ec.standin;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.util.JdbcUtils;
import org.h2.util.Utils;
import org.h2.value.Value;
import org.h2.value.ValueNull;

/**
 * Records calls of the host product's PL/SQL functions and procedures. A script line
 * {@code CREATE ALIAS EcDp_Seq.SuspendSeq FOR "recorder.EcDp_Seq.SuspendSeq.call"} makes H2 load,
 * for the class name "recorder.EcDp_Seq.SuspendSeq", a copy of {@link Fn} that carries the name;
 * its call writes the name and arguments to EC_CALL_LOG and returns the answer from
 * EC_CALL_RESULT. Loading a copy costs nothing, unlike an H2 source alias, which compiles.
 */
public final class Recorder {
    /** H2 settings that Oracle-style SQL needs; the in-memory URLs end with them. */
    public static final String H2_OPTIONS = ";MODE=Oracle;DB_CLOSE_DELAY=-1;BUILTIN_ALIAS_OVERRIDE=TRUE"
            + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY";
    private static final String PREFIX = "recorder.";
    private static final Pattern ANONYMOUS_CALL = Pattern
            .compile("(?is)\\s*begin\\s+([\\w$#.]+\\s*\\([^;]*\\))\\s*;\\s*end\\s*;?\\s*");
    private static final Map<String, Class<?>> FNS = new HashMap<String, Class<?>>();
    private static Properties settings;

    private Recorder() {
    }

    /**
     * The one recorded call: name and arguments into EC_CALL_LOG, then the VALUE of the first
     * EC_CALL_RESULT row for the name (any case) whose ARGS is null or a LIKE pattern that the
     * argument text matches, rows with ARGS first; null if none.
     */
    public static String call(Connection conn, String name, String... args) throws SQLException {
        String text = join(args);
        PreparedStatement ps = conn.prepareStatement("INSERT INTO EC_CALL_LOG (NAME, ARGS) VALUES (?, ?)");
        try {
            ps.setString(1, name);
            ps.setString(2, text);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        ps = conn.prepareStatement("SELECT VALUE FROM EC_CALL_RESULT WHERE UPPER(NAME) = UPPER(?)"
                + " AND (ARGS IS NULL OR ? LIKE ARGS) ORDER BY ARGS NULLS LAST");
        try {
            ps.setString(1, name);
            ps.setString(2, text);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ps.close();
        }
    }

    /** The arguments as the call log holds them: "a, b, null". */
    public static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        return sb.toString();
    }

    /** The class H2 loads once per recorded name; {@link #name} is set on each copy. */
    public static final class Fn {
        public static String name;

        public static String call(Connection conn, String... args) throws SQLException {
            return Recorder.call(conn, name, args);
        }
    }

    /** Lets H2 load the copies of Fn; called before the first connection. */
    public static synchronized void install() {
        if (settings != null) {
            return;
        }
        settings = new Properties();
        try (InputStream in = Recorder.class.getResourceAsStream("/standin.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        JdbcUtils.addClassFactory(new Utils.ClassFactory() {
            public boolean match(String name) {
                return name.startsWith(PREFIX);
            }

            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return fn(name.substring(PREFIX.length()));
            }
        });
    }

    private static synchronized Class<?> fn(String name) throws ClassNotFoundException {
        Class<?> c = FNS.get(name);
        if (c == null) {
            try (InputStream in = Fn.class.getResourceAsStream("Recorder$Fn.class")) {
                final byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
                c = new ClassLoader(Fn.class.getClassLoader()) {
                    protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                        if (!n.equals(Fn.class.getName())) {
                            return super.loadClass(n, resolve);
                        }
                        Class<?> own = findLoadedClass(n);
                        return own != null ? own : defineClass(n, bytes, 0, bytes.length);
                    }
                }.loadClass(Fn.class.getName());
                c.getField("name").set(null, name);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
            FNS.put(name, c);
        }
        return c;
    }

    /** Runs an SQL script (H2's RUNSCRIPT format) from a file or a "classpath:/..." resource. */
    public static void runScript(Connection conn, String file) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("RUNSCRIPT FROM '" + file.replace("'", "''") + "' CHARSET 'UTF-8'");
        } finally {
            stmt.close();
        }
    }

    /** A setting: the system property, else standin.properties on the classpath, else the default. */
    public static String setting(String name, String defaultValue) {
        install();
        return System.getProperty(name, settings.getProperty(name, defaultValue));
    }

    /**
     * The connection handed out by ConnectionFactory: an anonymous block that only calls one
     * procedure ("begin Pkg.Proc(?, ?); end;") is prepared as "{call Pkg.Proc(?, ?)}", so the
     * recorder takes it, and its OUT parameters are bound to null (reading them fails); all else
     * goes to H2 as it is.
     */
    public static Connection wrap(final Connection conn) {
        return (Connection) proxy(Connection.class, conn, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                Matcher block = m.getName().equals("prepareCall") ? ANONYMOUS_CALL.matcher((String) a[0]) : null;
                if (block == null || !block.matches()) {
                    return Recorder.invoke(conn, m, a);
                }
                a[0] = "{call " + block.group(1) + "}";
                final CallableStatement call = (CallableStatement) Recorder.invoke(conn, m, a);
                return proxy(CallableStatement.class, call, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("registerOutParameter")) {
                            call.setNull((Integer) a[0], Types.VARCHAR);
                            return null;
                        }
                        return Recorder.invoke(call, m, a);
                    }
                });
            }
        });
    }

    private static Object proxy(Class<?> type, Object target, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type }, handler);
    }

    private static Object invoke(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Oracle's TO_NUMBER(text), which H2 lacks. */
    public static BigDecimal toNumber(String text) {
        return text == null ? null : new BigDecimal(text.trim());
    }

    /** Oracle's TRUNC(date): H2's own TRUNC gives way to the two-argument one below. */
    public static Timestamp trunc(Value date) {
        return trunc(date, null);
    }

    /**
     * Oracle's TRUNC(date, format), which H2 lacks, with the formats Y.., Q, M.., IW, DD, HH..,
     * MI. Numbers are not served: TRUNC(number) fails here.
     */
    public static Timestamp trunc(Value date, Value format) {
        if (date == ValueNull.INSTANCE) {
            return null;
        }
        LocalDateTime t = LocalDateTime.parse(date.convertTo(Value.TIMESTAMP).getString().replace(' ', 'T'));
        String f = format == null ? "DD" : format.getString().toUpperCase();
        if (f.startsWith("HH")) {
            t = t.truncatedTo(ChronoUnit.HOURS);
        } else if (f.equals("MI")) {
            t = t.truncatedTo(ChronoUnit.MINUTES);
        } else {
            t = t.truncatedTo(ChronoUnit.DAYS);
            if (f.startsWith("Y") || f.startsWith("SY")) {
                t = t.withDayOfYear(1);
            } else if (f.equals("Q")) {
                t = t.withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1);
            } else if (f.startsWith("M") || f.equals("RM")) {
                t = t.withDayOfMonth(1);
            } else if (f.equals("IW")) {
                t = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            }
        }
        return Timestamp.valueOf(t);
    }
}
