/*
 * Reads cost-mapping source setups from the database through a stored procedure that returns a
 * cursor. Each row becomes a SourceMapping whose source type is parsed out of the packed ALT_CODE
 * column. getByMappingSetup runs the call for one mapping setup ID and version date and hands the
 * cursor and the result list to the base class's readRecords. fillMappingSetup appends those
 * results to a MappingItem. buildCondition matches the same five columns that readRecord uses for
 * the key. Insert, update, delete, deleteByKey and getKey all throw, so the repository only
 * supports reading.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.sp.cost.JournalEntryAttribute;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.util.Dates;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.NumberValue;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the {@link ISourceMappingRepository} based on SQL database.
 */
@Deprecated
public class SourceMappingRepository extends SqlEntityRepositoryBase<SourceMappingKey, SourceMapping> implements ISourceMappingRepository
{
    /******************************* BEGIN - Constants *********************************************/
    private static final String getByMappingSetupSql = "begin ecdp_rr_revn_mapping.q_cost_mapping_obj_src(?,?,?); end;";
    /**
     * Column names that readRecord reads from each cursor row. OBJECT_ID, DAYTIME, SRC_TYPE,
     * SRC_CODE and GROUP_NO are also the key columns in buildCondition, so a change here affects
     * both reading and key matching.
     */
    private static final String ColumnName_SourceType = "SRC_TYPE";
    private static final String ColumnName_SourceType_AltCode = "ALT_CODE";
    private static final String ColumnName_ValueCategory = "OBJECT_TYPE";
    private static final String ColumnName_OperatorCode = "OPERATOR_CODE";
    private static final String ColumnName_SourceCode = "SRC_CODE";
    private static final String ColumnName_GroupNumber = "GROUP_NO";
    private static final String ColumnName_Comments = "COMMENTS";
    private static final String ColumnName_ObjectID = "OBJECT_ID";
    private static final String ColumnName_Daytime = "DAYTIME";

    /**
     * Splits ALT_CODE into value category, value type name and journal entry attribute, so
     * "OBJECT:Meter;X" gives "OBJECT", "Meter" and "X". The groups are greedy: "A:B:C;D" gives
     * "A:B", "C", "D", and "A:B;C;D" gives "A", "B;C", "D". A string with no colon before a
     * semicolon does not match.
     */
    private static final Pattern SourceTypeAltCode_Pattern = Pattern.compile("(.*):(.*);(.*)");
    /******************************* END - Constants *************************************************/

    /**
     * Creates an instance of this repository.
     *
     * @param connection Connection to the database.
     */
    public SourceMappingRepository(Connection connection) {
        super(connection);
    }

    /**
     * Builds a WHERE condition that requires all five key parts to equal their columns, joined
     * with AND, so a key selects rows by object, daytime, source type code, source code and group
     * number together.
     */
    @Override
    protected SqlBuilderBase buildCondition(SourceMappingKey key) throws Exception {
        ConditionBuilder builder = new ConditionBuilder();
        builder.equalsTo(ColumnName_ObjectID, new StringValue(key.getParentObjectID()))
            .and().equalsTo(ColumnName_Daytime, new DateValue(key.getDaytime()))
            .and().equalsTo(ColumnName_SourceType, new StringValue(key.getMappingSourceType().getCode()))
            .and().equalsTo(ColumnName_SourceCode, new StringValue(key.getSourceCode()))
            .and().equalsTo(ColumnName_GroupNumber, new NumberValue(key.getGroupNumber()));
        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, SourceMapping value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        throw new NotImplementedException();
    }

    /**
     * Name of the view this repository reports to its base class; the read path below does not use
     * it, because it goes through the stored procedure instead.
     */
    @Override
    protected String getUnderlyingTableName() {
        return "DV_COST_MAPPING_SRC_SETUP";
    }

    /**
     * Convenience overload: passes the setup's object ID as the mapping setup ID and its daytime,
     * converted to a java.sql.Date, as the version.
     */
    @Override
    public List<SourceMapping> getByMappingSetup(MappingItem mappingSetup) throws Exception {
        return this.getByMappingSetup(mappingSetup.getObjectId(), com.ec.revn.util.Dates.toSqlDate(mappingSetup.getDaytime()));
    }

    /**
     * Appends and never replaces: entries already in the item's source mapping list stay, so
     * calling this twice on one item doubles the list; ItemProcessQueryCollectStep clears the list
     * after building its query.
     */
    @Override
    public void fillMappingSetup(MappingItem mappingSetup) throws Exception {
        List<SourceMapping> sources = getByMappingSetup(mappingSetup);
        for (SourceMapping source : sources) {
            mappingSetup.getSourceMappingSetups().add(source);
        }
    }

    /**
     * Binds the out cursor as parameter 1, the setup ID as 2 and the version date as 3, which must
     * match the placeholder order in getByMappingSetupSql. The list starts empty and is filled
     * only by readRecords.
     */
    @Override
    public List<SourceMapping> getByMappingSetup(String mappingSetupID, Date version) throws Exception {
        CallableStatement callableStatement = null;
        ResultSet queryResultSet = null;
        ResultSet cursorResultSet = null;
        List<SourceMapping> result = new ArrayList<>();

        try {
            callableStatement = this.getConnection().prepareCall(getByMappingSetupSql);
            // The cursor must be registered as an out parameter before execution, or getObject(1)
            // cannot return it as a ResultSet.
            callableStatement.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            callableStatement.setString(2, mappingSetupID);
            callableStatement.setDate(3, version);
            queryResultSet = callableStatement.executeQuery();
            // The rows come from the out cursor, not from the result set that executeQuery
            // returns.
            cursorResultSet = (ResultSet) callableStatement.getObject(1);
            readRecords(cursorResultSet, result, null);
        } finally {
            // Runs even when the call or the reading fails; the cursor is closed first, then the
            // statement and the result set from executeQuery.
            ConnectionFactory.cleanUp(null, cursorResultSet);
            ConnectionFactory.cleanUp(callableStatement, queryResultSet);
        }

        return result;
    }

    @Override
    public void update(SourceMapping obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(SourceMapping value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(SourceMappingKey sourceMappingKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public SourceMappingKey getKey(SourceMapping object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports no bulk update support, in line with update throwing UnsupportedOperationException.
     */
    @Override
    public boolean isBulkUpdateSupported() {
        return false;
    }

    @Override
    protected SourceMapping readRecord(ResultSet resultSet) throws Exception {
        // SRC_TYPE gives the source type code, while ALT_CODE carries the packed category, type
        // name and attribute parsed below.
        String typeAltCode = resultSet.getString(ColumnName_SourceType_AltCode);
        String typeCode = resultSet.getString(ColumnName_SourceType);
        Matcher matcher = SourceTypeAltCode_Pattern.matcher(typeAltCode);

        MappingSourceType sourceType = null;
        // If ALT_CODE does not match, the source type stays null and the key below refuses the row.
        if (matcher.matches()) {
            MatchResult result = matcher.toMatchResult();
            if (result.groupCount() == 3) {
                // The category text is parsed against ValueCategory's codes OBJECT, EC_CODE and
                // OBJECT_LIST.
                ValueCategory valueCategory = Codes.parse(ValueCategory.class, result.group(1));
                String valueTypeName = result.group(2);
                JournalEntryAttribute columnName = JournalEntryAttribute.parse(result.group(3));
                sourceType = new MappingSourceType(typeCode, columnName, valueCategory, valueTypeName);
            }
        }

        // OBJECT_TYPE is parsed as a second ValueCategory, separate from the one in ALT_CODE, and
        // OPERATOR_CODE becomes the SourceMappingOperator. GROUP_NO is read with getInt, which
        // gives 0 for SQL NULL.
        SourceMapping obj = new SourceMapping(
            sourceType,
            Codes.parse(ValueCategory.class, resultSet.getString(ColumnName_ValueCategory)),
            Codes.parse(SourceMappingOperator.class, resultSet.getString(ColumnName_OperatorCode)),
            resultSet.getString(ColumnName_SourceCode),
            resultSet.getInt(ColumnName_GroupNumber)
        );

        obj.setComments(resultSet.getString(ColumnName_Comments));
        // The key reuses the type, code and group stored in the new object, plus OBJECT_ID and
        // DAYTIME from the row, matching the five parts that buildCondition compares.
        obj.setKey(new SourceMappingKey(resultSet.getString(ColumnName_ObjectID), resultSet.getDate(ColumnName_Daytime),
            obj.getType(), obj.getCode(), obj.getGroupNo()));
        return obj;
    }
}
