/*
 * Writes excluded journal entries into CONT_JOURNAL_ENTRY_EXCL through the SQL entity repository
 * base. Inserting is the only working write: createInsertStatement prepares insertSql on the
 * repository's connection, and fillInsertStatement binds its twelve placeholders from one entry.
 * Lookup conditions accept only Excluded keys and match on JOURNAL_ENTRY_NO. Reading, updating,
 * deleting and getKey all throw.
 */
package com.ec.revn.sp.cost;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.frmw.entity.InvalidEntityKeyException;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.util.Dates;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.NumberValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

@Deprecated
public class ExcludedJournalEntryRepository extends SqlEntityRepositoryBase<JournalEntryKey, ExcludedJournalEntry> {
    private static final String tableName = "CONT_JOURNAL_ENTRY_EXCL";

    /**
     * The placeholder order here must match the indexes 1 to 12 bound in fillInsertStatement;
     * journal_entry_no is not among the inserted columns.
     */
    private static final String insertSql = "insert into cont_journal_entry_excl (" +
            "document_key, contract_code, daytime, period, dataset, comments, amount, qty_1, cost_mapping_id, ref_journal_entry_src, ref_journal_entry_no, created_by) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    public ExcludedJournalEntryRepository(Connection connection) {
        super(connection);
    }

    @Override
    protected SqlBuilderBase buildCondition(final JournalEntryKey key) throws Exception {
        // A key of any other type is rejected before a condition is built, so its number is never
        // matched against this table.
        if (key.getType() != JournalEntryType.Excluded) {
            throw new InvalidEntityKeyException(key, "The data entry type is not supported by this provider.");
        }

        ConditionBuilder builder = new ConditionBuilder();
        builder.equalsTo("JOURNAL_ENTRY_NO", new NumberValue(key.getJournalEntryNumber()));
        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, ExcludedJournalEntry value) throws Exception {
        statement.setString(1, value.getDocumentKey());
        statement.setString(2, value.getContractCode());
        statement.setDate(3, Dates.toSqlDate(value.getDaytime()));
        statement.setDate(4, Dates.toSqlDate(value.getPeriod()));
        statement.setString(5, value.getDataSet());
        statement.setString(6, value.getComments());

        // A zero amount is stored as NULL, the same as a missing one; BigDecimal.equals also
        // compares scale, so 0 becomes NULL while 0.00 is written as 0.00.
        if (BigDecimal.ZERO.equals(value.getAmount()) || (value.getAmount() == null)) {
            statement.setNull(7, Types.NUMERIC);
        } else {
            statement.setBigDecimal(7, value.getAmount());
        }

        // The quantity follows the same rule as the amount: null or a zero equal to
        // BigDecimal.ZERO is written as NULL.
        if (BigDecimal.ZERO.equals(value.getQty1()) || (value.getQty1() == null)) {
            statement.setNull(8, Types.NUMERIC);
        } else {
            statement.setBigDecimal(8, value.getQty1());
        }

        statement.setString(9, value.getCostMappingObjectId());
        // The reference source is stored as its code string, and a missing source becomes a
        // VARCHAR NULL.
        if (value.getRefJournalEntrySrc() != null) {
            statement.setString(10, value.getRefJournalEntrySrc().getCode());
        } else {
            statement.setNull(10, Types.VARCHAR);
        }

        if (value.getRefJournalEntryNo() != null) {
            statement.setLong(11, value.getRefJournalEntryNo());
        } else {
            statement.setNull(11, Types.BIGINT);
        }

        // created_by is taken from the current session's user id, not from the entry.
        statement.setString(12, ECSessionContext.getUserId());
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        return getConnection().prepareStatement(insertSql);
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }

    @Override
    protected ExcludedJournalEntry readRecord(ResultSet resultSet) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void update(ExcludedJournalEntry obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(ExcludedJournalEntry value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(JournalEntryKey journalEntryKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public JournalEntryKey getKey(ExcludedJournalEntry object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBulkUpdateSupported() {
        return true;
    }
}
