/*
 * Stores the data filter parameter values of a class-data mapping setup in
 * journal_map_data_ext_setup, one row per parameter name under a mapping ID and version date. Rows
 * are read through the base class with conditions built here. getAll loads every parameter of one
 * mapping version, and ClassDataMappingSetupRepository calls it while reading each setup and then
 * attaches the owner. Inserts are supplied to the base class through createInsertStatement and
 * fillInsertStatement, which take the mapping ID and version from the owning setup. Three delete
 * statements remove one parameter, one version, or all versions of a mapping.
 */
package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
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
import java.sql.SQLException;

@Deprecated
/**
 * Implements logic for performing database operations for saving / loading single parameter value on the data filter.
 */
public class DataFilterParameterValueInfoRepository
        extends SqlEntityRepositoryBase<DataFilterParameterValueInfoKey, DataFilterParameterValueInfo> {

    /**
     * Placeholders in order: mapping ID, version date, parameter name, value-type code, raw value,
     * user ID; fillInsertStatement binds them in exactly this order.
     */
    private static final String insertSql = "INSERT INTO journal_map_data_ext_setup (object_id, daytime, parameter_name, "
            + "value_category, value, created_by) values (?, ?, ?, ?, ?, ?)";

    /**
     * Delete scopes, from narrowest to widest: deleteSql by ID, version and parameter name;
     * deleteAllSql by ID and version; deleteAllVersionsSql by ID alone.
     */
    private static final String deleteSql = "DELETE FROM journal_map_data_ext_setup WHERE object_id = ? AND daytime = ? AND parameter_name = ?";
    private static final String deleteAllSql = "DELETE FROM journal_map_data_ext_setup where OBJECT_ID = ? and daytime = ?";
    private static final String deleteAllVersionsSql = "DELETE FROM journal_map_data_ext_setup where OBJECT_ID = ?";

    private static final String tableName = "journal_map_data_ext_setup";

    /**
     * Column names shared by readRecord, buildCondition and getAll.
     */
    public static final String ColumnName_ValueType = "value_category";
    public static final String ColumnName_ParameterName = "parameter_name";
    public static final String ColumnName_Value = "value";
    public static final String ColumnName_ObjectID = "OBJECT_ID";
    public static final String ColumnName_Date = "DAYTIME";

    /**
     * Protected, so it is reachable from this package and from subclasses;
     * ClassDataMappingSetupRepository creates one in its own constructor.
     */
    protected DataFilterParameterValueInfoRepository(Connection connection) {
        super(connection);
    }

    @Override
    protected SqlBuilderBase buildCondition(DataFilterParameterValueInfoKey key) throws Exception {
        // Selects a single named parameter of one mapping version by adding the parameter name to
        // the mapping ID and version.
        ConditionBuilder builder = new ConditionBuilder();
        builder
                .equalsTo(ColumnName_ObjectID, new StringValue(key.getParentObjectID()))
                .and()
                .equalsTo(ColumnName_Date, new DateValue(key.getDaytime()))
                .and()
                .equalsTo("PARAMETER_NAME", new StringValue(key.getParameterName()));

        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, DataFilterParameterValueInfo value) throws Exception {
        // The owner and its version must be set. readRecord leaves the owner unset, so a loaded
        // parameter needs setOwner, as ClassDataMappingSetupRepository.readRecord calls, before it
        // can be inserted.
        statement.setString(1, value.getOwner().getJournalMappingID());
        statement.setDate(2, new java.sql.Date(value.getOwner().getJournalMappingVersion().getTime()));
        statement.setString(3, value.getParameterName());
        // valueType must be non-null; readRecord parses the stored code back with Codes.parse.
        statement.setString(4, value.getValueType().getCode());
        statement.setString(5, value.getRawValue());
        statement.setString(6, ECSessionContext.getUserId());
    }

    @Override
    protected PreparedStatement createInsertStatement() throws SQLException, Exception {
        // Each call prepares a new statement from insertSql on the current connection.
        return this.getConnection().prepareStatement(insertSql);
    }

    @Override
    protected DataFilterParameterValueInfo readRecord(ResultSet resultSet) throws Exception {
        // The owner is not set here; the key carries the mapping ID and version instead.
        DataFilterParameterValueInfo item = new DataFilterParameterValueInfo();
        item.setParameterName(resultSet.getString(ColumnName_ParameterName));
        // The stored code, for example FIXED_VALUE, is parsed back to the matching
        // DataFilterParameterValueType constant.
        item.setValueType(Codes.parse(DataFilterParameterValueType.class, resultSet.getString(ColumnName_ValueType)));
        item.setRawValue(resultSet.getString(ColumnName_Value));
        item.setKey(
                new DataFilterParameterValueInfoKey(
                        resultSet.getString(ColumnName_ObjectID),
                        resultSet.getDate(ColumnName_Date),
                        item.getParameterName()));

        return item;
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }

    /**
     * Performs bulk loading of all data filter parameter values.
     * @param parentEntityKey non-null parent entity key.
     * @return
     */
    public GetActionResult<DataFilterParameterValueInfo> getAll(EntityKey parentEntityKey) throws Exception {
        Guard.ensureArgumentIsNotNull("parentEntityKey", parentEntityKey);

        // Any EntityKey other than a DataEntityKey makes this cast throw ClassCastException.
        DataEntityKey typedParentKey = (DataEntityKey)parentEntityKey;
        ConditionBuilder condition = new ConditionBuilder();
        // Unlike buildCondition, this leaves out the parameter name, so every parameter of that
        // mapping ID and version comes back. For a key with mapping ID M1 and one version date,
        // all M1 parameter rows on that date are returned.
        condition
                .equalsTo(ColumnName_ObjectID, new StringValue(typedParentKey.getParentObjectID()))
                .and()
                .equalsTo(ColumnName_Date, new DateValue(typedParentKey.getDaytime()));
        return this.get(condition);
    }

    @Override
    public void update(DataFilterParameterValueInfo obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(DataFilterParameterValueInfo value) throws Exception {
        ConnectionHelper.checkConnection(this);
        Guard.ensureArgumentIsNotNull("value", value);

        PreparedStatement statement = null;
        try {
            statement = this.getConnection().prepareStatement(deleteSql);
            // Requires an owner with a non-null version, just as fillInsertStatement does.
            statement.setString(1, value.getOwner().getJournalMappingID());
            statement.setDate(2, new java.sql.Date(value.getOwner().getJournalMappingVersion().getTime()));
            statement.setString(3, value.getParameterName());
            // execute returns false for a DELETE, so the result comes from getUpdateCount: it is
            // true when a row for this owner's mapping ID, version and parameter name existed.
            statement.execute();
            return statement.getUpdateCount() > 0;
        } finally {
            ConnectionFactory.cleanUp(statement, null);
        }
    }

    @Override
    public boolean deleteByKey(DataFilterParameterValueInfoKey dataFilterParameterValueInfoKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public DataFilterParameterValueInfoKey getKey(DataFilterParameterValueInfo object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBulkUpdateSupported() {
        // ClassDataMappingSetupRepository.add relies on this when it wraps parameter inserts in
        // beginBulkUpdate and endBulkUpdate.
        return true;
    }

    /**
     * Deletes all data filter parameters setup by journal mapping ID and version.
     * @param journalMappingID
     * @param journalMappingVersion
     */
    public void deleteAll(String journalMappingID, java.util.Date journalMappingVersion) throws Exception {
        ConnectionHelper.checkConnection(this);

        // Both arguments are required. No row count is returned, so deleting nothing is not
        // reported.
        Guard.ensureArgumentIsNotNull("journalMappingID", journalMappingID);
        Guard.ensureArgumentIsNotNull("journalMappingVersion", journalMappingVersion);

        PreparedStatement statement = null;
        try {
            statement = this.getConnection().prepareStatement(deleteAllSql);
            statement.setString(1, journalMappingID);
            statement.setDate(2, new java.sql.Date(journalMappingVersion.getTime()));

            statement.execute();
        } finally {
            ConnectionFactory.cleanUp(statement, null);
        }
    }

    /**
     * Deletes all data filter parameters setup by parent mapping ID.
     * @param journalMappingID
     */
    public void deleteAll(String journalMappingID) throws Exception {
        ConnectionHelper.checkConnection(this);
        // Only null is rejected, so an empty ID passes this guard;
        // ClassDataMappingSetupRepository.deleteAll rejects empty input before calling here.
        Guard.ensureArgumentIsNotNull("journalMappingID", journalMappingID);

        PreparedStatement statement = null;
        try {
            // Matches the mapping ID alone, so rows of every version are removed.
            statement = this.getConnection().prepareStatement(deleteAllVersionsSql);
            statement.setString(1, journalMappingID);

            statement.execute();
        } finally {
            ConnectionFactory.cleanUp(statement, null);
        }
    }
}
