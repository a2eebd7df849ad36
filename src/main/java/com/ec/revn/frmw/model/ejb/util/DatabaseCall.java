/*
 * Describes one database function or procedure call as a call type, a name and its arguments,
 * turns it into JDBC SQL with one ? per plain argument, and runs it. execute picks the SQL form
 * from the call type, then binds the arguments in the same left-to-right order in which the SQL
 * builders wrote the placeholders. An argument that is itself a DatabaseCall is written inline as
 * a parenthesised sub-expression, and its own arguments are bound in its place, so calls can nest.
 * A connection is taken from ConnectionFactory only when none is passed in.
 */
package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DatabaseCall {
	private static final Logger log = Logger.getLogger(DatabaseCall.class);
	
	private DatabaseCallType callType;
	private Object [] callParameters;
	private String command;
	
	public DatabaseCall() {	
	}
	
	public DatabaseCall(DatabaseCallType callType, String command, Object... callParameters) {
		this.callType = callType;
		// A null varargs array becomes an empty array, so the SQL builders and binders can read
		// its length without a null check; for example, DbHelper.callProcedure(name) passes
		// (Object[])null.
		this.callParameters = callParameters == null ? new Object[0] : callParameters;
		this.command = command;
	}

	public DatabaseCallType getCallType() {
		return callType;
	}

	public void setCallType(DatabaseCallType callType) {
		this.callType = callType;
	}

	public Object[] getCallParameters() {
		return callParameters;
	}

	public void setCallParameters(Object[] callParameters) {
		this.callParameters = callParameters;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * A given conn is reused and left open; with null, each helper opens its own connection and
	 * releases it.
	 */
	public Object execute(Connection conn) throws NamingException, SQLException {
		Object result = null;
		
		// callType must be set before this runs, because a switch on a null enum throws
		// NullPointerException. Only ScalarQuery produces a result; the other types return null.
		switch (getCallType()) {
		case ScalarQuery:
			result = executeScalar(conn, getSql(), getCallParameters());
			break;
		case TablarQuery:
			break;
		case Procedure:
			executeProcedure(conn, getSql(), getCallParameters());
			break;
		}
		
		return result;
	}
	
	private static Object executeScalar(Connection conn, String sql, Object [] values) throws SQLException, NamingException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Object value = null;
		
		// Records whether this method opened the connection, because conn is reassigned below.
		boolean closedConnectionOnFinishing = conn == null;
		
		try {
			if (log.isDebugEnabled()) log.debug("Running SQL: " + sql);
			
			if (conn == null) {
				conn = ConnectionFactory.getConnection();
			}
			
			pstmt = conn.prepareStatement(sql);
			fillStatementValues(pstmt, values);
			rs = pstmt.executeQuery();
			
			// Only the first column of the first row is read, and an empty result set gives null.
			if (rs.next()) {
				value = rs.getObject(1);
			}
		} catch (SQLException e) {
			log.error("SQL failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			log.error("SQL failed: " + sql, e);
			throw e;
		} finally {
			// The connection goes to cleanUp only when this method opened it, so a connection
			// supplied by the caller stays open for the caller's further work.
			ConnectionFactory.cleanUp(closedConnectionOnFinishing ? conn : null, pstmt, rs);
		}
		
		return value;
	}

	private static void executeProcedure(Connection conn, String sql, Object [] values) throws SQLException, NamingException {
		PreparedStatement pstmt = null;
		
		// Same ownership rule as in executeScalar: a connection passed in is never handed to
		// cleanUp.
		boolean closedConnectionOnFinishing = conn == null;
		
		try {
			if (log.isDebugEnabled()) log.debug("Running SQL: " + sql);
			
			if (conn == null) {
				conn = ConnectionFactory.getConnection();
			}
			
			pstmt = conn.prepareStatement(sql);

			fillStatementValues(pstmt, values);
			
			pstmt.execute();
		} catch (SQLException e) {
			log.error("SQL failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			log.error("SQL failed: " + sql, e);
			throw e;
		} finally {
			ConnectionFactory.cleanUp(closedConnectionOnFinishing ? conn : null, pstmt, null);
		}
	}
	
	
	/**
	 * Full JDBC form. For example, ScalarQuery 'pkg.f' with two plain arguments gives 'SELECT
	 * pkg.f(?,?) from dual', and Procedure gives '{call pkg.f(?,?)}'.
	 */
	public String getSql() {
		switch (getCallType()) {
		case ScalarQuery:
			return getScalarFunctionCallSql(false, getCommand(), getCallParameters());
		case TablarQuery:
			return null;
		case Procedure:
			return getProcedureCallSql(false, getCommand(), getCallParameters());
		}
		
		return null;
	}

	/**
	 * Bare form, without SELECT and from dual and without the call braces, used when this call is
	 * nested as another call's argument; for example, 'pkg.f(?,?)'.
	 */
	public String getInlineSql() {
		switch (getCallType()) {
		case ScalarQuery:
			return getScalarFunctionCallSql(true, getCommand(), getCallParameters());
		case TablarQuery:
			return null;
		case Procedure:
			return getProcedureCallSql(true, getCommand(), getCallParameters());
		}
		
		return null;
	}
	private static String getProcedureCallSql(boolean inline, String functionName, Object ... keyValues) {
		StringBuffer sqlBuilder = new StringBuffer();
		if(!inline) {
			sqlBuilder.append("{call ");
		}
		sqlBuilder.append(functionName);
		sqlBuilder.append('(');
		// Writes one comma-separated placeholder per argument; no arguments gives 'name()'.
		if (keyValues.length > 0) {
			sqlBuilder.append(getParameterPlaceHolderString(keyValues[0]));
		}
		for (int i = 1; i < keyValues.length; i++) {
			sqlBuilder.append(",");
			sqlBuilder.append(getParameterPlaceHolderString(keyValues[i]));
		}
		sqlBuilder.append(")");
		if(!inline) {
			sqlBuilder.append("}");
		}
		return sqlBuilder.toString();
	}
	
	private static String getScalarFunctionCallSql(boolean inline, String functionName, Object ... keyValues) {
		StringBuffer sqlBuilder = new StringBuffer();
		if(!inline) {
			sqlBuilder.append("SELECT ");
		}
		sqlBuilder.append(functionName);
		sqlBuilder.append('(');
		if (keyValues.length > 0) {
			sqlBuilder.append(getParameterPlaceHolderString(keyValues[0]));
		}
		for (int i = 1; i < keyValues.length; i++) {
			sqlBuilder.append(",");
			sqlBuilder.append(getParameterPlaceHolderString(keyValues[i]));
		}
		sqlBuilder.append(")");
		if(!inline) {
			sqlBuilder.append(" from dual");
		}
		return sqlBuilder.toString();
	}
	
	private static String getParameterPlaceHolderString(Object parameterValue) {
		// A nested call expands to its own inline SQL in parentheses, so its placeholders land at
		// this argument's position in the order.
		if (parameterValue instanceof DatabaseCall) {
			return "(" + ((DatabaseCall)parameterValue).getInlineSql() + ")";
		} else {
			return "?";
		}
	}
	
	private static void fillStatementValues(PreparedStatement statement, Object [] values) throws SQLException {
		fillStatementValues(statement, 1, values);
	}

	/**
	 * Binds values starting at startValuePosition and returns how many placeholders were filled.
	 * offset counts the extra positions that nested calls use up. For [a, call(x,y), b] starting
	 * at 1: a goes to 1, x and y to 2 and 3 (offset becomes 1), b to 4, and 4 is returned. A
	 * nested call with no arguments fills 0 and lowers offset by 1.
	 */
	private static int fillStatementValues(PreparedStatement statement, int startValuePosition, Object [] values) throws SQLException {
		int offset = 0;
		for (int i = 0; i < values.length; i++) {
			offset += fillSingleStatementValue(statement, i + startValuePosition + offset, values[i]) - 1;
		}
		return values.length + offset;
	}

	/**
	 * Returns the number of positions used: 1 for a plain value, or the nested call's own count.
	 */
	private static int fillSingleStatementValue(PreparedStatement statement, int valuePosition, Object value) throws SQLException {
		if (value instanceof DatabaseCall) {
			return fillStatementValues(statement, valuePosition, ((DatabaseCall)value).getCallParameters());
		} else {
			statement.setObject(valuePosition, value);
			return 1;
		}
	}
}
