/*
 * Writes stream items to the database, and deletes them together with every row tied to their
 * object id, on top of the shared SQL entity repository base. add prepares the insert SQL loaded
 * from a classpath resource, binds the item's fields in order through fillInsertStatement,
 * executes it and then lets the flush option decide whether to flush. deleteByCode and
 * getReferenceByCode first turn an object code into an object id with a lookup on STREAM_ITEM;
 * deleteAll then clears the day and month value tables, formula and forecast links, versions and
 * finally the item row. Record reading, updating and deleting by entity or key throw, and
 * getByCode returns null without a query.
 */
package com.ec.revn.vo.infrastructure;

import com.ec.revn.frmw.BooleanString;
import com.ec.revn.frmw.entity.ICodeBasedObjectRepository;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.frmw.entity.ecClass.IECObjectRepository;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.util.sql.StatementHelper;
import com.ec.revn.util.sql.StringReader;
import com.ec.revn.util.sql.Update;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.vo.core.model.StreamItem;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DbStreamItemRepository extends SqlEntityRepositoryBase<ObjectEntityKey, StreamItem> implements ICodeBasedObjectRepository<ObjectEntityKey, StreamItem>, IECObjectRepository<StreamItem> {
    /**
     * Filled once by the static initializer from the InsertStreamItem.sql resource; its
     * placeholders must line up one to one with the bindings in fillInsertStatement.
     */
    public final static String InsertStreamItemSql;

    public static final Update DeleteStreamItemDayValue = new Update("DELETE FROM stim_day_value where object_id = ?");

    public static final Update DeleteStreamItemDayActual = new Update("DELETE FROM stim_day_actual where object_id = ?");

    public static final Update DeleteStreamItemMthBooked = new Update("DELETE FROM stim_mth_booked where object_id = ?");

    public static final Update DeleteStreamItemMthValue = new Update("DELETE FROM stim_mth_value where object_id = ?");

    public static final Update DeleteStreamItemMthActual = new Update("DELETE FROM stim_mth_actual where object_id = ?");

    public static final Update DeleteStreamItemMthReported = new Update("DELETE FROM stim_mth_reported where object_id = ?");

    /**
     * The object id is bound twice, removing formulas owned by the item and rows that name it as
     * stream_item_id.
     */
    public static final Update DeleteStreamItemFormulaIndex = new Update("DELETE FROM stream_item_formula where object_id = ? or stream_item_id = ?");

    /**
     * The object id is bound three times, one per column, so a forecast member goes whichever of
     * the three stream item columns holds the item.
     */
    public static final Update DeleteForecastMember = new Update("DELETE FROM FCST_MEMBER where STREAM_ITEM_ID = ? OR SWAP_STREAM_ITEM_ID = ? OR ADJ_STREAM_ITEM_ID = ?");

    public static final Update DeleteStreamItemVersion = new Update("DELETE FROM stream_item_version where object_id = ?");

    public static final Update DeleteStreamItemRecord = new Update("DELETE FROM stream_item where object_id = ?");

    /**
     * Maps an object code to its id; deleteByCode and getReferenceByCode both go through it.
     */
    public static final Query<String> GetObjectIdQuery = new Query<String>("SELECT OBJECT_ID FROM STREAM_ITEM WHERE OBJECT_CODE = ?",
            new StringReader("OBJECT_ID"));

    static {
        InsertStreamItemSql = SqlResource.getSql("com/ec/revn/vo/infrastructure/InsertStreamItem.sql");
    }

    /**
     * Starts with no connection, so one must be set before add or any delete runs; add checks it
     * through ConnectionHelper.
     */
    public DbStreamItemRepository() {
        super(null);
    }

    public DbStreamItemRepository(Connection connection) {
        super(connection);
    }

    @Override
    protected SqlBuilderBase buildCondition(ObjectEntityKey key) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, StreamItem value) throws Exception {
        // Positions start at 1 as JDBC requires and are post-incremented per field, so the 57
        // bindings below fill placeholders 1 to 57; adding, removing or reordering a line shifts
        // every later field and must be matched in the SQL resource.
        int position = 1;
        statement.setString(position++, value.getCode());
        statement.setString(position++, value.getName());
        // The start date is bound without a null check, converted to java.sql.Date from its epoch
        // milliseconds, so a missing start date throws NullPointerException, unlike the fields
        // after it, which go through StatementHelper's OrNull helpers.
        statement.setDate(position++, new Date(value.getObjectStartDate().getTime()));
        StatementHelper.setDateOrNull(statement, position++, value.getObjectEndDate());
        StatementHelper.setStringOrNull(statement, position++, value.getDescription());
        StatementHelper.setStringOrNull(statement, position++, value.getComments());
        StatementHelper.setStringOrNull(statement, position++, value.getFieldId());
        StatementHelper.setStringOrNull(statement, position++, value.getFieldCode());
        StatementHelper.setStringOrNull(statement, position++, value.getProductId());
        StatementHelper.setStringOrNull(statement, position++, value.getProductCode());
        StatementHelper.setStringOrNull(statement, position++, value.getCompanyId());
        StatementHelper.setStringOrNull(statement, position++, value.getCompanyCode());
        StatementHelper.setStringOrNull(statement, position++, value.getStreamId());
        StatementHelper.setStringOrNull(statement, position++, value.getStreamCode());
        StatementHelper.setStringOrNull(statement, position++, value.getValuePoint());
        StatementHelper.setStringOrNull(statement, position++, value.getCategoryId());
        StatementHelper.setStringOrNull(statement, position++, value.getCategoryCode());
        StatementHelper.setCodeOrNull(statement, position++, value.getCalculationMethod());
        StatementHelper.setCodeOrNull(statement, position++, value.getMasterUnitGroup());
        StatementHelper.setStringOrNull(statement, position++, value.getParentFieldType());
        StatementHelper.setStringOrNull(statement, position++, value.getFormula());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitKeyId());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitKeyCode());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitCompanyId());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitCompanyCode());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitFieldId());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitFieldCode());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitProductId());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitProductCode());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitItemOtherId());
        StatementHelper.setStringOrNull(statement, position++, value.getSplitItemOtherCode());
        StatementHelper.setCodeOrNull(statement, position++, value.getAccrualMethodForDailySIValue());
        StatementHelper.setCodeOrNull(statement, position++, value.getAccrualMethodForMonthlySIValue());
        StatementHelper.setIntOrNull(statement, position++, value.getReportingCategory());
        StatementHelper.setCodeOrNull(statement, position++, value.getConversionMethod());
        // Each boolean flag is turned into a BooleanString and bound through setCodeOrNull like
        // the other coded values.
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseVolume()));
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseEnergy()));
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseMass()));
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseExtra1()));
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseExtra2()));
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isUseExtra3()));
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultVolumeUnit());
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultEnergyUnit());
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultMassUnit());
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultExtra1Unit());
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultExtra2Unit());
        StatementHelper.setCodeOrNull(statement, position++, value.getDefaultExtra3Unit());
        StatementHelper.setIntOrNull(statement, position++, value.getVolumeRounding());
        StatementHelper.setIntOrNull(statement, position++, value.getEnergyRounding());
        StatementHelper.setIntOrNull(statement, position++, value.getMassRounding());
        StatementHelper.setIntOrNull(statement, position++, value.getExtra1Rounding());
        StatementHelper.setIntOrNull(statement, position++, value.getExtra2Rounding());
        StatementHelper.setIntOrNull(statement, position++, value.getExtra3Rounding());
        StatementHelper.setStringOrNull(statement, position++, value.getUnitOfProduction());
        StatementHelper.setCodeOrNull(statement, position++, value.getSetToZeroMethodForDailyValues());
        StatementHelper.setCodeOrNull(statement, position++, value.getSetToZeroMethodForMonthlyValues());
        StatementHelper.setCodeOrNull(statement, position++, BooleanString.fromBoolean(value.isExcludeFromTransactionDistribution()));
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        // A new statement is prepared for each insert, and add closes it.
        return getConnection().prepareStatement(InsertStreamItemSql);
    }

    @Override
    protected StreamItem readRecord(ResultSet resultSet) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected String getUnderlyingTableName() {
        // Name handed to the base class; the inserts and deletes in this class use their own SQL
        // instead.
        return "OV_STREAM_ITEM";
    }

    @Override
    public void update(StreamItem obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(StreamItem value) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deleteByKey(ObjectEntityKey objectEntityKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public ObjectEntityKey getKey(StreamItem object) {
        // The key pairs the item's object id with its daytime.
        return new ObjectEntityKey(object.getObjectID(), object.getDaytime());
    }

    /**
     * Value, booked, actual and reported rows, formula and forecast links and versions are removed
     * before the stream_item row, so no row that refers to the object id outlives the master row.
     */
    public boolean deleteAll(String objectId) throws Exception
    {
        DeleteStreamItemDayValue.update(getConnection(), objectId);
        DeleteStreamItemDayActual.update(getConnection(), objectId);

        DeleteStreamItemMthBooked.update(getConnection(), objectId);
        DeleteStreamItemMthValue.update(getConnection(), objectId);

        DeleteStreamItemMthActual.update(getConnection(), objectId);
        DeleteStreamItemMthReported.update(getConnection(), objectId);

        DeleteStreamItemFormulaIndex.update(getConnection(), objectId, objectId);

        DeleteForecastMember.update(getConnection(), objectId, objectId, objectId);

        DeleteStreamItemVersion.update(getConnection(), objectId);

        DeleteStreamItemRecord.update(getConnection(), objectId);

        return true;
    }

    private String getObjectID(String code) throws Exception {
        return DbStreamItemRepository.GetObjectIdQuery.getOne(getConnection(), code);
    }

    @Override
    public boolean isBulkUpdateSupported() {
        return false;
    }

    @Override
    public IHaveCode getByCode(String code) {
        return null;
    }

    @Override
    public void deleteByCode(String code) throws Exception
    {
        // Every delete statement is keyed on the object id, so the code is resolved to it first.
        String objectId = getObjectID(code);
        deleteAll(objectId);
    }

    @Override
    public void add(StreamItem value) throws Exception {
        serverLogger.debug(String.format("Adding entity {%s}", value));
        // Fails before a statement is prepared when no connection is set.
        ConnectionHelper.checkConnection(this);

        PreparedStatement statement = null;

        // The finally block closes the statement and runs the flush check whether or not execute
        // succeeded, so a failed insert still flushes when the flush option asks for it.
        try {
            statement = createInsertStatement();
            fillInsertStatement(statement, value);

            statement.execute();
        } finally {
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }

            // With no flush option set, every add flushes.
            if (getFlushOption() == null || getFlushOption().shouldFlush(this)) {
                flush();
            }
        }

        serverLogger.debug("Entity added.");
    }

    @Override
    public ECObjectReference getReferenceByCode(String code) {
        try {
            String objectId = getObjectID(code);
            // A null id from the lookup gives a null reference instead of an exception.
            if (objectId == null) {
                return null;
            }
            return new ECObjectReference("STREAM_ITEM", objectId, code);
        } catch (Exception e) {
            // Failures are rethrown unchecked because this method declares no exception; the
            // message keeps the code that was looked up.
            throw new IllegalStateException("Failed to get object id by code '" + code + "'", e);
        }
    }
}
