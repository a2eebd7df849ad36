/*
 * Base class for calculation functions that query the database, holding one lazily opened
 * connection per instance. connect returns that connection, opening it on first use. disconnect
 * releases it and clears the field, so the next connect opens a new one.
 */
package com.ec.revn.calc.extfn;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

public abstract class SqlQueryFunction implements ExternalFunction {

	private Connection con;

	public Connection connect() throws DataAccessException {
		try {
			if (con == null) {
				con = ConnectionFactory.getConnection();
			}
			return con;
		} catch (SQLException e) {
			throw new DataAccessException("Failed to get database connection.", e);
		} catch (NamingException e) {
			throw new DataAccessException("Failed to get database connection.", e);
		}
	}

	public void disconnect() {
		ConnectionFactory.cleanUp(con);
		con = null;
	}
}
