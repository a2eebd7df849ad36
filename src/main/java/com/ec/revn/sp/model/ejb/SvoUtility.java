/*
 * Provides static database helpers that work on a connection the caller owns. One fetches a new
 * GUID, one finds an object's default stream item date and formats it as an ISO-style timestamp,
 * and one calls a pricing function with such a timestamp. Each helper releases only its own
 * statement and result set. On SQLException the first two print the message and return null, and
 * the pricing call returns null.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class SvoUtility {

	/**
	 * Shared by all callers, so each use is wrapped in a synchronized block, since
	 * SimpleDateFormat keeps mutable state while formatting.
	 */
	private static SimpleDateFormat isoFormatLong = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Asks Oracle's SYS_GUID for a new unique identifier and returns the driver's string form of
	 * it, or null if the query fails or returns no row.
	 */
	public static String getObjectID(Connection con) {

		String sql = "SELECT SYS_GUID() OBJECT_ID FROM DUAL";

		PreparedStatement ps = null;
		ResultSet rs = null;
		String lastId = null;

		try {
			ps = con.prepareStatement(sql);

			rs = ps.executeQuery();

			if (rs.next())

			{

				lastId = rs.getString("OBJECT_ID");
				System.out.println("OBJECT_ID is: " + lastId);

			}

		}

		catch (SQLException e) {

			System.out.println(e.getMessage());

		}

		finally {

			ConnectionFactory.cleanUp(null, ps, rs);

		}

		return lastId;

	}

	public static String getInvStreamItemDefaultDate(String InvObjectId,
			Connection con) {

		// The outer join keeps the object even when it has no STREAM_ITEM relation. In that case
		// r.start_date is null and nvl falls back to the object's own start date, and max picks
		// the latest date across relations.
		String sql =
				"select max(nvl(r.start_date, o.start_date)) dd from  " +
				"objects o, objects_relation r where  o.object_id = r.to_object_id(+) and    " +
				"r.role_name(+) = 'STREAM_ITEM' and  "+
				"o.object_id = ?";
				
				System.out.println("InvObjectid: "+" "+ InvObjectId);
				System.out.println("Sql: "+ " " +sql);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Date defaultDate = null;

		try {
			ps = con.prepareStatement(sql);
			ps.setString(1, InvObjectId);

			rs = ps.executeQuery();
			System.out.println("rs: " + rs);

			if (rs.next())

			{

				 defaultDate = rs.getDate("dd");
				System.out.println("lastId: " + defaultDate);

			}

		}

		catch (SQLException e) {

			System.out.println(e.getMessage());

		}

		finally {

			ConnectionFactory.cleanUp(null, ps, rs);

		}

		// A null date, whether from an unknown object or a failed query, is returned as null
		// instead of being formatted.
		if (defaultDate == null) {
			return null;
		}
		synchronized (isoFormatLong) {
			return isoFormatLong.format(defaultDate);
		}

	}

	/**
	 * daytime must match the yyyy-MM-dd"T"HH24:MI:SS pattern that to_date parses, which is the
	 * pattern isoFormatLong writes. So the output of getInvStreamItemDefaultDate can be passed
	 * straight in, and a failed call leaves the result null.
	 */
	public static String  ecdp_price_getpricestructval(String object_id,
			String daytime,Connection con){
		CallableStatement cstmt = null;
		
		String result = null;
		try {
			cstmt = con
					.prepareCall("{? = call EcDp_Price.getPriceStructVal(?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");

			cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
			cstmt.setString(2,object_id);
			cstmt.setString(3,daytime);

			cstmt.execute();
			result = cstmt.getString(1);

		}

		catch (SQLException e) {
		}

		finally {
			ConnectionFactory.cleanUp(null, cstmt, null);
		}
		return result;
	}

}
