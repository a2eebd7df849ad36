/*
 * Runs the database procedure that instantiates missing financial periods up to a given date,
 * passing the date as an SQL date and the session user's name. The connection is set only through
 * setConnection and must be set before the call.
 */
package com.ec.revn.vo.services.impl;

import com.ec.revn.frmw.UserSession;
import com.ec.revn.frmw.model.ejb.util.DatabaseCall;
import com.ec.revn.frmw.model.ejb.util.DatabaseCallType;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Dates;
import com.ec.revn.vo.services.IFinancialPeriodService;

import java.sql.Connection;
import java.util.Date;

public class DbFinancialPeriodService implements IFinancialPeriodService, IConnectionRequired {
	private Connection connection;

	@Override
	public void instantiatePeriodsTill(Date toDate) {
		DatabaseCall c = new DatabaseCall(DatabaseCallType.Procedure, "EcDp_Fin_Period.instantiateMissingPeriods",
				Dates.toSqlDate(toDate), UserSession.getPrincipal().getName());

		try {
			c.execute(getConnection());
		} catch (Exception e) {
			// Checked and unchecked failures alike surface as an unchecked exception that keeps
			// the original as its cause.
			throw new RuntimeException("Failed to execute database procedure", e);
		}
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public java.sql.Connection getConnection() {
		return connection;
	}
}
