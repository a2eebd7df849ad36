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
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleTypes;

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
    public static final String H2_OPTIONS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;BUILTIN_ALIAS_OVERRIDE=TRUE"
            + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY";
    private static final String PREFIX = "recorder.";
    private static final Pattern ANONYMOUS_CALL = Pattern
            .compile("(?is)\\s*begin\\s+([\\w$#.]+\\s*\\([^;]*\\))\\s*;\\s*end\\s*;?\\s*");
    /** Oracle's arithmetic in XQuery, as the code asks for it, which H2 lacks: served by {@link #arithmetic}. */
    private static final Pattern XMLQUERY_NUMBER = Pattern.compile("(?i)xmlquery\\s*\\(\\s*replace\\s*\\(\\s*\\?\\s*,"
            + "\\s*'/'\\s*,\\s*' div '\\s*\\)\\s*returning\\s+content\\s*\\)\\s*\\.\\s*getNumberVal\\s*\\(\\s*\\)");
    /**
     * A parameter that Oracle types by its value and H2 by the number beside it: a date in
     * "nvl(end_date, ? + 1)", a share in "? / 100".
     */
    private static final Pattern DAY_AFTER = Pattern.compile("(?i)(nvl\\s*\\(\\s*[\\w.]+\\s*,\\s*)\\?(\\s*\\+\\s*\\d)");
    private static final Pattern SHARE = Pattern.compile("\\?(\\s*/\\s*\\d)");
    /** The answer of the thread's last recorded call: a ref cursor's query. */
    private static final ThreadLocal<String> LAST_ANSWER = new ThreadLocal<String>();
    private static final Map<String, Class<?>> FNS = new HashMap<String, Class<?>>();
    private static Properties settings;

    private Recorder() {
    }

    /**
     * The one recorded call: name and arguments into EC_CALL_LOG, then the VALUE of the first
     * EC_CALL_RESULT row for the name (any case) whose ARGS is null or a LIKE pattern that the
     * argument text matches, rows with ARGS first; null if none. An answer "ORA-nnnnn: text" is
     * raised instead, as Oracle raises an application error: an SQLException with that text and
     * error code nnnnn.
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
            LAST_ANSWER.set(rs.next() ? rs.getString(1) : null);
            if (LAST_ANSWER.get() != null && LAST_ANSWER.get().matches("(?s)ORA-\\d{5}.*")) {
                throw new SQLException(LAST_ANSWER.get(), "72000", Integer.parseInt(LAST_ANSWER.get().substring(4, 9)));
            }
            return LAST_ANSWER.get();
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

        /** The same for a function that answers a number ("recorder.Pkg.Name.number"). */
        public static BigDecimal number(Connection conn, String... args) throws SQLException {
            String answer = Recorder.call(conn, name, args);
            return answer == null ? null : new BigDecimal(answer.trim());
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
     * recorder takes it. OUT parameters other than the result of "{? = call ..}", which H2 does not
     * have, are bound to null and read as null (0 for a number): a ref cursor (OracleTypes.CURSOR)
     * reads as the result of the query that the call's answer holds. Numbers come back as Oracle gives them
     * (10, not H2's 1E+1 for a NUMBER column). The cascade's XQuery arithmetic and the parameters
     * of DAY_AFTER and SHARE are put in H2's terms; all else goes to H2 as it is.
     */
    public static Connection wrap(final Connection conn) {
        return (Connection) proxy(Connection.class, conn, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                Matcher block = m.getName().equals("prepareCall") ? ANONYMOUS_CALL.matcher((String) args[0]) : null;
                if (block != null && block.matches()) {
                    args[0] = "{call " + block.group(1) + "}";
                }
                if (m.getName().startsWith("prepare")) {
                    args[0] = XMLQUERY_NUMBER.matcher((String) args[0]).replaceAll("EC_ARITHMETIC(?)");
                    args[0] = DAY_AFTER.matcher((String) args[0]).replaceAll("$1CAST(? AS TIMESTAMP)$2");
                    args[0] = SHARE.matcher((String) args[0]).replaceAll("CAST(? AS DECFLOAT)$1");
                }
                Object result = Recorder.invoke(conn, m, args);
                return result instanceof Statement ? statement(conn, (Statement) result,
                        m.getName().equals("prepareCall") && ((String) args[0]).replaceAll("\\s", "").startsWith("{?=")) : result;
            }
        });
    }

    private static Object statement(final Connection conn, final Statement stmt, final boolean resultMarker) {
        final Set<Object> outs = new HashSet<Object>();
        final Set<Object> cursors = new HashSet<Object>();
        Class<?> type = stmt instanceof CallableStatement ? CallableStatement.class
                : stmt instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return proxy(type, stmt, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("registerOutParameter") && !(resultMarker && args[0].equals(1))) {
                    ((CallableStatement) stmt).setNull((Integer) args[0], Types.VARCHAR);
                    (((Integer) args[1]).intValue() == OracleTypes.CURSOR ? cursors : outs).add(args[0]);
                    return null;
                }
                if (m.getName().equals("getObject") && args.length == 1 && cursors.contains(args[0])) {
                    String query = LAST_ANSWER.get();
                    return query == null ? null : plain(conn.createStatement().executeQuery(query));
                }
                if (m.getName().startsWith("get") && args != null && args.length == 1 && (outs.contains(args[0])
                        || cursors.contains(args[0]))) {
                    Class<?> returnType = m.getReturnType();
                    return returnType.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returnType, 1), 0)
                            : null;
                }
                return plain(Recorder.invoke(stmt, m, args));
            }
        });
    }

    private static Object plain(Object result) {
        if (result instanceof ResultSet) {
            final ResultSet rs = (ResultSet) result;
            return proxy(ResultSet.class, rs, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("getString")) {
                        Object value = Recorder.invoke(rs, ResultSet.class.getMethod("getObject", m.getParameterTypes()), args);
                        if (value instanceof BigDecimal) {
                            return ((BigDecimal) plain(value)).toPlainString();
                        }
                    }
                    return plain(Recorder.invoke(rs, m, args));
                }
            });
        }
        if (result instanceof BigDecimal && ((BigDecimal) result).scale() < 0) {
            return ((BigDecimal) result).setScale(0);
        }
        return result;
    }

    private static Object proxy(Class<?> type, Object target, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type }, handler);
    }

    private static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An error that an answer raises (see call) reaches the caller as Oracle gives it, not wrapped by H2.
            throw cause.getCause() instanceof SQLException && cause.getCause().getMessage().startsWith("ORA-")
                    ? cause.getCause() : cause;
        }
    }

    /** Oracle's TO_NUMBER(text), which H2 lacks. */
    public static BigDecimal toNumber(String text) {
        return text == null ? null : new BigDecimal(text.trim());
    }

    /** Oracle's SYS_GUID() as the code reads it, 32 hex digits (H2's own gives bytes). */
    public static String sysGuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The number of an arithmetic text of numbers, + - * / and parentheses, as
     * xmlquery(replace(text, '/', ' div ') returning content).getNumberVal() gives it.
     */
    public static BigDecimal arithmetic(String text) {
        if (text == null) {
            return null;
        }
        int[] at = {0 };
        BigDecimal value = sum(text.replace(" ", ""), at);
        if (at[0] != text.replace(" ", "").length()) {
            throw new IllegalArgumentException("Not an arithmetic expression: " + text);
        }
        return value;
    }

    private static BigDecimal sum(String text, int[] at) {
        BigDecimal value = product(text, at);
        while (at[0] < text.length() && (text.charAt(at[0]) == '+' || text.charAt(at[0]) == '-')) {
            value = text.charAt(at[0]++) == '+' ? value.add(product(text, at)) : value.subtract(product(text, at));
        }
        return value;
    }

    private static BigDecimal product(String text, int[] at) {
        BigDecimal value = factor(text, at);
        while (at[0] < text.length() && (text.charAt(at[0]) == '*' || text.charAt(at[0]) == '/')) {
            value = text.charAt(at[0]++) == '*' ? value.multiply(factor(text, at))
                    : value.divide(factor(text, at), java.math.MathContext.DECIMAL128);
        }
        return value;
    }

    private static BigDecimal factor(String text, int[] at) {
        if (at[0] < text.length() && text.charAt(at[0]) == '-') {
            at[0]++;
            return factor(text, at).negate();
        }
        if (at[0] < text.length() && text.charAt(at[0]) == '(') {
            at[0]++;
            BigDecimal value = sum(text, at);
            if (at[0] >= text.length() || text.charAt(at[0]++) != ')') {
                throw new IllegalArgumentException("Missing ) in " + text);
            }
            return value;
        }
        Matcher number = Pattern.compile("\\d*\\.?\\d+(E[-+]?\\d+)?").matcher(text).region(at[0], text.length());
        if (!number.lookingAt()) {
            throw new IllegalArgumentException("Not a number at " + at[0] + " in " + text);
        }
        at[0] = number.end();
        return new BigDecimal(number.group());
    }

    /**
     * Oracle's TO_DATE(text, format) for the formats that the code names (YYYY MM DD HH24 MI SS
     * "literal"), which, unlike H2's, takes a text that ends early: 2020-03-01 for
     * YYYY-MM-DD"T"HH24:MI:SS is midnight of that day.
     */
    public static Timestamp toDate(String text, String format) throws java.text.ParseException {
        if (text == null) {
            return null;
        }
        Matcher token = Pattern.compile("(?i)\"[^\"]*\"|YYYY|HH24|MM|DD|MI|SS").matcher(format);
        StringBuffer pattern = new StringBuffer();
        while (token.find()) {
            String t = token.group().toUpperCase();
            token.appendReplacement(pattern, Matcher.quoteReplacement(t.startsWith("\"")
                    ? "'" + token.group().substring(1, t.length() - 1) + "'" : t.equals("YYYY") ? "yyyy"
                    : t.equals("HH24") ? "HH" : t.equals("DD") ? "dd"
                    : t.equals("MI") ? "mm" : t.equals("SS") ? "ss" : t));
        }
        token.appendTail(pattern);
        java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(pattern.toString(), java.util.Locale.ENGLISH);
        parser.setLenient(false);
        String midnight = parser.format(Timestamp.valueOf("2000-01-01 00:00:00"));
        String full = text.trim().length() < midnight.length() ? text.trim() + midnight.substring(text.trim().length())
                : text.trim();
        return new Timestamp(parser.parse(full).getTime());
    }

    /** Oracle's TRUNC(date): H2's own TRUNC gives way to the two-argument one below. */
    public static Timestamp trunc(Value date) {
        return trunc(date, null);
    }

    /**
     * Oracle's TRUNC(date, format), which H2 lacks, with the formats that the code names: YYYY, MM
     * (none: the day). Numbers are not served: TRUNC(number) fails here.
     */
    public static Timestamp trunc(Value date, Value format) {
        if (date == ValueNull.INSTANCE) {
            return null;
        }
        LocalDateTime t = LocalDateTime.parse(date.convertTo(Value.TIMESTAMP).getString().replace(' ', 'T'))
                .truncatedTo(ChronoUnit.DAYS);
        String f = format == null ? "DD" : format.getString().toUpperCase();
        if (f.equals("YYYY")) {
            t = t.withDayOfYear(1);
        } else if (f.equals("MM")) {
            t = t.withDayOfMonth(1);
        }
        return Timestamp.valueOf(t);
    }
}
