/*
 * Returns the title column of t_basis_user for the user id passed as the single string parameter.
 * Unlike the other user lookups, it never returns null: an unknown user, a null title and an SQL
 * error all give an empty string.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetUserTitle extends SqlQueryFunction {

	public void init(ExternalFunctionContext ctx) throws CalculationException {
	}

	public CalculationValue execute(CalculationValue paramlist) throws CalculationException {
		String userId = ((StringValue) paramlist.toScalarValue()).getUnderlyingValue();

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			Connection con = connect();

			String sql = "select title from t_basis_user where user_id=?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, userId);

			rs = pstmt.executeQuery();

			if (!rs.next()) {
				return new StringValue("", null);
			}

			String title = rs.getString("title");
			return new StringValue(title == null ? "" : title, null);
		} catch (SQLException e) {
			// Only SQLException is caught, so a DataAccessException from connect still propagates.
			return new StringValue("", null);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
			disconnect();
		}
	}
}
