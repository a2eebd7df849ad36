/*
 * Static helpers: a new-GUID query, a default-date lookup for an inventory object and a
 * year-extraction query, each opening and cleaning up its own ConnectionFactory connection, plus
 * pure string and rounding helpers. The GUID and default-date lookups wrap naming and SQL failures
 * in IllegalStateException; the year query rethrows them as SQLException.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.naming.NamingException;

public class SvoUtility
{

  /**
   * Shared by all callers; SimpleDateFormat is not thread-safe, so every use is wrapped in
   * synchronized.
   */
  private static SimpleDateFormat isoFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  public static String getObjectID()
  {
    // SYS_GUID produces a new unique value on each call; null is returned only if no row comes
    // back.
    String sql = "SELECT SYS_GUID() OBJECT_ID FROM DUAL";
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String lastId = null;
    try
    {
      conn = ConnectionFactory.getConnection();
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      if (rs.next())
      {
        lastId = rs.getString("OBJECT_ID");
      }
    }
    catch (NamingException | SQLException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      ConnectionFactory.cleanUp(conn, ps, rs);
    }

    return lastId;
  }

  public static String getInvStreamItemDefaultDate(String InvObjectId)
  {
    // The (+) outer joins keep the object even when it has no STREAM_ITEM relation. nvl falls back
    // to the object's start_date when a relation's start_date is null, and max takes the latest of
    // these. An unknown id still gives one row with a null date, so the method returns null.
    String sql = "select max(nvl(r.start_date, o.start_date)) dd" + " from "
        + " objects o, objects_relation r" + " where " + " o.object_id = r.to_object_id(+) and"
        + "    r.role_name(+) = 'STREAM_ITEM' and " + " o.object_id = ?";
    System.out.println("InvObjectid:  " + InvObjectId);
    System.out.println("Sql:  " + sql);
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    Date defaultDate = null;
    try
    {
      conn = ConnectionFactory.getConnection();
      ps = conn.prepareStatement(sql);
      ps.setString(1, InvObjectId);
      rs = ps.executeQuery();
      System.out.println("rs: " + rs);
      if (rs.next())
      {
        defaultDate = rs.getDate("dd");
        System.out.println("lastId: " + defaultDate);
      }
    }
    catch (NamingException | SQLException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      ConnectionFactory.cleanUp(conn, ps, rs);
    }

    synchronized (isoFormatLong)
    {
      // Formats as yyyy-MM-dd'T'HH:mm:ss under the formatter's lock; a null date is returned as
      // null.
      return defaultDate == null ? null : isoFormatLong.format(defaultDate);
    }
  }

  public static String createReportDocNo(String isoDate, String code)
  {
    // Takes characters 0–3 (year) and 5–6 (month) of an ISO date and appends an underscore and the
    // code, giving YYYYMM_code. Input shorter than 7 characters throws
    // StringIndexOutOfBoundsException.
    return isoDate.substring(0, 4) + isoDate.substring(5, 7) + "_" + code;
  }

  public static String getFirstOfLastMthOfYear(String isoDate) throws ParseException
  {
    return DateHelper.getFirstOfMonth(DateHelper.getLastOfYear(isoDate));
  }

  public static String getYearFromDate(String isoDate) throws SQLException
  {
    String result = null;

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      conn = ConnectionFactory.getConnection();
      String sql = "select to_char(to_date(?"
          + ",'YYYY-MM-DD\"T\"HH24:MI:SS'),'yyyy') from dual";
      System.out.println("About to run: " + sql);
      ps = conn.prepareStatement(sql);
      ps.setString(1, isoDate);
      rs = ps.executeQuery();
      // The next() result is ignored because a select from dual returns exactly one row.
      rs.next();
      result = rs.getString(1);
    }
    catch (NamingException | SQLException e)
    {
      // The NamingException is wrapped so callers only ever see SQLException.
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      throw new SQLException(e);
    }
    finally
    {
      ConnectionFactory.cleanUp(conn, ps, rs);
    }

    return result;
  }

  public static double round(double value, int precision)
  {
    // Scales, rounds half up with Math.round, then scales back. For example, round(3.14159, 2)
    // gives 314.159, then 314, then 3.14.
    value = value * Math.pow(10, precision);
    value = Math.round(value);
    value = value / Math.pow(10, precision);
    return value;
  }
}
