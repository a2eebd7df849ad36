/*
 * Runs a data filter stored in the database through Oracle PL/SQL calls and returns its rows
 * either as a dom4j XML document or as a list of RawClassData. Each execute method binds the
 * filter's object id, its version date, the caller's arguments packed into an Oracle collection of
 * structs, an optional attribute name and the optional row limit, then calls a function that
 * returns a ref cursor and reads that cursor. The Oracle type descriptors are created once per
 * instance from the connection, so a connection must be set before any call. SQL errors go through
 * SOLExceptionConverter so known database error codes surface as typed exceptions.
 */
package com.ec.revn.frmw.entity.extract.oracle;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ResultSetToXMLConverter;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.entity.extract.IDataFilterExecutor;
import com.ec.revn.frmw.entity.extract.ParameterValue;
import com.ec.revn.frmw.model.ejb.util.DbHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.dom4j.Document;

/**
 * An instance keeps the connection, the two cached descriptors and the row limit between calls, so
 * every call on one instance shares them.
 */
public class OracleDataFilterExecutor implements IDataFilterExecutor, IConnectionRequired {

	/**
	 * Parameter type name in the Oracle database.
	 */
	private static final String ArgumentTypeName = "T_REVN_DATA_EXT_PARAM_VAL";

	/**
	 * Parameter collection type name in the Oracle database.
	 */
	private static final String ArgumentCollectionTypeName = "T_TABLE_REVN_DATA_EXT_ARG";

	/**
	 * Database function that builds the query used by EcDp_Revn_Data_Ext.GetClassRecords().
	 */
	private static final String GetQueryProcedure_FullMode = "EcDp_Revn_Data_Ext.BuildQuery_GetClassRecords";

	/**
	 * SQL statement that builds the query used by EcDp_Revn_Data_Ext.GetClassAttribute().
	 */
	private static final String GetQuerySql_AttributeMode = "BEGIN EcDp_Revn_Data_Ext.BuildQuery_GetClassAttribute(?, ?, ?, ?); END;";

	/**
	 * SQL statement that executes EcDp_Revn_Data_Ext.GetClassRecords().
	 */
	private static final String ExecuteSql_FullMode = "{? = call EcDp_Revn_Data_Ext.GetClassRecords(?, ?, ?, ?)}";

	/**
	 * SQL statement that executes EcDp_Revn_Data_Ext.GetClassAttribute().
	 */
	private static final String ExecuteSql_AttributeMode = "{? = call EcDp_Revn_Data_Ext.GetClassAttribute(?, ?, ?, ?, ?)}";

	/**
	 * Default document ID used in {@link #executeDocument(ObjectEntityKey, ParameterValue...)} and
	 * {@link #executeDocument(ObjectEntityKey, String, ParameterValue...)} methods.
	 */
	private static final String DefaultDocumentID = "data";

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// //// fields
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	private OracleConnection connection;

	/**
	 * Descriptor of the Oracle-specific collection of parameter arguments.
	 */
	private ArrayDescriptor argumentCollectionTypeDesc;

	/**
	 * Descriptor of the Oracle-specific parameter argument.
	 */
	private StructDescriptor typeDesc;

	/**
	 * Maximum row length passed to the database functions, or null.
	 */
	private Integer maxRowLength;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// //// ctors
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public OracleDataFilterExecutor() {
	}

	/**
	 * Supplies the Oracle connection on which every statement and descriptor of this instance is
	 * built; the no-argument constructor leaves it null until setConnection is called.
	 */
	public OracleDataFilterExecutor(OracleConnection connection) {
		this.connection = connection;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// //// IDataFilterExecutor
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Integer getMaxRowLength() {
		return maxRowLength;
	}

	@Override
	public void setMaxRowLength(Integer value) {
		// A null value is bound as an SQL NULL integer for the row-limit argument of both executed
		// functions, and is passed as is to the query builder in getQuery.
		maxRowLength = value;
	}

	/**
	 * Returns the filter's full records as XML, labelled with the class name the filter reads, or
	 * with DefaultDocumentID when the repository gives no class name. Any failure leaves through
	 * handleException, which always rethrows, so a returned document always comes from the
	 * converter.
	 */
	@Override
	public Document executeDocument(ObjectEntityKey dataFilterKey, ParameterValue... arguments)
	        throws Exception {
		Guard.ensureArgumentIsNotNull("dataFilterKey", dataFilterKey);

		// The descriptors must exist before toArgumentArray builds the argument structs during
		// statement preparation.
		initializeTypes();

		OracleCallableStatement statement = null;
		ResultSet resultSet = null;
		ResultSet cursorResultSet = null;
		Document result = null;

		try {
			// The class name is looked up first on the same connection; it only labels the XML and
			// does not change the executed call.
			DataFilterRepository dataFilterProvider = new DataFilterRepository(getConnection());
			String className = dataFilterProvider.getClassToRead(dataFilterKey);

			statement = prepareStatement_GetClassRecords(dataFilterKey, statement, arguments);

			// Executing runs the function; the rows come from the ref cursor in out parameter 1,
			// registered during preparation, not from this result set.
			resultSet = statement.executeQuery();

			cursorResultSet = statement.getCursor(1);
			ResultSetToXMLConverter converter = new ResultSetToXMLConverter();

			converter
			        .setResultSet(cursorResultSet, className == null ? DefaultDocumentID : className);

			result = converter.toXML(1);

		} catch (Exception ex) {
			handleException(ex);
		} finally {
			// The cursor is closed before the statement that produced it, and both cleanups run on
			// success and on failure.
			ConnectionFactory.cleanUp(null, cursorResultSet);
			ConnectionFactory.cleanUp(statement, resultSet);
		}

		return result;
	}

	/**
	 * Same flow as the full-record variant, but it calls GetClassAttribute with the attribute
	 * name, which must be neither null nor empty.
	 */
	@Override
	public Document executeDocument(ObjectEntityKey dataFilterKey, String attributeName,
	        ParameterValue... arguments) throws Exception {
		Guard.ensureArgumentIsNotNull("dataFilterKey", dataFilterKey);
		Guard.ensureArgumentIsNotNullOrEmpty("attributeName", attributeName);

		initializeTypes();

		OracleCallableStatement statement = null;
		ResultSet resultSet = null;
		ResultSet cursorResultSet = null;
		Document result = null;

		try {
			DataFilterRepository dataFilterProvider = new DataFilterRepository(getConnection());
			String className = dataFilterProvider.getClassToRead(dataFilterKey);

			statement = prepareStatement_GetAttribute(dataFilterKey, attributeName, arguments);

			resultSet = statement.executeQuery();

			cursorResultSet = statement.getCursor(1);
			ResultSetToXMLConverter converter = new ResultSetToXMLConverter();

			converter
			        .setResultSet(cursorResultSet, className == null ? DefaultDocumentID : className);

			result = converter.toXML(1);

		} catch (Exception ex) {
			handleException(ex);
		} finally {
			ConnectionFactory.cleanUp(null, cursorResultSet);
			ConnectionFactory.cleanUp(statement, resultSet);
		}

		return result;
	}

	/**
	 * Returns one RawClassData per cursor row, each holding one AttributeValue per cursor column.
	 * An empty cursor gives an empty list, not null.
	 */
	@Override
	public List<RawClassData> execute(ObjectEntityKey dataFilterKey, ParameterValue... arguments)
	        throws Exception {
		Guard.ensureArgumentIsNotNull("dataFilterKey", dataFilterKey);

		initializeTypes();

		OracleCallableStatement statement = null;
		ResultSet resultSet = null;
		ResultSet cursorResultSet = null;
		List<RawClassData> result = new ArrayList<RawClassData>();

		try {
			statement = prepareStatement_GetClassRecords(dataFilterKey, statement, arguments);

			resultSet = statement.executeQuery();

			cursorResultSet = statement.getCursor(1);

			// Column names are read once from the cursor metadata and reused for every row.
			String[] columnNames = getCursorColumnNames(cursorResultSet);
			fillResults(cursorResultSet, result, columnNames);
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			ConnectionFactory.cleanUp(null, cursorResultSet);
			ConnectionFactory.cleanUp(statement, resultSet);
		}

		return result;
	}

	@Override
	public List<RawClassData> execute(ObjectEntityKey dataFilterKey, String attributeName,
	        ParameterValue... arguments) throws Exception {
		Guard.ensureArgumentIsNotNull("dataFilterKey", dataFilterKey);
		Guard.ensureArgumentIsNotNullOrEmpty("attributeName", attributeName);

		initializeTypes();

		OracleCallableStatement statement = null;
		ResultSet resultSet = null;
		ResultSet cursorResultSet = null;
		List<RawClassData> result = new ArrayList<RawClassData>();

		try {
			statement = prepareStatement_GetAttribute(dataFilterKey, attributeName, arguments);

			resultSet = statement.executeQuery();

			cursorResultSet = statement.getCursor(1);

			String[] columnNames = getCursorColumnNames(cursorResultSet);
			fillResults(cursorResultSet, result, columnNames);

		} catch (Exception ex) {
			handleException(ex);
		} finally {
			ConnectionFactory.cleanUp(null, cursorResultSet);
			ConnectionFactory.cleanUp(statement, resultSet);
		}

		return result;
	}

	/**
	 * Returns the SQL text that BuildQuery_GetClassRecords builds for the filter and arguments
	 * without running it, or null when the function returns null.
	 */
	@Override
	public String getQuery(ObjectEntityKey dataFilterKey, ParameterValue... arguments)
	        throws Exception {
		Guard.ensureArgumentIsNotNull("dataFilterKey", dataFilterKey);

		initializeTypes();

		CallableStatement statement = null;
		ResultSet resultSet = null;

		try {
			ARRAY argumentArray = toArgumentArray(arguments);

			// Here the version is passed as the key's own value, while the execute paths convert
			// it with Dates.toSqlDate before binding.
			Object queryObj = DbHelper.callFunction(getConnection(), GetQueryProcedure_FullMode,
			        dataFilterKey.getObjectID(), dataFilterKey.getVersion(), argumentArray,
			        this.maxRowLength);

			if (queryObj == null) {
				return null;
			}

			return queryObj.toString();
		} catch (Exception ex) {
			// handleException always throws; the return after it only satisfies the compiler,
			// which cannot see that.
			handleException(ex);
			return null;
		} finally {
			ConnectionFactory.cleanUp(statement, resultSet);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// //// helpers
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	private String[] getCursorColumnNames(ResultSet cursorResultSet) throws SQLException {
		// The array has one extra slot so that index i matches JDBC's 1-based column i, and slot 0
		// stays null. With three columns the length is 4 and entries 1 to 3 hold the names.
		ResultSetMetaData metaData = cursorResultSet.getMetaData();
		String[] columnNames = new String[metaData.getColumnCount() + 1];
		for (int i = 1; i < columnNames.length; i++) {
			columnNames[i] = metaData.getColumnName(i);
		}
		return columnNames;
	}

	/**
	 * Each row is added to the list before its values are set. The loop starts at 1 to skip the
	 * unused slot 0 of columnNames.
	 */
	private void fillResults(ResultSet cursorResultSet, List<RawClassData> result,
	        String[] columnNames) throws SQLException {
		while (cursorResultSet.next()) {
			RawClassData data = new RawClassData();
			result.add(data);

			for (int i = 1; i < columnNames.length; i++) {
				data.setAttributeValue(new AttributeValue(columnNames[i], cursorResultSet
				        .getObject(i)));
			}
		}
	}

	/**
	 * Binds, in order, the cursor out parameter, the filter object id, the version as an SQL date,
	 * the argument collection and the row limit, matching the five placeholders of
	 * ExecuteSql_FullMode.
	 */
	private OracleCallableStatement prepareStatement_GetClassRecords(ObjectEntityKey dataFilterKey,
	        OracleCallableStatement statement, ParameterValue[] arguments) throws Exception {
		ARRAY argumentArray = toArgumentArray(arguments);

		statement = (OracleCallableStatement) getConnection().prepareCall(ExecuteSql_FullMode);

		statement.registerOutParameter(1, OracleTypes.CURSOR);
		statement.setString(2, dataFilterKey.getObjectID());
		statement.setDate(3, Dates.toSqlDate(dataFilterKey.getVersion()));
		statement.setObject(4, argumentArray);

		// A null limit is sent as an SQL NULL integer rather than being left unbound.
		if (getMaxRowLength() == null) {
			statement.setNull(5, Types.INTEGER);
		} else {
			statement.setInt(5, getMaxRowLength());
		}
		return statement;
	}

	/**
	 * Uses the same binding order as the full-mode preparation, with the attribute name inserted
	 * as parameter 5, so the row limit moves to parameter 6.
	 */
	private OracleCallableStatement prepareStatement_GetAttribute(ObjectEntityKey dataFilterKey,
	        String attributeName, ParameterValue[] arguments) throws Exception {
		ARRAY argumentArray = toArgumentArray(arguments);
		OracleCallableStatement statement = (OracleCallableStatement) getConnection()
		        .prepareCall(ExecuteSql_AttributeMode);

		statement.registerOutParameter(1, OracleTypes.CURSOR);
		statement.setString(2, dataFilterKey.getObjectID());
		statement.setDate(3, Dates.toSqlDate(dataFilterKey.getVersion()));
		statement.setObject(4, argumentArray);
		statement.setString(5, attributeName);

		if (getMaxRowLength() == null) {
			statement.setNull(6, Types.INTEGER);
		} else {
			statement.setInt(6, getMaxRowLength());
		}
		return statement;
	}

	/**
	 * Never returns normally. An SQLException is replaced by the mapped exception when
	 * SOLExceptionConverter knows its error code (20001 to 20005); otherwise it is rethrown
	 * unchanged. Any other exception is rethrown as is.
	 */
	private void handleException(Exception ex) throws Exception {
		if (ex instanceof SQLException) {
			Exception newEx = SOLExceptionConverter.convert((SQLException) ex);

			if (newEx == null) {
				newEx = ex;
			}

			throw newEx;
		}

		throw ex;
	}

	/**
	 * Converts each ParameterValue's map into a struct of the argument type and wraps the structs
	 * in the collection type. Null or empty arguments give an empty collection, not SQL NULL.
	 */
	private ARRAY toArgumentArray(ParameterValue[] arguments) throws SQLException {
		if (arguments == null) {
			arguments = new ParameterValue[0];
		}

		STRUCT[] argumentStructArray = new STRUCT[arguments.length];

		for (int i = 0; i < arguments.length; i++) {
			argumentStructArray[i] = new STRUCT(typeDesc, connection, arguments[i].toMap());
		}

		return new ARRAY(argumentCollectionTypeDesc, connection, argumentStructArray);
	}

	/**
	 * Creates both descriptors on the first call only, using the current connection, and later
	 * calls reuse them. Both are assigned together, so testing one of them is enough.
	 */
	private void initializeTypes() throws Exception {
		if (argumentCollectionTypeDesc == null) {
			argumentCollectionTypeDesc = ArrayDescriptor.createDescriptor(
			        ArgumentCollectionTypeName, connection);

			typeDesc = StructDescriptor.createDescriptor(ArgumentTypeName, connection);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// //// IConnectionRequired
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void setConnection(Connection connection) {
		// Any non-null connection must be an OracleConnection, or the cast throws
		// ClassCastException.
		this.connection = connection == null ? null : (OracleConnection) connection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
