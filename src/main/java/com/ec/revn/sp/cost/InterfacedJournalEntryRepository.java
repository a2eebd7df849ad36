/*
 * Reads interfaced journal entries from IFAC_JOURNAL_ENTRY through the SQL entity repository base.
 * buildCondition limits lookups to Interfaced keys and matches them on JOURNAL_ENTRY_NO, and
 * readRecord turns each returned row into an InterfacedJournalEntry. Insert, update, delete and
 * getKey all throw, so this repository is read-only. Amounts and quantities read as NULL come back
 * as zero.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.entity.InvalidEntityKeyException;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.NumberValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@Deprecated
public class InterfacedJournalEntryRepository extends SqlEntityRepositoryBase<JournalEntryKey, InterfacedJournalEntry> {
    private static final String tableName = "IFAC_JOURNAL_ENTRY";

    public InterfacedJournalEntryRepository(Connection connection) {
        super(connection);
    }

    @Override
    protected SqlBuilderBase buildCondition(JournalEntryKey key) throws Exception {
        // Keys of any other type throw InvalidEntityKeyException, so an excluded or mapped entry
        // number is never looked up against this table.
        if (key.getType() != JournalEntryType.Interfaced) {
            throw new InvalidEntityKeyException(key, "The journal entry type is not supported by this provider.");
        }

        ConditionBuilder builder = new ConditionBuilder();
        builder.equalsTo("JOURNAL_ENTRY_NO", new NumberValue(key.getJournalEntryNumber()));
        return builder;
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, InterfacedJournalEntry value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected String getUnderlyingTableName() {
        return tableName;
    }

    @Override
    public void update(InterfacedJournalEntry obj) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(InterfacedJournalEntry value) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(JournalEntryKey journalEntryKey) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public JournalEntryKey getKey(InterfacedJournalEntry object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBulkUpdateSupported() {
        return true;
    }

    /**
     * Maps one row by column name, so the result set must include every column named below, since
     * JDBC throws SQLException for an unknown label; the row cursor is positioned by the caller.
     */
    @Override
    protected InterfacedJournalEntry readRecord(ResultSet resultSet) throws SQLException {
        InterfacedJournalEntry je = new InterfacedJournalEntry();

        // getLong returns 0 when JOURNAL_ENTRY_NO is SQL NULL, so such a row gets number 0 rather
        // than null.
        je.setJournalEntryNo(resultSet.getLong("JOURNAL_ENTRY_NO"));
        je.setDocumentType(resultSet.getString("DOCUMENT_TYPE"));
        je.setCompanyCode(resultSet.getString("COMPANY_CODE"));
        je.setFiscalYear(resultSet.getString("FISCAL_YEAR"));
        je.setDaytime(resultSet.getDate("DAYTIME"));
        je.setPeriod(resultSet.getDate("PERIOD"));
        je.setContractCode(resultSet.getString("CONTRACT_CODE"));
        je.setDataSet(resultSet.getString("DATASET"));
        je.setPostingKey(resultSet.getString("POSTING_KEY"));
        je.setAccountType(resultSet.getString("ACCOUNT_TYPE"));
        je.setDebitCreditCode(resultSet.getString("DEBIT_CREDIT_CODE"));
        je.setTaxCode(resultSet.getString("TAX_CODE"));
        // A NULL AMOUNT becomes BigDecimal.ZERO, and the same holds for TAX_AMOUNT and QTY_1
        // below, so callers never get null for these three; each column is read twice, once for
        // the check and once for the value.
        if (resultSet.getBigDecimal("AMOUNT") == null) {
            je.setAmount(BigDecimal.ZERO);
        } else {
            je.setAmount(resultSet.getBigDecimal("AMOUNT"));
        }
        if (resultSet.getBigDecimal("TAX_AMOUNT") == null) {
            je.setTaxAmount(BigDecimal.ZERO);
        } else {
            je.setTaxAmount(resultSet.getBigDecimal("TAX_AMOUNT"));
        }
        if (resultSet.getBigDecimal("QTY_1") == null) {
            je.setQty1(BigDecimal.ZERO);
        } else {
            je.setQty1(resultSet.getBigDecimal("QTY_1"));
        }
        je.setUom1Code(resultSet.getString("UOM1_CODE"));
        je.setFinAccountCode(resultSet.getString("FIN_ACCOUNT_CODE"));
        je.setProductCode(resultSet.getString("PRODUCT_CODE"));
        je.setFinCostCenterCode(resultSet.getString("FIN_COST_CENTER_CODE"));
        je.setFinRevenueOrderCode(resultSet.getString("FIN_REVENUE_ORDER_CODE"));
        je.setFinWBSCode(resultSet.getString("FIN_WBS_CODE"));
        je.setJointVenture(resultSet.getString("JOINT_VENTURE"));
        je.setRecoveryInd(resultSet.getString("RECOVERY_IND"));
        je.setMaterial(resultSet.getString("MATERIAL"));
        je.setEquityGroup(resultSet.getString("EQUITY_GROUP"));
        je.setPlant(resultSet.getString("PLANT"));
        je.setComments(resultSet.getString("COMMENTS"));
        je.setLineItemKey(resultSet.getString("LINE_ITEM_KEY"));
        je.setProfitCenterCode(resultSet.getString("PROFIT_CENTER_CODE"));
        // Both description setters read shortened column names, FIN_WBS_DESCR and
        // FIN_ACCOUNT_DESCR.
        je.setFinWBSDescription(resultSet.getString("FIN_WBS_DESCR"));
        je.setFinAccountDescription(resultSet.getString("FIN_ACCOUNT_DESCR"));
        je.setExpenditureType(resultSet.getString("EXPENDITURE_TYPE"));
        je.setTransactionType(resultSet.getString("TRANSACTION_TYPE"));
        je.setCurrencyCode(resultSet.getString("CURRENCY_CODE"));
        je.setPeriodCode(resultSet.getString("PERIOD_CODE"));
        je.setTag(resultSet.getString("TAG"));
        // The key is built from the number set above and the entry's own type, so it must come
        // after setJournalEntryNo; moved earlier, it would carry the number from before the row
        // was read.
        je.setKey(new JournalEntryKey(je.getJournalEntryNo(), je.getType()));
        // The inventory id comes from the TRANS_INVENTORY_ID column, whose name differs from the
        // setter's.
        je.setInventoryId(resultSet.getString("TRANS_INVENTORY_ID"));

        return je;
    }
}
