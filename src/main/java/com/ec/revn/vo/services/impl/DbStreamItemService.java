/*
 * Asks the database to index a stream item's calculation method for a version date by calling a
 * stored procedure. The item is identified by its object id or, when that is absent, by a lookup
 * on its object code. Its calculation method is passed as a nested scalar query on item versions.
 * The connection comes from the constructor or setConnection and is checked before each call.
 */
package com.ec.revn.vo.services.impl;

import com.ec.revn.frmw.UserSession;
import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.frmw.model.ejb.util.DatabaseCall;
import com.ec.revn.frmw.model.ejb.util.DatabaseCallType;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.services.IStreamItemService;

import java.sql.Connection;
import java.util.Date;

public class DbStreamItemService implements IStreamItemService, IConnectionRequired {
	private Connection connection;

	public DbStreamItemService(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Leaves the connection null, so setConnection must be called before indexFormula.
	 */
	public DbStreamItemService() {
		// default constructor
	}

	@Override
	public void indexFormula(ECObjectReference siReference, Date version) {
		// The connection is checked before the arguments, so a missing connection is reported even
		// when the arguments are also null.
		ConnectionHelper.checkConnection(this);
		Guard.ensureArgumentIsNotNull("siReference", siReference);
		Guard.ensureArgumentIsNotNull("version", version);

		java.sql.Date d = Dates.toSqlDate(version);
		Object id = siReference.getObjectID();
		// without an object id, the id is looked up by the object code
		if (id == null)
			id = new DatabaseCall(DatabaseCallType.ScalarQuery, "ec_stream_item.object_id_by_uk",
					siReference.getObjectCode());

		// The first argument is a scalar query built from the id, the SQL date and the "<="
		// operator. It is followed by the date, the session user's name and the id.
		DatabaseCall indexFormulaCall = new DatabaseCall(DatabaseCallType.Procedure, "ecdp_stream_item.populateSIFormula",
				new DatabaseCall(DatabaseCallType.ScalarQuery, "ec_stream_item_version.calc_method",
						id, d, "<="),
				d, UserSession.getPrincipal().getName(), id);
		try {
			indexFormulaCall.execute(getConnection());
		} catch (Exception e) {
			throw new IllegalStateException("Failed to index formula", e);
		}

	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
