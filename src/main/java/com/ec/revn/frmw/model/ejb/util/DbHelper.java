/*
 * Static shortcuts that wrap a database function or procedure in a DatabaseCall and run it.
 * Overloads without a Connection pass null, so the call opens and releases its own connection; the
 * others run on the caller's connection. Overloads that take typed strings first turn each key and
 * type pair into a Java value with convert, then pass to the one general varargs method of their
 * family. Column lookups map a table and a column to a function named ec_<table>.<column> and turn
 * its scalar result into text.
 */
package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.util.date.DateHelper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DbHelper {
	private static final Logger log = Logger.getLogger(DbHelper.class);
	
	public static void callProcedure(String procedureName) throws NamingException, SQLException {
		// The (Object[]) cast makes null the whole varargs array instead of one null argument;
		// DatabaseCall turns it into an empty array, which gives '{call name()}'.
		callProcedure((Connection)null, procedureName, (Object [])null);
	}
	
	public static void callProcedure(String procedureName, Object ... parameterValues) throws NamingException, SQLException {
		callProcedure((Connection)null, procedureName, parameterValues);
	}
	
	public static void callProcedure(Connection conn, String procedureName, Object ... parameterValues) throws NamingException, SQLException {
		// A procedure call returns nothing, so the null result of execute is discarded.
		DatabaseCall call = new DatabaseCall(DatabaseCallType.Procedure, procedureName, parameterValues);
		call.execute(conn);
	}
	
	public static String callFunctionAndConvertValueToString(String functionName) throws NamingException, SQLException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, (Object [])null);
	}
	
	public static String callFunctionAndConvertValueToString(String functionName, Object ... keyValues) throws NamingException, SQLException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, keyValues);
	}
	
	//
	// callFunctionAndConvertValueToString - Mother of all overloads
	//
	public static String callFunctionAndConvertValueToString(Connection conn, String functionName, Object ... keyValues) throws NamingException, SQLException {
		// Unlike getEcTableColumnValueString, a null function result stays null here rather than
		// becoming an empty string.
		Object obj = callFunction(conn, functionName, keyValues);
		
		return obj == null ? null : obj.toString();
	}

	public static String callFunctionAndConvertValueToString(String functionName, String key1, String key1Type) throws NamingException, SQLException, ParseException {
		// Java evaluates the convert calls before the call runs, so a bad number or an unsupported
		// type fails before any connection is opened.
		return callFunctionAndConvertValueToString((Connection)null, functionName, convert(key1, key1Type));
	}
	
	public static String callFunctionAndConvertValueToString(String functionName, String key1, String key1Type, String key2, String key2Type) throws NamingException, SQLException, ParseException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, convert(key1, key1Type), convert(key2, key2Type));
	}
	
	public static String callFunctionAndConvertValueToString(
			String functionName, 
			String key1, String key1Type, 
			String key2, String key2Type, 
			String key3, String key3Type) 
			throws NamingException, SQLException, ParseException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, convert(key1, key1Type), convert(key2, key2Type), convert(key3, key3Type));
	}
		

	public static String callFunctionAndConvertValueToString(
			String functionName, 
			String key1, String key1Type, 
			String key2, String key2Type, 
			String key3, String key3Type,
			String key4, String key4Type) 
			throws NamingException, SQLException, ParseException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, convert(key1, key1Type), convert(key2, key2Type), convert(key3, key3Type), convert(key4, key4Type));
	}
	
	public static String callFunctionAndConvertValueToString(
			String functionName, 
			String key1, String key1Type, 
			String key2, String key2Type, 
			String key3, String key3Type,
			String key4, String key4Type,
			String key5, String key5Type) 
			throws NamingException, SQLException, ParseException {
		return callFunctionAndConvertValueToString((Connection)null, functionName, convert(key1, key1Type), convert(key2, key2Type), convert(key3, key3Type), convert(key4, key4Type), convert(key5, key5Type));
	}
	
	public static Object callFunction(String functionName, Object ... parameterValues) throws NamingException, SQLException {
		return callFunction((Connection)null, functionName, parameterValues);
	}
	
	public static Object callFunction(Connection conn, String functionName, Object ... parameterValues) throws NamingException, SQLException {
		// Runs 'SELECT functionName(?,...) from dual' and returns the first column of the first
		// row as the driver's object, or null when there is no row.
		DatabaseCall call = new DatabaseCall(DatabaseCallType.ScalarQuery, functionName, parameterValues);
		return call.execute(conn);
	}
	
	public static String getEcCodeText(String codeType, String code) throws NamingException, SQLException {
		return getEcCodeText((Connection)null, codeType, code);
	}
	
	public static String getEcCodeText(Connection conn, String codeType, String code) throws NamingException, SQLException {
		// Keys are bound in the order code, then codeType, as in SELECT
		// ec_PROSTY_CODES.CODE_TEXT(?,?) from dual.
		return getEcTableColumnValueString(conn, "PROSTY_CODES", "CODE_TEXT", code, codeType);
	}
	
	public static String getEcCodeAltCode(String codeType, String code) throws NamingException, SQLException {
		return getEcCodeAltCode((Connection)null, codeType, code);
	}
	
	public static String getEcCodeAltCode(Connection conn, String codeType, String code) throws NamingException, SQLException {
		return getEcTableColumnValueString(conn, "PROSTY_CODES", "ALT_CODE", code, codeType);
	}
	
	public static String getSystemAttributeText(String attributeName, String daytime) throws NamingException, SQLException, ParseException {
		return getSystemAttributeText((Connection)null, attributeName, daytime);
	}
	public static String getSystemAttributeText(Connection conn, String attributeName, String daytime) throws NamingException, SQLException, ParseException {
		// The daytime text is parsed first, so a ParseException stops the method before any SQL
		// runs. The operator string '<=' is bound as a third plain parameter, after the date and
		// the attribute name.
		Date date = DateHelper.toDate(daytime);
		return getEcTableColumnValueString(conn, "CTRL_SYSTEM_ATTRIBUTE", "ATTRIBUTE_TEXT", date, attributeName, "<=");
	}

	public static String getObjectName(String className, String objectCode, String daytime) throws NamingException, SQLException, ParseException {
		return getObjectName((Connection)null, className, objectCode, daytime);
	}
	public static String getObjectName(Connection conn, String className, String objectCode, String daytime) throws NamingException, SQLException, ParseException {
		Date date = DateHelper.toDate(daytime);

		// The ID lookup is nested instead of run separately, so one statement does both: SELECT
		// ecdp_objects.GetObjName((ecdp_objects.GetObjIDFromCode(?,?)),?) from dual. It binds
		// className, objectCode and date to positions 1 to 3.
		DatabaseCall getObjID = new DatabaseCall(DatabaseCallType.ScalarQuery, "ecdp_objects.GetObjIDFromCode", className, objectCode);
		return callFunctionAndConvertValueToString(conn, "ecdp_objects.GetObjName", getObjID, date);
	}
	
	public static String getObjectCode(String objectID) throws NamingException, SQLException {
		return getObjectCode((Connection)null, objectID);
	}
	
	public static String getObjectCode(Connection conn, String objectID) throws NamingException, SQLException {
		// Passes the single object ID as the only bound parameter; a null result comes back as
		// null.
		return callFunctionAndConvertValueToString(conn, "ecdp_objects.GetObjCode", objectID);
	}
	
	public static String getEcTableColumnValueString(String tableName, String tableColumn, String key1, String key1Type) throws NamingException, SQLException, ParseException {
		return getEcTableColumnValueString((Connection)null, tableName, tableColumn, convert(key1, key1Type));
	}
	public static String getEcTableColumnValueString(String tableName, String tableColumn, String key1, String key1Type, String key2, String key2Type) throws NamingException, SQLException, ParseException {
		return getEcTableColumnValueString((Connection)null, tableName, tableColumn, convert(key1, key1Type), convert(key2, key2Type));
	}
	public static String getEcTableColumnValueString(String tableName, String tableColumn, String key1, String key1Type,
			String key2, String key2Type, String key3, String key3Type) throws NamingException, SQLException, ParseException {
		return getEcTableColumnValueString((Connection)null, tableName, tableColumn, convert(key1, key1Type), convert(key2, key2Type), convert(key3, key3Type));
	}
	
	//
	// getEcTableColumnValueString - Mother of all overloads
	//
	public static String getEcTableColumnValueString(Connection conn, String tableName, String tableColumn, Object ... keyValues) throws NamingException, SQLException {
		// Null becomes an empty string. Any java.util.Date, including subclasses such as
		// java.sql.Date, is formatted by DateHelper.toIsoDate; other values use toString.
		Object obj = getEcTableColumnValue(conn, tableName, tableColumn, keyValues);
		
		if (obj == null) {
			return "";
		} else if (obj instanceof java.util.Date) {
			return DateHelper.toIsoDate((java.util.Date)obj);
		} else {
			return obj.toString();
		}
	}

	public static Object getEcTableColumnValue(String tableName, String tableColumn, Object ... keyValues) throws NamingException, SQLException {
		return getEcTableColumnValue((Connection)null, tableName, tableColumn, keyValues);
	}

	public static Object getEcTableColumnValue(Connection conn, String tableName, String tableColumn, Object ... keyValues) throws NamingException, SQLException {
		// The function name is built as ec_<table>.<column>; for example, PROSTY_CODES and
		// ALT_CODE give ec_PROSTY_CODES.ALT_CODE. The table and column names go into the SQL text
		// as they are, and only keyValues become bound parameters.
		DatabaseCall call = new DatabaseCall(DatabaseCallType.ScalarQuery, String.format("ec_%s.%s", tableName, tableColumn), keyValues);
		
		return call.execute(conn);
	}

	/**
	 * Maps a type name, compared case-insensitively, to a bind value. A null type, VARCHAR2 or
	 * VARCHAR keeps the string, NUMBER gives a Long, and DATE goes through DateHelper.toDate. Any
	 * other type throws IllegalArgumentException.
	 */
	public static Object convert(String value, String dataType) throws ParseException {
		Object retVal;

		if (dataType == null) {
			retVal = value;
		} else if ("VARCHAR2".equalsIgnoreCase(dataType) || "VARCHAR".equalsIgnoreCase(dataType)) {
			retVal = value;
		} else if ("NUMBER".equalsIgnoreCase(dataType)) {
			// Long.parseLong accepts only whole numbers: '42' works, while '4.2' or null throws
			// NumberFormatException.
			retVal = Long.parseLong(value);
		} else if ("DATE".equalsIgnoreCase(dataType)) {
			retVal = DateHelper.toDate(value);
		} else {
			throw new IllegalArgumentException(String.format("The data type provided \"%s\" is not supported.", dataType));
		}

		return retVal;
	}
}
