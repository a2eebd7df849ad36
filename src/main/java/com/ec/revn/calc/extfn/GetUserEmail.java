/*
 * Returns the email address stored in t_basis_user for the user id passed as the single string
 * parameter. It takes a connection from SqlQueryFunction, runs one parameterized query and
 * disconnects in finally on every path, including returns and exceptions.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetUserEmail extends SqlQueryFunction {

	public void init(ExternalFunctionContext ctx) throws CalculationException {
	}

	public CalculationValue execute(CalculationValue paramlist) throws CalculationException {
		String userId = ((StringValue) paramlist.toScalarValue()).getUnderlyingValue();

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			Connection con = connect();

			String sql = "select email_address from t_basis_user where user_id=?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, userId);

			rs = pstmt.executeQuery();

			// A missing user yields null, while a user without an address yields an empty string.
			if (!rs.next()) {
				return null;
			}

			String email = rs.getString("email_address");
			return new StringValue(email == null ? "" : email, null);
		} catch (SQLException e) {
			// Only SQL errors are wrapped here; a failing connect throws its own
			// DataAccessException.
			throw new DataAccessException("Failed to get user information.", e);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
			disconnect();
		}
	}
}
