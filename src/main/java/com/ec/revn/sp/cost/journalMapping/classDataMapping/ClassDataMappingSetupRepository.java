/*
 * Loads and saves class-data mapping setups in journal_mapping_data_ext and keeps their data
 * filter parameter values in step through an owned DataFilterParameterValueInfoRepository that
 * shares this repository's connection. Reading a setup row also loads its parameters by the same
 * object ID and daytime and links each one to the setup. add inserts the setup row and then its
 * parameters, while delete and deleteAll remove parameter rows first and setup rows second.
 * Updates, key lookup, deleteByKey and the base-class insert hooks all throw instead of working.
 */
package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.FlushOption;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.sp.cost.JournalEntryValueType;
import com.ec.revn.util.Guard;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

@Deprecated
/**
 * Implements loading / saving capabilities for {@link ClassDataMappingSetup} instances.
 */
public class ClassDataMappingSetupRepository extends SqlEntityRepositoryBase<DataEntityKey, ClassDataMappingSetup> {

    /**
     * Placeholders in order: mapping ID, version date, data filter ID, value-type code, source
     * attribute, user ID. The third goes through the database function
     * ec_revn_data_filter.object_id_by_uk, so revn_data_filter_id holds that function's result,
     * and readRecord reads that result back as the data filter ID.
     */
    private static final String insertSql = "INSERT INTO journal_mapping_data_ext (object_id, daytime, revn_data_filter_id, extract_value_type, extract_attribute, created_by) values (?, ?, ec_revn_data_filter.object_id_by_uk(?), ?, ?, ?)";
    /**
     * Removes one version: the row that matches both the mapping ID and its daytime.
     */
    private static final String deleteSql = "DELETE FROM journal_mapping_data_ext WHERE object_id = ? AND daytime = ?";
    /**
     * Unlike deleteSql, this matches every version, and it takes the mapping's object ID.
     */
    private static final String deleteAllSql = "DELETE FROM journal_mapping_data_ext where OBJECT_ID = ?";
    private static final String tableName = "journal_mapping_data_ext";
    /**
     * Owned child repository for the parameter rows; setConnection keeps it on the same connection
     * as this repository.
     */
    private DataFilterParameterValueInfoRepository parameterValueInfoProvider;

    public ClassDataMappingSetupRepository(Connection connection) {
        super(connection);

        this.parameterValueInfoProvider = new DataFilterParameterValueInfoRepository(connection);
    }

    @Override
    protected ClassDataMappingSetup readRecord(ResultSet resultSet) throws Exception {
        // A null extract_value_type yields a null target attribute; otherwise the code is parsed
        // to a JournalEntryValueType and mapped to its journal entry attribute.
        String extractValueType = resultSet.getString("extract_value_type");

        ClassDataMappingSetup item = new ClassDataMappingSetup();
        item.setDataFilterID(resultSet.getString("revn_data_filter_id"));
        item.setJournalMappingID(resultSet.getString("object_id"));
        item.setJournalMappingVersion(resultSet.getDate("daytime"));
        item.setSourceAttribute(resultSet.getString("extract_attribute"));
        item.setTargetAttribute(extractValueType == null ?
                null:
                Codes.parse(JournalEntryValueType.class, extractValueType).getJournalEntryAttribute());
        // The key is the mapping ID plus version, the same pair that buildCondition matches on.
        item.setKey(new DataEntityKey(item.getJournalMappingID(), item.getJournalMappingVersion()));
        item.setRefClassName(resultSet.getString("revn_data_filter_id"));
        item.setRefAttributeName(resultSet.getString("extract_attribute"));
        item.setRefRecId(resultSet.getString("rec_id"));
        // JDBC getFloat returns 0 for a SQL NULL, so a missing rev_no reads as 0.0.
        item.setRefRevNo(resultSet.getFloat("rev_no"));
        // fill the params
        GetActionResult<DataFilterParameterValueInfo> params = parameterValueInfoProvider.getAll(
                new DataEntityKey(item.getJournalMappingID(), item.getJournalMappingVersion()));
        // Each setup row triggers its own parameter query, keyed by this row's mapping ID and
        // version. setOwner links every parameter back to the setup, because the parameter
        // repository takes the mapping ID and version from the owner when inserting or deleting.
        for (DataFilterParameterValueInfo p : params.getResult()) {
            p.setOwner(item);
            item.getParameterValues().add(p);
        }

        return item;
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }

    @Override
    public void add(ClassDataMappingSetup value) throws Exception {
        ConnectionHelper.checkConnection(this);

        PreparedStatement insertStmt = getConnection().prepareStatement(insertSql);
        try {
            insertStmt.setString(1, value.getJournalMappingID());
            // The version must be non-null: calling getTime() on null throws NullPointerException
            // before any row is inserted.
            insertStmt.setDate(2, new java.sql.Date(value.getJournalMappingVersion().getTime()));
            insertStmt.setString(3, value.getDataFilterID());
            insertStmt.setString(4, JournalEntryValueType.fromAttribute(value.getTargetAttribute()).getCode());
            insertStmt.setString(5, value.getSourceAttribute());
            insertStmt.setString(6, ECSessionContext.getUserId());

            // execute
            insertStmt.executeUpdate();

            // persist the data filter parameter values
            parameterValueInfoProvider.beginBulkUpdate(FlushOption.Manual);
            // Parameters are written only after the setup row insert succeeds, inside a
            // manual-flush bulk update on the child repository that ends once every parameter has
            // been added.
            for (DataFilterParameterValueInfo parameter : value.getParameterValues()) {
                parameterValueInfoProvider.add(parameter);
            }
            parameterValueInfoProvider.endBulkUpdate();
        } finally {
            ConnectionFactory.cleanUp(insertStmt, null);
        }
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        // add prepares and binds its own statement and does not call this hook or
        // fillInsertStatement.
        throw new UnsupportedOperationException();
    }

    @Override
    protected SqlBuilderBase buildCondition(DataEntityKey key) throws Exception {
        // Matches a DataEntityKey by mapping ID and version, the two parts readRecord puts into
        // each key.
        ConditionBuilder condition = new ConditionBuilder();
        condition
                .equalsTo("OBJECT_ID", new StringValue(key.getParentObjectID()))
                .and()
                .equalsTo("DAYTIME", new DateValue(key.getDaytime()));

        return condition;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, ClassDataMappingSetup value) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(ClassDataMappingSetup obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(ClassDataMappingSetup value) throws Exception {
        ConnectionHelper.checkConnection(this);
        Guard.ensureArgumentIsNotNull("value", value);

        PreparedStatement statement = null;

        // Parameter rows for this version are deleted before the setup row and outside the try, so
        // if that deletion throws, the setup row stays. The returned flag counts only setup rows,
        // not parameter rows.
        parameterValueInfoProvider.deleteAll(value.getJournalMappingID(), value.getJournalMappingVersion());

        try {
            statement = this.getConnection().prepareStatement(deleteSql);

            statement.setString(1, value.getJournalMappingID());
            statement.setDate(2, new java.sql.Date(value.getJournalMappingVersion().getTime()));

            // Reports whether at least one row was removed.
            return statement.executeUpdate() > 0;
        } finally {
            ConnectionFactory.cleanUp(statement, null);
        }
    }

    @Override
    public boolean deleteByKey(DataEntityKey dataEntityKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public DataEntityKey getKey(ClassDataMappingSetup object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes all data filter mapping setups by parent mapping ID.
     * @param journalMappingID
     * @return
     */
    public boolean deleteAll(String journalMappingID) throws Exception {
        ConnectionHelper.checkConnection(this);
        // Unlike the child repository's deleteAll, this rejects an empty ID as well as null.
        Guard.ensureArgumentIsNotNullOrEmpty("journalMappingID",journalMappingID);

        PreparedStatement statement = null;

        // Removes the parameter rows of every version before the setup rows, in the same order as
        // delete.
        parameterValueInfoProvider.deleteAll(journalMappingID);

        try {
            statement = this.getConnection().prepareStatement(deleteAllSql);
            statement.setString(1, journalMappingID);

            return statement.executeUpdate() > 0;
        } finally {
            ConnectionFactory.cleanUp(statement, null);
        }
    }

    @Override
    public boolean isBulkUpdateSupported() {
        // Setups are written one statement at a time, while add still runs the parameter
        // repository in bulk mode.
        return false;
    }

    @Override
    public void setConnection(Connection connection) {
        super.setConnection(connection);

        // The check covers any call that arrives before the constructor assigns the field, such as
        // one made from within super(connection).
        if (parameterValueInfoProvider != null) {
            parameterValueInfoProvider.setConnection(connection);
        }
    }
}
