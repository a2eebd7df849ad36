// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Creates the meta data row of a report run in REPORT and returns its new report number. The
 * project passes null for the parameters of the report's format, its arguments and its file.
 */
public class ReportGenerator
{
    private static final String SQL = "INSERT INTO REPORT (REPORT_RUNABLE_NO, REPORT_VERSION, CREATED_DATE)"
            + " VALUES (?, ?, CURRENT_TIMESTAMP)";

    public long createReportMetaData(long reportRunableNo, String version, Object format, Object parameters,
            boolean preview, Object reportFile, Object userId, Object comments) throws ReportException
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(SQL, new String[] { "REPORT_NO" });
            pstmt.setLong(1, reportRunableNo);
            pstmt.setString(2, version);
            pstmt.executeUpdate();
            rs = pstmt.getGeneratedKeys();
            rs.next();
            return rs.getLong(1);
        }
        catch (SQLException | NamingException e)
        {
            throw new ReportException("Cannot create the meta data of report " + reportRunableNo, e);
        }
        finally
        {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
    }
}
