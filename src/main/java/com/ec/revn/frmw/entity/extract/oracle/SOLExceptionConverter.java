package com.ec.revn.frmw.entity.extract.oracle;

import com.ec.revn.frmw.entity.extract.exceptions.InvalidDataFilterException;
import com.ec.revn.frmw.entity.extract.exceptions.InvalidParameterException;
import com.ec.revn.frmw.entity.extract.exceptions.InvalidRuleException;
import com.ec.revn.frmw.entity.extract.exceptions.ParameterValueErrorException;
import com.ec.revn.util.Guard;

import java.sql.SQLException;

/**
 * Converts SQL-exceptions, which may occur in the DataExt package, into Java
 * exceptions.
 * 
 */
class SOLExceptionConverter {

	/**
	 * Tries to convert the given exception into a Java exception. Returns null
	 * if no mapping is found for the error code.
	 */
	public static Exception convert(SQLException sqlEx) {
		Guard.ensureArgumentIsNotNull("sqlEx", sqlEx);
		Exception ex = null;

		// Codes 20001 to 20005 lie in Oracle's range for application-raised errors. Each maps to
		// one exception type, keeping the SQLException as its cause.
		switch (sqlEx.getErrorCode()) {
			case 20001 :
				ex = new InvalidParameterException(sqlEx.getMessage(), sqlEx);
				break;
			case 20002 :
				ex = new InvalidRuleException(sqlEx.getMessage(), sqlEx);
				break;
			case 20003 :
				ex = new InvalidDataFilterException(sqlEx.getMessage(), sqlEx);
				break;
			case 20004 :
				ex = new IllegalArgumentException(sqlEx.getMessage(), sqlEx);
				break;
			case 20005 :
				ex = new ParameterValueErrorException(sqlEx.getMessage(), sqlEx);
				break;
		}

		// Null for any other code, including ordinary Oracle errors.
		return ex;
	}
}
