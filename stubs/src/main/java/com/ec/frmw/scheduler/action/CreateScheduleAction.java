// Stand-in for the host framework's CreateScheduleAction, written from the project's callers.
package com.ec.frmw.scheduler.action;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * The scheduler action that creates schedules; the project uses only the functional area lookup.
 */
public class CreateScheduleAction {
    /**
     * @return the id of the functional area of the module code (stand-in table
     *         EC_FUNCTIONAL_AREA), null if none
     */
    public static String getFunctionalAreaId(String code) throws NamingException, SQLException {
        Connection conn = ConnectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT ID FROM EC_FUNCTIONAL_AREA WHERE CODE = ?");
            ps.setString(1, code);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }
}
