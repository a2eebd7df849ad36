// Stand-in for the host framework's ConnectionFactory, written from the project's callers: it
// opens the H2 database that stands in for the Oracle one and runs the stand-in scripts on it.
package com.ec.eccore.util.sql;

import com.ec.standin.Recorder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Connections to the database named by the setting ec.db.url (default an in-memory H2 database in
 * Oracle mode). On the first connection to a database the scripts standin/*.sql on the classpath
 * run, in the order of SCRIPTS; missing ones are skipped.
 */
public class ConnectionFactory {
    private static final Logger LOG = Logger.getLogger(ConnectionFactory.class);
    private static final String[] SCRIPTS = {"schema", "eccore", "eccommon", "calc", "cd", "dataloader", "fc",
            "frmw", "in", "sp", "vo" };
    private static final Set<String> READY = new HashSet<String>();

    /**
     * @return a new connection, owned by the caller
     */
    public static Connection getConnection() throws SQLException, NamingException {
        String url = Recorder.setting("ec.db.url", "jdbc:h2:mem:ec" + Recorder.H2_OPTIONS);
        Connection conn = DriverManager.getConnection(url);
        synchronized (READY) {
            try {
                if (!READY.contains(url)) {
                    for (String script : SCRIPTS) {
                        String path = "/standin/" + script + ".sql";
                        if (ConnectionFactory.class.getResource(path) != null) {
                            LOG.debug("Running " + path);
                            Recorder.runScript(conn, "classpath:" + path);
                        }
                    }
                    READY.add(url);
                }
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
        }
        return Recorder.wrap(conn);
    }

    public static void cleanUp(Connection conn) {
        cleanUp(conn, null, null);
    }

    public static void cleanUp(Statement stmt, ResultSet rs) {
        cleanUp(null, stmt, rs);
    }

    /** Closes what is given, result set first; errors on close are logged, not thrown. */
    public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOG.warn("Closing result set failed", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.warn("Closing statement failed", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOG.warn("Closing connection failed", e);
        }
    }
}
