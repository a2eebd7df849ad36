/*
 * Chooses the SQL form: a scalar function select or a procedure call; TablarQuery yields no SQL
 * and no result.
 */
package com.ec.revn.frmw.model.ejb.util;

public enum DatabaseCallType {
	ScalarQuery,
	Procedure,
	TablarQuery
}
