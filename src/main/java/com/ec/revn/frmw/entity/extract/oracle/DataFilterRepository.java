/*
 * Reads, adds and ends data filter records on top of SqlEntityRepositoryBase, and addresses each
 * filter version by an ObjectEntityKey made of object ID and version daytime. Key lookups by code
 * or ID pick the version whose daytime-to-end-date window covers a given date. Object ID, code and
 * class to read come from single-argument database functions run as scalar queries. add writes the
 * filter row, then its rules and parameters through two child repositories, and only then fetches
 * the object ID by code to build the key. delete(String) removes the children before ending the
 * filter row, and readRecord loads the children for every filter it builds.
 */
package com.ec.revn.frmw.entity.extract.oracle;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.FlushOption;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.extract.DataFilter;
import com.ec.revn.frmw.entity.extract.Parameter;
import com.ec.revn.frmw.entity.extract.Rule;
import com.ec.revn.frmw.entity.extract.ValueCategory;
import com.ec.revn.frmw.entity.extract.VersionHandlingMethod;
import com.ec.revn.frmw.entity.extract.VersionRule;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.model.ejb.util.DatabaseCall;
import com.ec.revn.frmw.model.ejb.util.DatabaseCallType;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.Guard;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

/**
 * Repository for data filters
 */
@Deprecated
public class DataFilterRepository extends SqlEntityRepositoryBase<ObjectEntityKey, DataFilter> {
	/**
	 * getUnderlyingTableName hands this name to the base class, and insertSql and deleteSql target
	 * it directly.
	 */
	private static final String tableName = "ov_revn_data_filter";

	/**
	 * Sixteen placeholders in column order; insertRecord binds 1 to 16, with 8 to 14 carrying the
	 * version rule. OBJECT_ID is not among the columns, so add looks it up by code after the
	 * insert.
	 */
	private static final String insertSql = "insert into " + tableName + " (CODE, NAME, " +
			"OBJECT_START_DATE, OBJECT_END_DATE, DAYTIME, END_DATE, DESCRIPTION, " +
			"VER_RULE, VER_RULE_VAL_CATE, VER_RULE_VAL, VER_ATTRIBUTE, VER_RULE_END_VAL_CATE, " +
			"VER_RULE_END_VAL,VER_END_ATTRIBUTE, CLASS_TO_READ, CREATED_BY) values " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Ends the filter instead of removing the row: setting the object end date equal to the start
	 * date leaves it with a zero-length lifetime.
	 */
	private static final String deleteSql = "update " + tableName + " set object_end_date = object_start_date where object_id = ?";

	/**
	 * Placeholders 2 to 4 all take the same date. A version matches when it starts on or before
	 * that date and ends after it, and nvl turns an open end date into date + 1, so an open end
	 * never excludes it. Example: for 1 March, a version starting 1 January with no end date gives
	 * 1 Jan <= 1 Mar and 2 Mar > 1 Mar, so it matches.
	 */
	private static final String findKeyByCodeSql =
			"select revn_data_filter_version.object_id, revn_data_filter_version.daytime " +
					"from revn_data_filter, revn_data_filter_version " +
					"where revn_data_filter.object_id = revn_data_filter_version.object_id " +
					"and revn_data_filter.object_code = ? " +
					"and revn_data_filter_version.daytime <= ? " +
					"and nvl(revn_data_filter_version.end_date, ? + 1) > ?";

	/**
	 * Same window test as findKeyByCodeSql, run on the version table alone because the object ID
	 * is already known.
	 */
	private static final String findKeyByIdSql =
			"select object_id, daytime " +
					"from revn_data_filter_version " +
					"where object_id = ? " +
					"and daytime <= ? " +
					"and nvl(end_date, ? + 1) > ?";

	/**
	 * Each of the three functions is called through DatabaseCall as a scalar query with exactly
	 * one argument.
	 */
	private static final String getClassToReadFunction = "ec_revn_data_filter.class_to_read";

	private static final String getObjectIDFunction = "ec_revn_data_filter.object_id_by_uk";

	private static final String getObjectCodeFunction = "ec_revn_data_filter.object_code";

	/**
	 * Child repositories for a filter's rules and parameters. They get this repository's
	 * connection at construction and again in setConnection, and take part in insert, read and
	 * delete.
	 */
	private RuleRepository ruleProvider;
	private ParameterRepository parameterProvider;

	public DataFilterRepository(Connection connection) {
		super(connection);

		ruleProvider = new RuleRepository(connection);
		parameterProvider = new ParameterRepository(connection);
	}

	/**
	 * Finds the key for a code & daytime. From the resulting key
	 * the corresponding entity can be loaded
	 * @param code The code of the data filter
	 * @param daytime The time for which the key should be fetched
	 * @return The found key, or else null
	 */
	public ObjectEntityKey findKeyByCode(String code, Date daytime) throws Exception {
		ConnectionHelper.checkConnection(this);
		PreparedStatement stmt = getConnection().prepareStatement(findKeyByCodeSql);
		try {
			stmt.setString(1, code);
			// The one daytime fills all three date placeholders; a null daytime throws
			// NullPointerException here, before the query runs.
			stmt.setDate(2, new java.sql.Date(daytime.getTime()));
			stmt.setDate(3, new java.sql.Date(daytime.getTime()));
			stmt.setDate(4, new java.sql.Date(daytime.getTime()));

			ResultSet rs = stmt.executeQuery();

			// Only the first row is read, and the query sets no order.
			if(!rs.next()) {
				return null;
			}

			return new ObjectEntityKey(rs.getString("object_id"), rs.getDate("daytime"));
		} finally {
			// Runs on every path, including the early null return; closing the statement also
			// closes its result set under JDBC.
			ConnectionFactory.cleanUp(stmt, null);
		}
	}

	/**
	 * Gets the code belonging to the specified dataFilterID.
	 * Returns null when no ID exists.
	 * @param dataFilterID The ID of the data filter
	 * @return The code as a string
	 */
	public String getCodeByID(String dataFilterID)  throws Exception {
		DatabaseCall call = new DatabaseCall(DatabaseCallType.ScalarQuery, getObjectCodeFunction, dataFilterID);

		return StringUtility.convertToString(call.execute(getConnection()), null);

	}

	/**
	 * Finds the key for a ID & daytime. From the resulting key
	 * the corresponding entity can be loaded
	 * @param id The ID of the data filter
	 * @param daytime The time that has to be between start and end date
	 * @return The found key, or else null
	 */
	public ObjectEntityKey findKeyByID(String id, Date daytime) throws Exception {
		ConnectionHelper.checkConnection(this);

		PreparedStatement stmt = getConnection().prepareStatement(findKeyByIdSql);
		try {
			stmt.setString(1, id);
			stmt.setDate(2, new java.sql.Date(daytime.getTime()));
			stmt.setDate(3, new java.sql.Date(daytime.getTime()));
			stmt.setDate(4, new java.sql.Date(daytime.getTime()));

			ResultSet rs = stmt.executeQuery();

			if(!rs.next()) {
				return null;
			}

			return new ObjectEntityKey(rs.getString("object_id"), rs.getDate("daytime"));
		} finally {
			ConnectionFactory.cleanUp(stmt, null);
		}
	}

	@Override
	protected SqlBuilderBase buildCondition(ObjectEntityKey key) throws Exception {
		// Addresses a single version: OBJECT_ID equal to the key's object ID and DAYTIME equal to
		// the key's version date.
		ConditionBuilder builder = new ConditionBuilder();

		builder
				.equalsTo("OBJECT_ID", new StringValue(key.getObjectID()))
				.and()
				.equalsTo("DAYTIME", new DateValue(key.getVersion()));

		return builder;
	}

	/**
	 * add goes through insertRecord rather than the base-class statement hooks, so both insert
	 * hooks throw.
	 */
	@Override
	protected void fillInsertStatement(PreparedStatement statement, DataFilter value) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected PreparedStatement createInsertStatement() throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * The order is required: the row and its children are written first, then the object ID is
	 * looked up by code, and only then can the key be built from that ID and the filter's daytime.
	 */
	@Override
	public void add(DataFilter value) throws Exception {
		insertRecord(value);
		value.setObjectID(getObjectID(value.getCode()));
		value.setKey(new ObjectEntityKey(value.getObjectID(), value.getDaytime()));
	}

	@Override
	public void update(DataFilter obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * add uses this to learn the ID of a filter it has just inserted, looking it up only by code.
	 */
	public String getObjectID(String dataFilterCode) throws Exception {
		DatabaseCall call = new DatabaseCall(DatabaseCallType.ScalarQuery, getObjectIDFunction, dataFilterCode);

		return StringUtility.convertToString(call.execute(getConnection()), null);
	}

	@Override
	public boolean delete(DataFilter value) throws Exception {
		// A null filter is rejected up front; otherwise the call passes the filter's object ID to
		// delete(String).
		Guard.ensureArgumentIsNotNull("value", value);
		return delete(value.getObjectID());
	}

	@Override
	public boolean deleteByKey(ObjectEntityKey objectEntityKey) throws Exception {
		// Deleting by key is not available; callers go through delete(DataFilter) or
		// delete(String).
		throw new NotImplementedException();
	}

	@Override
	public ObjectEntityKey getKey(DataFilter object) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Deletes the rules and parameters of the datafilter and ends the datafilter itself.
	 * @param dataFilterID Identifies the datafilter to delete
	 */
	public boolean delete(String dataFilterID) throws Exception {
		ConnectionHelper.checkConnection(this);
		PreparedStatement stmt = null;

		// The rules and parameters are deleted first, outside the try, so if either call throws,
		// the filter row is left untouched.
		ruleProvider.deleteAll(dataFilterID);
		parameterProvider.deleteAll(dataFilterID);

		try {
			stmt = getConnection().prepareStatement(deleteSql);
			stmt.setString(1, dataFilterID);
			// True when at least one row was ended. An unknown ID gives false, but the child
			// deletes for that ID have already run.
			return stmt.executeUpdate() > 0;
		} finally {
			ConnectionFactory.cleanUp(stmt, null);
		}
	}

	@Override
	public boolean isBulkUpdateSupported() {
		return false;
	}

	/**
	 * Get the class that needs to be extracted.
	 * @param key Identifies the datafilter
	 * @return Class that needs to be extracted.
	 */
	public String getClassToRead(ObjectEntityKey key) throws Exception {
		// Only the key's object ID reaches the database function; the version date in the key is
		// not used.
		Guard.ensureArgumentIsNotNull("key", key);

		DatabaseCall call = new DatabaseCall(DatabaseCallType.ScalarQuery, getClassToReadFunction, key.getObjectID());

		return StringUtility.convertToString(call.execute(getConnection()), null);
	}

	@Override
	protected String getUnderlyingTableName() {
		return tableName;
	}

	@Override
	protected DataFilter readRecord(ResultSet resultSet) throws Exception {
		// The filter's ID and dates are set before the child repositories are queried, because
		// they receive this partly built filter.
		DataFilter data = new DataFilter();

		data.setObjectID(resultSet.getString("OBJECT_ID"));
		data.setCode(resultSet.getString("CODE"));
		data.setName(resultSet.getString("NAME"));
		data.setDaytime(resultSet.getDate("DAYTIME"));
		data.setEndDate(resultSet.getDate("END_DATE"));
		data.setObjectStartDate(resultSet.getDate("OBJECT_START_DATE"));
		data.setObjectEndDate(resultSet.getDate("OBJECT_END_DATE"));
		data.setDescription(resultSet.getString("DESCRIPTION"));
		data.setClassToRead(resultSet.getString("CLASS_TO_READ"));

		VersionRule versionRule = new VersionRule();
		// VER_RULE and the two category columns are parsed with Codes.parse into
		// VersionHandlingMethod and ValueCategory values; the other four version columns are
		// copied as plain strings.
		versionRule.setHandlingMethod(Codes.parse(VersionHandlingMethod.class, resultSet.getString("VER_RULE")));
		versionRule.setVersionStartAttribute(resultSet.getString("VER_ATTRIBUTE"));
		versionRule.setVersionFromValue(resultSet.getString("VER_RULE_VAL"));
		versionRule.setVersionFromValueCategory(Codes.parse(ValueCategory.class, resultSet.getString("VER_RULE_VAL_CATE")));
		versionRule.setVersionEndAttribute(resultSet.getString("VER_END_ATTRIBUTE"));
		versionRule.setVersionToValue(resultSet.getString("VER_RULE_END_VAL"));
		versionRule.setVersionToValueCategory(Codes.parse(ValueCategory.class, resultSet.getString("VER_RULE_END_VAL_CATE")));

		// Rules are appended to the filter's existing list and parameters are merged into its map,
		// so anything already held there is kept.
		GetActionResult<Rule> rules = ruleProvider.get(data);
		data.getRules().addAll(rules.getResult());

		GetActionResult<Parameter> parameters = parameterProvider.get(data);
		data.getParameters().putAll(parameters.getResult());

		data.setVersionRule(versionRule);

		return data;
	}

	private void insertRecord(DataFilter data) throws Exception {
		// The object start date and daytime must be set, or NullPointerException is thrown before
		// the insert runs. The two end dates may be null and are then bound as SQL NULL.
		ConnectionHelper.checkConnection(this);
		PreparedStatement insertStmt = getConnection().prepareStatement(insertSql);

		try {
			insertStmt.setString(1, data.getCode());
			insertStmt.setString(2, data.getName());
			insertStmt.setDate(3, new java.sql.Date(data.getObjectStartDate().getTime()));
			insertStmt.setDate(4, data.getObjectEndDate() != null ? new java.sql.Date(data.getObjectEndDate().getTime()) : null);
			insertStmt.setDate(5, new java.sql.Date(data.getDaytime().getTime()));
			insertStmt.setDate(6, data.getEndDate() != null ? new java.sql.Date(data.getEndDate().getTime()) : null);
			insertStmt.setString(7, data.getDescription());

			VersionRule versionRule = data.getVersionRule();
			// When a version rule is present, only its two categories are null-checked; its
			// strings are bound as they are, so nulls are written as SQL NULL.
			if (versionRule != null) {
				insertStmt.setString(8, versionRule.getHandlingMethod().getCode());
				insertStmt.setString(9, versionRule.getVersionFromValueCategory() == null ? null : versionRule.getVersionFromValueCategory().getCode());
				insertStmt.setString(10, versionRule.getVersionFromValue());
				insertStmt.setString(11, versionRule.getVersionStartAttribute());
				insertStmt.setString(12, versionRule.getVersionToValueCategory() == null ? null : versionRule.getVersionToValueCategory().getCode());
				insertStmt.setString(13, versionRule.getVersionToValue());
				insertStmt.setString(14, versionRule.getVersionEndAttribute());
			} else {
				// Version rule columns still need a bound value
				for (int index = 8; index <= 14; index++) {
					insertStmt.setString(index, null);
				}
			}

			insertStmt.setString(15, data.getClassToRead());
			// CREATED_BY comes from the session's user ID, not from the filter.
			insertStmt.setString(16, ECSessionContext.getUserId());

			insertStmt.executeUpdate();

			// The children are added only after the filter row has been inserted. Each child
			// repository is wrapped in beginBulkUpdate with FlushOption.Manual and endBulkUpdate.
			ruleProvider.beginBulkUpdate(FlushOption.Manual);
			parameterProvider.beginBulkUpdate(FlushOption.Manual);

			for (Rule rule : data.getRules()) {
				ruleProvider.add(rule);
			}

			for (Parameter parameter : data.getParameters()) {
				parameterProvider.add(parameter);
			}

			ruleProvider.endBulkUpdate();
			parameterProvider.endBulkUpdate();
		} finally {
			ConnectionFactory.cleanUp(insertStmt, null);
		}
	}

	@Override
	public void setConnection(Connection connection) {
		// Keeps both child repositories on this repository's connection; the null checks let this
		// run while the child fields are still unassigned.
		super.setConnection(connection);

		if(parameterProvider != null) { parameterProvider.setConnection(connection); }
		if(ruleProvider != null) { ruleProvider.setConnection(connection); }
	}
}
