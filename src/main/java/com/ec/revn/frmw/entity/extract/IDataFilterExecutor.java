/*
 * Contract for running a data filter against an object key with named parameter values. Results
 * come back as RawClassData rows or as a dom4j Document, or the query text itself can be obtained.
 * A maximum row length setting is held alongside.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.ecClass.RawClassData;

import java.util.List;

import org.dom4j.Document;

public interface IDataFilterExecutor {

	Integer getMaxRowLength();

	void setMaxRowLength(Integer maxResultLength);

	/**
	 * Parameters are varargs, so a call may pass none; every method declares throws Exception, so
	 * callers must handle checked failures.
	 */
	List<RawClassData> execute(ObjectEntityKey entityKey, ParameterValue... parameters) throws Exception;

	List<RawClassData> execute(ObjectEntityKey entityKey, String attributeName, ParameterValue... parameters) throws Exception;

	Document executeDocument(ObjectEntityKey entityKey, ParameterValue... parameters) throws Exception;

	Document executeDocument(ObjectEntityKey entityKey, String attributeName, ParameterValue... parameters) throws Exception;

	String getQuery(ObjectEntityKey entityKey, ParameterValue... parameters) throws Exception;

}
