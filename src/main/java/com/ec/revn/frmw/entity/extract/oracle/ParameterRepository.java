/*
 * Reads, inserts and bulk-deletes the parameter rows of a data filter in the
 * revn_data_filter_param table, on top of SqlEntityRepositoryBase. Inserts and deletes address a
 * filter by its code, which the database function ec_revn_data_filter.object_id_by_uk turns into
 * the stored OBJECT_ID, while key conditions compare OBJECT_ID directly. Only reading, inserting
 * and deleting all rows of a filter are carried out here. update and getKey throw
 * UnsupportedOperationException.
 */
package com.ec.revn.frmw.entity.extract.oracle;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.extract.DataFilter;
import com.ec.revn.frmw.entity.extract.Parameter;
import com.ec.revn.frmw.entity.extract.ParameterDataType;
import com.ec.revn.frmw.entity.extract.ParameterKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Repository for parameters of a data filter.
 * </p>
 */
@Deprecated
class ParameterRepository extends SqlEntityRepositoryBase<ParameterKey, Parameter> {

    private static final String tableName = "revn_data_filter_param";

    /**
     * Parameter 1 is the filter code, not its id. fillInsertStatement binds the four values in
     * this column order, and CREATED_BY receives the session user.
     */
    private static final String insertSql = "insert into "
    		+	tableName + " (OBJECT_ID, PARAM_NAME, PARAM_VALUE_TYPE, CREATED_BY) values " +
            "(ec_revn_data_filter.object_id_by_uk(?), ?, ?, ?) ";

    /**
     * Removes every parameter of the filter in one statement; a code that matches no rows deletes
     * nothing and is not an error.
     */
    private static final String deleteAllSql = "delete from " + tableName + 
    	" where OBJECT_ID = ec_revn_data_filter.object_id_by_uk(?)";

    // -----------------------------------------------------------------------------------------------------------------
    // ctors
    // -----------------------------------------------------------------------------------------------------------------

    public ParameterRepository(Connection connection) {
        super(connection);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // SqlEntityRepositoryBase
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected SqlBuilderBase buildCondition(ParameterKey key) throws Exception {
        // A key matches one row only through both columns together: the filter id and the
        // parameter name.
        ConditionBuilder builder = new ConditionBuilder();

        builder.equalsTo("OBJECT_ID", new StringValue(key.getDataFilterID()))
        	.and().equalsTo("PARAM_NAME", new StringValue(key.getParameterName()))
        	;

        return builder;
    }

    @Override
    public void update(Parameter obj) throws Exception {
    	// Updates are not supported for this entity.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(Parameter value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(ParameterKey parameterKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public ParameterKey getKey(Parameter object) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isBulkUpdateSupported() {
    	return true;
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // methods
    // -----------------------------------------------------------------------------------------------------------------

    public GetActionResult<Parameter> get(DataFilter dataFilter) throws Exception {
        // Loads every parameter of the given filter. Unlike deleteAll, the code is written into
        // the condition as text instead of being bound.
        ConditionBuilder sql = new ConditionBuilder();

        // The code is embedded in a SQL literal, so single quotes are doubled.
        String dataFilterCode = dataFilter.getCode() == null ? null : dataFilter.getCode().replace("'", "''");

        sql.equalsTo("OBJECT_ID",
                String.format("ec_revn_data_filter.object_id_by_uk('%s')",
                        dataFilterCode));

        return get(sql);
    }

    /**
     * Checks the connection before preparing the statement. The statement is closed in finally
     * whether or not the delete fails, and any failure propagates to the caller.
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

    // -----------------------------------------------------------------------------------------------------------------
    // SqlEntityRepositoryBase
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected Parameter readRecord(ResultSet resultSet) throws SQLException {
        // The name is set before the key because the key is built from it. PARAM_VALUE_TYPE is
        // turned into a ParameterDataType by Codes.parse.
        Parameter item = new Parameter();

        item.setDataType(Codes.parse(ParameterDataType.class, resultSet.getString("PARAM_VALUE_TYPE")));
        item.setName(resultSet.getString("PARAM_NAME"));
        item.setKey(new ParameterKey(resultSet.getString("OBJECT_ID"), item.getName()));

        return item;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, Parameter data) throws Exception {
        // The filter code goes in here, and the insert statement itself resolves it to OBJECT_ID.
        statement.setString(1, data.getFilter().getCode());
        statement.setString(2, data.getName());
        statement.setString(3, data.getDataType().getCode());
        // CREATED_BY is the user id of the current session context.
        statement.setString(4, ECSessionContext.getUserId());
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        return getConnection().prepareStatement(insertSql);
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }
}
