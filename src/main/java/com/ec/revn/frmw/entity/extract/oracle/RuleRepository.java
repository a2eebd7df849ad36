/*
 * Reads, inserts and bulk-deletes the rules of a data filter in the revn_data_filter_rule table,
 * on top of SqlEntityRepositoryBase. A rule belongs to one filter version, so reads and inserts
 * carry the filter's DAYTIME alongside its code, and a rule row is keyed by object id, daytime and
 * rule number. Inserts and deletes resolve the filter code to OBJECT_ID in the database through
 * ec_revn_data_filter.object_id_by_uk. Group numbers are optional and round-trip as SQL NULL.
 */
package com.ec.revn.frmw.entity.extract.oracle;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.extract.DataFilter;
import com.ec.revn.frmw.entity.extract.Operator;
import com.ec.revn.frmw.entity.extract.Rule;
import com.ec.revn.frmw.entity.extract.RuleKey;
import com.ec.revn.frmw.entity.extract.ValueCategory;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.NumberValue;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <p>
 * Repository for rules of a data filter.
 * </p>
 */
@Deprecated
class RuleRepository extends SqlEntityRepositoryBase<RuleKey, Rule> {
	
    private static final String tableName = "revn_data_filter_rule";

    /**
     * Binds eight values in this column order, the first being the filter code rather than its id.
     * FILTER_RULE_NUMBER is not supplied by this insert.
     */
    private static final String insertSql = "insert into " 
    		+ tableName + " (OBJECT_ID, DAYTIME, ATTRIBUTE_NAME, OP, VALUE_CATEGORY, " +
            "VALUE, GROUP_NO, CREATED_BY) values (ec_revn_data_filter.object_id_by_uk(?), ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Matches on object id only, so the rules of every DAYTIME version of the filter are removed
     * together.
     */
    private static final String deleteAllSql = "delete from " + tableName + 
    	" where OBJECT_ID = ec_revn_data_filter.object_id_by_uk(?)";
    
    /**
     * A format string: %s receives the ISO text of the filter daytime. The mask expects
     * year-month-day, a literal T, then 24-hour time, so DateHelper.toIsoDate must produce that
     * shape for TO_DATE to parse it.
     */
    private static final String toDateStatement = "TO_DATE('%s', 'YYYY-MM-DD\"T\"HH24:MI:SS')";

    // -----------------------------------------------------------------------------------------------------------------
    // ctors
    // -----------------------------------------------------------------------------------------------------------------

    public RuleRepository(Connection connection) {
        super(connection);
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // SqlEntityRepositoryBase
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected SqlBuilderBase buildCondition(RuleKey key) throws Exception {
        // Three columns together identify one rule: the filter object id, the version daytime and
        // the rule number.
        ConditionBuilder builder = new ConditionBuilder();
        
		builder.equalsTo("OBJECT_ID", new StringValue(key.getParentObjectID()))
			.and()
			.equalsTo("DAYTIME", new DateValue(key.getDaytime()))
			.and()
			.equalsTo("FILTER_RULE_NUMBER", new NumberValue(key.getRuleNumber()));

        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, Rule data) throws Exception {
		statement.setString(1, data.getFilter().getCode());
		// DAYTIME comes from the owning filter, not the rule, so every rule inserted for a filter
		// takes that filter's version.
		statement.setDate(2, new Date(data.getFilter().getDaytime().getTime()));
		statement.setString(3, data.getAttributeName());
		statement.setString(4, data.getOperator().getCode());
		statement.setString(5, data.getValueCategory().getCode());
		statement.setString(6, data.getValue());

		// A missing group number is stored as SQL NULL, and readRecord maps it back to null.
		if (data.getGroupNumber() == null) {
			statement.setNull(7, Types.NUMERIC);
		} else {
			statement.setLong(7, data.getGroupNumber());
		}

		statement.setString(8, ECSessionContext.getUserId());
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        return getConnection().prepareStatement(insertSql);
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------------------------------------------------
    
    public GetActionResult<Rule> get(DataFilter dataFilter) throws Exception {
		// Loads the rules of one filter version. OBJECT_ID must match the id resolved from the
		// code, and DAYTIME must match the filter's daytime; both are written into the condition
		// as SQL text.
		ConditionBuilder sql = new ConditionBuilder();

		// The daytime becomes TO_DATE text rather than a bound value because the condition is
		// assembled as text.
		String versionStr = DateHelper.toIsoDate(dataFilter.getDaytime());
		String versionStrToDate = String.format(toDateStatement, versionStr);

		// The code is embedded in a SQL literal, so single quotes are doubled.
		String dataFilterCode = dataFilter.getCode() == null ? null : dataFilter.getCode().replace("'", "''");

		sql.equalsTo("OBJECT_ID", String.format("ec_revn_data_filter.object_id_by_uk('%s')", dataFilterCode))
				.and().equalsTo("DAYTIME", versionStrToDate);

		return get(sql);
    }
    
    @Override
    public void update(Rule obj) throws Exception {
    	// Updates are not supported for this entity.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(Rule value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(RuleKey ruleKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public RuleKey getKey(Rule object) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isBulkUpdateSupported() {
    	return true;
    }
    
	@Override
	protected Rule readRecord(ResultSet resultSet) throws SQLException {
		Rule item = new Rule();

		// The rule number is read first because the key built below reuses it.
		item.setRuleNumber(resultSet.getLong("FILTER_RULE_NUMBER"));
		item.setAttributeName(resultSet.getString("ATTRIBUTE_NAME"));
		item.setOperator(Codes.parse(Operator.class, resultSet.getString("OP")));
		item.setValueCategory(Codes.parse(
				ValueCategory.class,
				resultSet.getString("VALUE_CATEGORY")));
		item.setValue(resultSet.getString("VALUE"));
		// getInt returns 0 for a NULL GROUP_NO, so wasNull is checked to read a rule stored
		// without a group back with no group.
		int groupNo = resultSet.getInt("GROUP_NO");
		item.setGroupNumber(resultSet.wasNull() ? null : Integer.valueOf(groupNo));

		// The key is built from the row's stored OBJECT_ID and DAYTIME, the same columns
		// buildCondition compares.
		item.setKey(new RuleKey(resultSet.getString("OBJECT_ID"), resultSet
				.getDate("DAYTIME"), item.getRuleNumber()));

		return item;
	}
	
	/**
	 * Checks the connection, binds the filter code and closes the statement in finally. An error
	 * from the delete propagates to the caller.
	 */
	public void deleteAll(String dataFilterCode) throws Exception {
		ConnectionHelper.checkConnection(this);

		PreparedStatement statement = null;

		try {
			statement = getConnection().prepareStatement(deleteAllSql);
			statement.setString(1, dataFilterCode);
			statement.execute();
		} finally {
			ConnectionFactory.cleanUp(statement, null);
		}
	}
}
