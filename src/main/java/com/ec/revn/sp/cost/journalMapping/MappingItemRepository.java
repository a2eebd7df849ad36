/*
 * Loads journal mapping items for a data set and period by calling a database procedure that
 * returns its rows through a cursor, and turns each row into a MappingItem. find and findFirst
 * bind the same seven parameters and differ only in the limit they pass to readRecords. readRecord
 * maps the columns and works out the copy-source and blank flags from the target columns.
 * Key-based lookups from the base class match on OBJECT_ID and DAYTIME, the same pair readRecord
 * puts into each item's key. Insert, update, delete and getKey all throw, so the repository is
 * read-only.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.entity.sql.SqlGetActionResult;
import com.ec.revn.sp.cost.JournalEntrySource;
import com.ec.revn.util.Dates;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.StringValue;
import com.ec.revn.util.sql.builder.elements.Text;
import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class MappingItemRepository extends SqlEntityRepositoryBase<ObjectEntityKey, MappingItem> implements IMappingItemRepository {

    /**
     * Built once in the static block and shared by every instance; find and findFirst both prepare
     * their call from its text and also return it with their results.
     */
    private final static SqlBuilder find1Sql;

    static {
        find1Sql = new SqlBuilder();
        // Placeholder order: 1 is the cursor out parameter, then data set, period, accrual, object
        // id, contract group id and contract id.
        find1Sql.append(new Text("begin ecdp_rr_revn_mapping.q_cost_mapping_obj(?,?,?,?,?,?,?); end;"));
    }

    public MappingItemRepository(Connection connection) {
        super(connection);
    }

    @Override
    protected String getUnderlyingTableName() {
        // Underlying table the base class reads against when it looks items up by key.
        return "OV_COST_MAPPING";
    }

    @Override
    protected SqlBuilderBase buildCondition(ObjectEntityKey key) throws Exception {
        // Matches one row version: OBJECT_ID must equal the key's object id and DAYTIME must equal
        // the key's version date, the same pair readRecord stores in each item's key.
        ConditionBuilder builder = new ConditionBuilder();
        builder
                .equalsTo("OBJECT_ID", new StringValue(key.getObjectID()))
                .and()
                .equalsTo("DAYTIME", new DateValue(key.getVersion()));
        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, MappingItem value) throws Exception {
        // Inserts are not supported, so any insert path through the base class fails with
        // NotImplementedException.
        throw new NotImplementedException();
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public GetActionResult<MappingItem> find(String dataSet, Date period, String objectID, String contractGroupID, String contractId, String accrual) throws Exception {
        CallableStatement statement = null;
        ResultSet rset_ori = null;
        ResultSet rset = null;
        List<MappingItem> result = null;
        try {
            statement = getConnection().prepareCall(find1Sql.toString());
            // The cursor must be registered before execution; the rows are read from this out
            // parameter, not from executeQuery's own result.
            statement.registerOutParameter(1, OracleTypes.CURSOR);
            statement.setString(2, dataSet);
            statement.setDate(3, Dates.toSqlDate(period));
            statement.setString(4, accrual);
            // An absent filter is bound as SQL NULL of type VARCHAR so the procedure gets NULL for
            // that argument.
            if (objectID != null)
                statement.setString(5, objectID);
            else
                statement.setNull(5, Types.VARCHAR);
            if (contractGroupID != null)
                statement.setString(6, contractGroupID);
            else
                statement.setNull(6, Types.VARCHAR);
            if (contractId != null)
                statement.setString(7, contractId);
            else
                statement.setNull(7, Types.VARCHAR);
            // This result set is kept only so it can be closed in the finally block.
            rset_ori = statement.executeQuery();
            rset = (ResultSet) statement.getObject(1);
            result = new ArrayList<MappingItem>();
            readRecords(rset, result, -1);
        } finally {
            // The cursor is closed first, then the statement and its own result set; this runs
            // even when binding or reading throws, and in that case nothing is returned.
            ConnectionFactory.cleanUp(null, rset);
            ConnectionFactory.cleanUp(statement, rset_ori);
        }
        return new SqlGetActionResult<MappingItem>(find1Sql, result);
    }

    @Override
    public GetActionResult<MappingItem> findFirst(String dataSet, Date period, String objectID, String contractGroupID, String contractId, String accrual) throws Exception {
        CallableStatement statement = null;
        ResultSet rset_ori = null;
        ResultSet rset = null;
        List<MappingItem> result = null;
        try {
            statement = getConnection().prepareCall(find1Sql.toString());
            statement.registerOutParameter(1, OracleTypes.CURSOR);
            statement.setString(2, dataSet);
            statement.setDate(3, Dates.toSqlDate(period));
            statement.setString(4, accrual);
            if (objectID != null)
                statement.setString(5, objectID);
            else
                statement.setNull(5, Types.VARCHAR);
            if (contractGroupID != null)
                statement.setString(6, contractGroupID);
            else
                statement.setNull(6, Types.VARCHAR);
            if (contractId != null)
                statement.setString(7, contractId);
            else
                statement.setNull(7, Types.VARCHAR);
            rset_ori = statement.executeQuery();
            rset = (ResultSet) statement.getObject(1);
            result = new ArrayList<MappingItem>();
            readRecords(rset, result, 1);
        } finally {
            ConnectionFactory.cleanUp(null, rset);
            ConnectionFactory.cleanUp(statement, rset_ori);
        }
        return new SqlGetActionResult<MappingItem>(find1Sql, result);
    }

    @Override
    public void update(MappingItem obj) throws Exception {
        // Updates are not supported; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(MappingItem value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(ObjectEntityKey objectEntityKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public ObjectEntityKey getKey(MappingItem object) {
        // Keys are not derived here; readRecord sets each item's key when the row is read.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBulkUpdateSupported() {
        // Tells callers not to batch updates, which fits a repository that does not update at all.
        return false;
    }

    @Override
    protected MappingItem readRecord(ResultSet resultSet) throws Exception {
        MappingItem obj = new MappingItem();
        obj.setCode(resultSet.getString("OBJECT_CODE"));
        obj.setObjectId(resultSet.getString("OBJECT_ID"));
        obj.setDaytime(resultSet.getDate("DAYTIME"));
        obj.setEndDate(resultSet.getDate("END_DATE"));
        obj.setName(resultSet.getString("NAME"));
        obj.setTargetContractId(resultSet.getString("TRG_CONTRACT_ID"));
        obj.setTargetContractGroupID(resultSet.getString("TRG_CONTRACT_GROUP_ID"));
        obj.setTargetInventoryID(resultSet.getString("INVENTORY_ID"));
        obj.setTargetContractCode(resultSet.getString("TRG_CONTRACT_CODE"));
        obj.setTargetContractGroupCode(resultSet.getString("TRG_CONTRACT_GROUP_CODE"));
        obj.setTargetFinAccountCode(resultSet.getString("TRG_FIN_ACCOUNT_CODE"));
        obj.setTargetFinWBSCode(resultSet.getString("TRG_FIN_WBS_CODE"));
        obj.setTargetFinWbsDescription(resultSet.getString("TRG_FIN_WBS_DESC"));
        obj.setTargetFinRevenueOrderCode(resultSet.getString("TRG_FIN_REVENUE_ORDER_CODE"));
        obj.setTargetFinCostCenterCode(resultSet.getString("TRG_FIN_COST_CENTER_CODE"));
        obj.setTargetDataSet(resultSet.getString("TRG_DATASET"));
        obj.setTargetTag(resultSet.getString("TAG"));
        obj.setCompanyId(resultSet.getString("COMPANY_ID"));
        obj.setLineItemKey(resultSet.getString("LINE_ITEM_KEY"));
        obj.setMaterial(resultSet.getString("MATERIAL"));
        obj.setPlant(resultSet.getString("PLANT"));
        obj.setJointVenture(resultSet.getString("JOINT_VENTURE"));
        obj.setRecoveryInd(resultSet.getString("RECOVERY_IND"));
        obj.setEquityGroup(resultSet.getString("EQUITY_GROUP"));

        obj.setTargetDebitCreditCode(resultSet.getString("TRG_DEBIT_CREDIT_CODE"));

        obj.setPostingKey(resultSet.getString("POSTING_KEY"));

        obj.setSplitShare(resultSet.getBigDecimal("SPLIT_SHARE"));

        // A null or empty target column means the source value is copied. For example, if
        // INVENTORY_ID is null, copySourceInventoryId is true and blankInventoryId below is false.
        if (StringUtility.isNullOrEmpty(resultSet.getString("INVENTORY_ID"))) {
            obj.setCopySourceInventoryId(true);
        } else {
            obj.setCopySourceInventoryId(false);
        }

        if (StringUtility.isNullOrEmpty(resultSet.getString("TRG_FIN_WBS_CODE"))) {
            obj.setCopySourceWBS(true);
        } else {
            obj.setCopySourceWBS(false);
        }

        if (StringUtility.isNullOrEmpty(resultSet.getString("TRG_FIN_ACCOUNT_CODE"))) {
            obj.setCopySourceAccount(true);
        } else {
            obj.setCopySourceAccount(false);
        }

        if (StringUtility.isNullOrEmpty(resultSet.getString("TRG_FIN_COST_CENTER_CODE"))) {
            obj.setCopySourceCostCenter(true);
        } else {
            obj.setCopySourceCostCenter(false);
        }

        if (StringUtility.isNullOrEmpty(resultSet.getString("TRG_FIN_REVENUE_ORDER_CODE"))) {
            obj.setCopySourceRevenueOrder(true);
        } else {
            obj.setCopySourceRevenueOrder(false);
        }

        // The literal BLANK, in any case, marks a target that is to be left empty. Because such a
        // value is not empty, the matching copy flag above is false; for example, TRG_FIN_WBS_CODE
        // "blank" gives copySourceWBS false and blankWBS true.
        obj.setBlankWBS("BLANK".equalsIgnoreCase(resultSet.getString("TRG_FIN_WBS_CODE")));
        obj.setBlankAccount("BLANK".equalsIgnoreCase(resultSet.getString("TRG_FIN_ACCOUNT_CODE")));
        obj.setBlankCostCenter("BLANK".equalsIgnoreCase(resultSet.getString("TRG_FIN_COST_CENTER_CODE")));
        obj.setBlankRevenueOrder("BLANK".equalsIgnoreCase(resultSet.getString("TRG_FIN_REVENUE_ORDER_CODE")));
        obj.setBlankInventoryId("BLANK".equalsIgnoreCase(resultSet.getString("INVENTORY_ID")));
        // A null MAPPING_TYPE defaults to JournalMapping and a null DATE_FILTER defaults to
        // NOFILTERING; any other value is parsed through Codes.parse.
        obj.setMappingType(resultSet.getString("MAPPING_TYPE") == null ? MappingType.JournalMapping : Codes.parse(MappingType.class, resultSet.getString("MAPPING_TYPE")));
        obj.setMappingDateFilter(resultSet.getString("DATE_FILTER") == null ? MappingDateFilter.NOFILTERING : Codes.parse(MappingDateFilter.class, resultSet.getString("DATE_FILTER")));

        // Unlike the two columns above, JOURNAL_ENTRY_SOURCE has no default and is passed to
        // Codes.parse as read.
        obj.setJournalEntrySource(Codes.parse(JournalEntrySource.class, resultSet.getString("JOURNAL_ENTRY_SOURCE")));
        // Object id plus daytime, the same pair buildCondition matches on.
        obj.setKey(new ObjectEntityKey(obj.getObjectId(), obj.getDaytime()));
        return obj;
    }
}
