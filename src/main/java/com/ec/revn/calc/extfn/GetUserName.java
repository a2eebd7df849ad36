/*
 * Builds a display name for the user id passed as the single string parameter, using the given
 * name, middle initial and surname columns of t_basis_user. It returns null when no row matches,
 * wraps SQL errors in DataAccessException and disconnects in finally.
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

public class GetUserName extends SqlQueryFunction {

	public void init(ExternalFunctionContext ctx) throws CalculationException {
	}

	public CalculationValue execute(CalculationValue paramlist) throws CalculationException {
		String userId = ((StringValue) paramlist.toScalarValue()).getUnderlyingValue();

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			Connection con = connect();

			String sql = "select given_name, middle_initial, surname from t_basis_user where user_id=?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, userId);

			rs = pstmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			String firstName = rs.getString("given_name");
			String middleName = rs.getString("middle_initial");
			String lastName = rs.getString("surname");

			// Non-null parts are joined with a single space between present parts. Given "Jo", a
			// null middle initial and "Li", the result is "Jo Li"; if all three are null, the
			// result is an empty string.
			String userName = "";
			if (firstName != null) {
				userName += firstName;
			}
			if (middleName != null) {
				userName += (userName.length() > 0 ? " " : "") + middleName;
			}
			if (lastName != null) {
				userName += (userName.length() > 0 ? " " : "") + lastName;
			}

			return new StringValue(userName, null);
		} catch (SQLException e) {
			throw new DataAccessException("Failed to get user name.", e);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
			disconnect();
		}
	}
}
