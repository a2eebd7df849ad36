/*
 * Stores and loads journal entries of the mapped-or-generated kind in the CONT_JOURNAL_ENTRY table
 * by overriding the hooks of a SQL repository base class. The overrides supply four things: the
 * prepared insert and its 46 positional parameters, the key condition and extra filters for
 * selects, and the mapping from a result row to an entity. How these hooks are sequenced is left
 * to the base class. Amounts are written as NULL when zero or null and read back as zero. Update,
 * delete and key extraction throw.
 */
package com.ec.revn.sp.cost;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.InvalidEntityKeyException;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.util.Dates;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.NumberValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Only inserting and reading are implemented; the write side is driven entirely by the two SQL
 * constants and fillInsertStatement.
 */
@Deprecated
public class MappedJournalEntryRepository extends SqlEntityRepositoryBase<JournalEntryKey, MappedJournalEntry> {

  /**
   * Returned by getUnderlyingTableName for the base class.
   */
  final static private String tableName = "CONT_JOURNAL_ENTRY";

  /**
   * The trailing numbers mark each column's position, and fillInsertStatement binds parameters by
   * these same positions, so adding or moving a column means changing the column list, the
   * placeholders and the set calls together. JOURNAL_ENTRY_NO is not listed, so inserts never set
   * it, although buildCondition and readRecord rely on it.
   */
  final static private String insertSql = "insert into cont_journal_entry (" + //
          "company_code, document_key, fiscal_year, daytime, period, " + // 1-5
          "contract_code, dataset,tag, line_item_key, posting_key, " + // 6-10
          "account_type, debit_credit_code, tax_code, amount, tax_amount, " + // 11-15
          "qty_1, uom1_code, document_type, fin_account_code, fin_cost_center_code, " + // 16-20
          "fin_revenue_order_code, fin_wbs_code, material, plant, joint_venture, " + // 21-25
          "recovery_ind, equity_group, comments, profit_center_code, fin_wbs_descr, " + // 26-30
          "fin_account_descr, expenditure_type, transaction_type, currency_code, period_code, " + // 31-35
          "cost_mapping_id, ref_journal_entry_no, ref_journal_entry_src, created_by,inventory_id," + // 36-40
          "ref_class_name, ref_attribute_name, ref_rec_id, ref_rev_no, class_map_params, orig_cls_map_value" + // 41-46
          ")values (" + //
          "?, ?, ?, ?, ?, " + // 1-5
          "?, ?, ?, ?, ?, " + // 6 - 10
          "?, ?, ?, ?, ?, " + // 11 - 15
          "?, ?, ?, ?, ?, " + // 16 - 20
          "?, ?, ?, ?, ?, " + // 21 -25
          "?, ?, ?, ?, ?, " + // 26 - 30
          "?, ?, ?, ?, ?, " + // 31 - 35
          "?, ?, ?, ?, ?, " + // 36 - 40
          "?, ?, ?, ?, ?, " + // 41 - 45
          "?)";               // 46

  /**
   * The connection is held by the base class and reused by createInsertStatement through
   * getConnection.
   */
  public MappedJournalEntryRepository(Connection connection) {
    super(connection);
  }

  /**
   * Keys of any other type are rejected with InvalidEntityKeyException before any SQL is built, so
   * only mapped-or-generated keys become a condition on JOURNAL_ENTRY_NO.
   */
  @Override
  protected SqlBuilderBase buildCondition(JournalEntryKey k) throws Exception {
    if (k.getType() != JournalEntryType.MappedOrGenerated) {
      throw new InvalidEntityKeyException(k, "The journal entry type is not supported by this provider.");
    }

    final ConditionBuilder builder = new ConditionBuilder();

    builder.equalsTo("JOURNAL_ENTRY_NO", new NumberValue(k.getJournalEntryNumber()));
    return builder;
  }

  /**
   * Every index below must match the column order in insertSql; a shifted index silently writes a
   * value into the wrong column.
   */
  @Override
  protected void fillInsertStatement(PreparedStatement statement, MappedJournalEntry e) throws Exception {
    statement.setString(1, e.getCompanyCode());
    statement.setString(2, e.getDocumentKey());
    statement.setString(3, e.getFiscalYear());
    statement.setDate(4, Dates.toSqlDate(e.getDaytime()));
    statement.setDate(5, Dates.toSqlDate(e.getPeriod()));
    statement.setString(6, e.getContractCode());
    statement.setString(7, e.getDataSet());
    statement.setString(8, e.getTag());
    statement.setString(9, e.getLineItemKey());
    statement.setString(10, e.getPostingKey());
    statement.setString(11, e.getAccountType());
    statement.setString(12, e.getDebitCreditCode());
    statement.setString(13, e.getTaxCode());
    // BigDecimal.equals compares scale too, so only a zero of scale 0 becomes NULL; for example
    // 0.00 is bound as 0.00. ZERO.equals(null) is false, so testing equals first cannot throw.
    if(BigDecimal.ZERO.equals(e.getAmount()) || e.getAmount() ==null)
      statement.setNull(14, Types.NUMERIC);
    else
      statement.setBigDecimal(14, e.getAmount());
    if(BigDecimal.ZERO.equals(e.getTaxAmount()) || e.getTaxAmount() == null)
      statement.setNull(15, Types.NUMERIC);
    else
    statement.setBigDecimal(15, e.getTaxAmount());
    if(BigDecimal.ZERO.equals(e.getQty1()) || e.getQty1() == null)
      statement.setNull(16, Types.NUMERIC);
    else
    statement.setBigDecimal(16, e.getQty1());
    statement.setString(17, e.getUom1Code());
    statement.setString(18, e.getDocumentType());
    statement.setString(19, e.getFinAccountCode());
    statement.setString(20, e.getFinCostCenterCode());
    statement.setString(21, e.getFinRevenueOrderCode());
    statement.setString(22, e.getFinWBSCode());
    statement.setString(23, e.getMaterial());
    statement.setString(24, e.getPlant());
    statement.setString(25, e.getJointVenture());
    statement.setString(26, e.getRecoveryInd());
    statement.setString(27, e.getEquityGroup());
    statement.setString(28, e.getComments());
    statement.setString(29, e.getProfitCenterCode());
    statement.setString(30, e.getFinWBSDescription());
    statement.setString(31, e.getFinAccountDescription());
    statement.setString(32, e.getExpenditureType());
    statement.setString(33, e.getTransactionType());
    statement.setString(34, e.getCurrencyCode());
    statement.setString(35, e.getPeriodCode());
    statement.setString(36, e.getCostMappingObjectId());

    // Unboxing the Long only after the null test avoids a NullPointerException; NULL is bound with
    // the BIGINT type.
    if (e.getRefJournalEntryNo() != null) {
      statement.setLong(37, e.getRefJournalEntryNo());
    } else {
      statement.setNull(37, Types.BIGINT);
    }

    // The enum source is stored as its code string, which readRecord turns back with Codes.parse.
    if (e.getRefJournalEntrySrc() != null) {
      statement.setString(38, e.getRefJournalEntrySrc().getCode());
    } else {
      statement.setNull(38, Types.VARCHAR);
    }

    // created_by comes from the current session user, not from the entity.
    statement.setString(39, ECSessionContext.getUserId());
    statement.setString(40, e.getInventoryID());
    
    if (e.getRefClassName() != null) {
      statement.setString(41, e.getRefClassName());
    } else {
      statement.setNull(41, Types.VARCHAR);
    }
    
    if (e.getRefAttributeName() != null) {
      statement.setString(42, e.getRefAttributeName());
    } else {
      statement.setNull(42, Types.VARCHAR);
    }
    
    if (e.getRefRecId() != null) {
      statement.setString(43, e.getRefRecId());
    } else {
      statement.setNull(43, Types.VARCHAR);
    }
    
    // The revision number is bound as a float, and readRecord reads it with getFloat.
    if (e.getRefRevNo() != null) {
      statement.setFloat(44, e.getRefRevNo());
    } else {
      statement.setNull(44, Types.FLOAT);
    }
    
    if (e.getClassMapParams() != null) {
      statement.setString(45, e.getClassMapParams());
    } else {
      statement.setNull(45, Types.VARCHAR);
    }
    
    // Only null becomes NULL here; a zero value is stored as zero, unlike amount, tax amount and
    // quantity.
    if (e.getOrigClsMapValue() != null) {
      statement.setBigDecimal(46, e.getOrigClsMapValue());
    } else {
      statement.setNull(46, Types.NUMERIC);
    }
  }

  /**
   * A new statement is prepared on every call on the repository's connection; closing it is up to
   * the caller.
   */
  @Override
  protected PreparedStatement createInsertStatement() throws Exception {
    return this.getConnection().prepareStatement(insertSql);
  }

  @Override
  protected String getUnderlyingTableName() {
    return tableName;
  }

  /**
   * Only plain SqlBuilder queries get the extra filters; other builders, such as the
   * ConditionBuilder from buildCondition, pass through unchanged. The first filter keeps rows
   * whose document_key equals the value the database function returns for the row's contract
   * (looked up from contract_code), dataset and period; the second keeps rows with no
   * reversal_date.
   */
  @Override
  protected void addExtraFilterCondition(SqlBuilderBase value) {
    if (value instanceof SqlBuilder) {
      ((SqlBuilder)value).and("document_key=" + "ecdp_dataset_flow.GetLastJMDoc(ecdp_objects.GetObjIDFromCode('CONTRACT',contract_code),dataset,period)");
      ((SqlBuilder)value).and("reversal_date IS NULL");
    }
  }

  /**
   * Updating individual entries is rejected outright.
   */
  @Override
  public void update(MappedJournalEntry obj) throws Exception {
    throw new UnsupportedOperationException();
  }

  /**
   * Both delete paths throw, so entries can only be added and read through this repository.
   */
  @Override
  public boolean delete(MappedJournalEntry value) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public boolean deleteByKey(JournalEntryKey journalEntryKey) throws Exception {
    throw new NotImplementedException();
  }

  /**
   * Callers cannot derive a key from an entity here; readRecord sets the key directly instead.
   */
  @Override
  public JournalEntryKey getKey(MappedJournalEntry object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isBulkUpdateSupported() {
    return true;
  }

  /**
   * Columns are read by name, so the select must return every column used below; a missing one
   * makes the JDBC call throw SQLException.
   */
  @Override
  protected MappedJournalEntry readRecord(ResultSet resultSet) throws SQLException {
    final MappedJournalEntry je = new MappedJournalEntry();

    // getLong returns 0 for SQL NULL, so an absent number reads as 0 rather than null.
    je.setJournalEntryNo(resultSet.getLong("JOURNAL_ENTRY_NO"));
    je.setInventoryID(resultSet.getString("INVENTORY_ID"));
    je.setCostMappingObjectId(resultSet.getString("COST_MAPPING_ID"));
    je.setDocumentType(resultSet.getString("DOCUMENT_TYPE"));
    je.setCompanyCode(resultSet.getString("COMPANY_CODE"));
    je.setDocumentKey(resultSet.getString("DOCUMENT_KEY"));
    je.setFiscalYear(resultSet.getString("FISCAL_YEAR"));
    je.setDaytime(resultSet.getDate("DAYTIME"));
    je.setPeriod(resultSet.getDate("PERIOD"));
    je.setContractCode(resultSet.getString("CONTRACT_CODE"));
    je.setDataSet(resultSet.getString("DATASET"));
    // DATASET is copied into both the current and the initial dataset, so the two start equal for
    // every loaded entry.
    je.setInitialDataset(resultSet.getString("DATASET"));
    je.setTag(resultSet.getString("TAG"));
    je.setPostingKey(resultSet.getString("POSTING_KEY"));
    je.setAccountType(resultSet.getString("ACCOUNT_TYPE"));
    je.setDebitCreditCode(resultSet.getString("DEBIT_CREDIT_CODE"));
    je.setTaxCode(resultSet.getString("TAX_CODE"));
    
    // Null amounts become ZERO, matching the insert side, where zero is written as NULL; an amount
    // of 0 therefore round-trips as NULL in the table and ZERO in memory.
    if(resultSet.getBigDecimal("AMOUNT") == null ){
      je.setAmount(BigDecimal.ZERO);
    }
    else {
      je.setAmount(resultSet.getBigDecimal("AMOUNT"));
    }
    if(resultSet.getBigDecimal("TAX_AMOUNT") == null ){
      je.setTaxAmount(BigDecimal.ZERO);
    }
    else {
      je.setTaxAmount(resultSet.getBigDecimal("TAX_AMOUNT"));
    }
    if(resultSet.getBigDecimal("QTY_1") == null ){
      je.setQty1(BigDecimal.ZERO);
    }
    else {
      je.setQty1(resultSet.getBigDecimal("QTY_1"));
    }
    
    je.setUom1Code(resultSet.getString("UOM1_CODE"));
    je.setFinAccountCode(resultSet.getString("FIN_ACCOUNT_CODE"));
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
    je.setFinWBSDescription(resultSet.getString("FIN_WBS_DESCR"));
    je.setFinAccountDescription(resultSet.getString("FIN_ACCOUNT_DESCR"));
    je.setExpenditureType(resultSet.getString("EXPENDITURE_TYPE"));
    je.setTransactionType(resultSet.getString("TRANSACTION_TYPE"));
    je.setCurrencyCode(resultSet.getString("CURRENCY_CODE"));
    je.setPeriodCode(resultSet.getString("PERIOD_CODE"));
    // As with JOURNAL_ENTRY_NO, a NULL reference number is read as 0.
    je.setRefJournalEntryNo(resultSet.getLong("REF_JOURNAL_ENTRY_NO"));
    je.setRefJournalEntrySrc(Codes.parse(JournalEntrySource.class, resultSet.getString("REF_JOURNAL_ENTRY_SRC")));
    // The key is built only after the journal entry number is set, because it copies that number
    // together with the entity's own type.
    je.setKey(new JournalEntryKey(je.getJournalEntryNo(), je.getType()));
    if (resultSet.getString("REF_CLASS_NAME") == null) {
      je.setRefClassName(null);
    } else {
      je.setRefClassName(resultSet.getString("REF_CLASS_NAME"));
    }
    if (resultSet.getString("REF_ATTRIBUTE_NAME") == null) {
      je.setRefAttributeName(null);
    } else {
      je.setRefAttributeName(resultSet.getString("REF_ATTRIBUTE_NAME"));
    }
    if (resultSet.getString("REF_REC_ID") == null) {
      je.setRefRecId(null);
    } else {
      je.setRefRecId(resultSet.getString("REF_REC_ID"));
    }
    // getFloat yields 0 for NULL, so a stored zero and a NULL both end up as 0f.
    if (resultSet.getFloat("REF_REV_NO") == 0 || resultSet.getBigDecimal("REF_REV_NO") == null) {
      je.setRefRevNo(0f);
    } else {
      je.setRefRevNo(resultSet.getFloat("REF_REV_NO"));
    }
    if (resultSet.getString("CLASS_MAP_PARAMS") == null) {
      je.setClassMapParams(null);
    } else {
      je.setClassMapParams(resultSet.getString("CLASS_MAP_PARAMS"));
    }
    // NULL becomes ZERO here; since fillInsertStatement binds ZERO as a number, re-inserting a
    // loaded entry stores 0 where NULL was read.
    if (resultSet.getBigDecimal("ORIG_CLS_MAP_VALUE") == null) {
      je.setOrigClsMapValue(BigDecimal.ZERO);
    } else {
      je.setOrigClsMapValue(resultSet.getBigDecimal("ORIG_CLS_MAP_VALUE"));
    }
    return je;
  }
}
