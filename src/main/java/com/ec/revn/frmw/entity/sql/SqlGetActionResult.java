/*
 * Bundles a GetActionResult with the SqlBuilder whose query produced it, so callers can see the
 * SQL behind the returned rows; each constructor rejects a null builder through Guard before
 * storing it.
 */
package com.ec.revn.frmw.entity.sql;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.util.List;

public class SqlGetActionResult<TEntity extends Entity> extends GetActionResult<TEntity> {
	private SqlBuilder sql;
	
	public SqlGetActionResult(SqlBuilder sql) {
		Guard.ensureArgumentIsNotNull("sql", sql);
		this.sql = sql;
	}
	
	public SqlGetActionResult(SqlBuilder sql, TEntity result) {
		super(result);
		// The guard runs after super(result) because Java requires the superclass call first.
		Guard.ensureArgumentIsNotNull("sql", sql);
		this.sql = sql;
	}
	
	public SqlGetActionResult(SqlBuilder sql, List<TEntity> result) {
		super(result);
		Guard.ensureArgumentIsNotNull("sql", sql);
		this.sql = sql;
	}
	
	public SqlBuilder getSql() {
		return this.sql;
	}
}
