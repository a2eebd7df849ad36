/*
 * Maps journal entry attribute constants to database column names, and parse turns a column name
 * back into a constant. The lookup goes by the column string, not by the constant name, and
 * ignores case.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.util.Guard;

/**
 * Enumeration of journal entry attributes and their mapping to the column names as in DB table.
 */
public enum JournalEntryAttribute {

    /**
     * Constant names mix naming styles, but only the column string takes part in parse; for
     * example, parse("qty_1") returns Quantity, while parse("Quantity") throws because no column
     * is named that.
     */
    FinAccountCode("FIN_ACCOUNT_CODE"),
    ProductCode("PRODUCT_CODE"),
    FinCostCenterCode("FIN_COST_CENTER_CODE"),
    FinRevenueOrderCode("FIN_REVENUE_ORDER_CODE"),
    FinWbsCode("FIN_WBS_CODE"),
    DocumentType("DOCUMENT_TYPE"),
    ExpenditureType("EXPENDITURE_TYPE"),

    account_type("ACCOUNT_TYPE"),
    Quantity("QTY_1"),
    Amount("AMOUNT"),
    approval_by("APPROVAL_BY"),
    approval_date("APPROVAL_DATE"),
    approval_state("APPROVAL_STATE"),
    carryForward("CARRY_FORWARD"),
    comments("COMMENTS"),
    company_code("COMPANY_CODE"),
    ContractCode("CONTRACT_CODE"),
    created_by("CREATED_BY"),
    created_date("CREATED_DATE"),
    currency_code("CURRENCY_CODE"),
    DataSet("DATASET"),
    date_1("DATE_1"),
    date_10("DATE_10"),
    date_2("DATE_2"),
    date_3("DATE_3"),
    date_4("DATE_4"),
    date_5("DATE_5"),
    date_6("DATE_6"),
    date_7("DATE_7"),
    date_8("DATE_8"),
    date_9("DATE_9"),
    daytime("DAYTIME"),
    debit_credit_code("DEBIT_CREDIT_CODE"),
    equity_group("EQUITY_GROUP"),
    fin_account_descr("FIN_ACCOUNT_DESCR"),
    fin_cost_object_code("FIN_COST_OBJECT_CODE"),
    fin_wbs_descr("FIN_WBS_DESCR"),
    fiscal_year("FISCAL_YEAR"),
    is_max_source_doc_ver_ind("IS_MAX_SOURCE_DOC_VER_IND"),
    joint_venture("JOINT_VENTURE"),
    journal_entry_no("JOURNAL_ENTRY_NO"),
    last_updated_by("LAST_UPDATED_BY"),
    last_updated_date("LAST_UPDATED_DATE"),
    line_item_key("LINE_ITEM_KEY"),
    material("MATERIAL"),
    period("PERIOD"),
    period_code("PERIOD_CODE"),
    plant("PLANT"),
    posting_key("POSTING_KEY"),
    profit_center_code("PROFIT_CENTER_CODE"),
    record_status("RECORD_STATUS"),
    recovery_ind("RECOVERY_IND"),
    rec_id("REC_ID"),
    ref_object_id_1("REF_OBJECT_ID_1"),
    ref_object_id_10("REF_OBJECT_ID_10"),
    ref_object_id_2("REF_OBJECT_ID_2"),
    ref_object_id_3("REF_OBJECT_ID_3"),
    ref_object_id_4("REF_OBJECT_ID_4"),
    ref_object_id_5("REF_OBJECT_ID_5"),
    ref_object_id_6("REF_OBJECT_ID_6"),
    ref_object_id_7("REF_OBJECT_ID_7"),
    ref_object_id_8("REF_OBJECT_ID_8"),
    ref_object_id_9("REF_OBJECT_ID_9"),
    rev_no("REV_NO"),
    rev_text("REV_TEXT"),
    source_doc_name("SOURCE_DOC_NAME"),
    source_doc_ver("SOURCE_DOC_VER"),
    tag("TAG"),
    tax_amount("TAX_AMOUNT"),
    tax_code("TAX_CODE"),
    text_1("TEXT_1"),
    text_10("TEXT_10"),
    text_11("TEXT_11"),
    text_12("TEXT_12"),
    text_13("TEXT_13"),
    text_14("TEXT_14"),
    text_15("TEXT_15"),
    text_16("TEXT_16"),
    text_17("TEXT_17"),
    text_18("TEXT_18"),
    text_19("TEXT_19"),
    text_2("TEXT_2"),
    text_20("TEXT_20"),
    text_3("TEXT_3"),
    text_4("TEXT_4"),
    text_5("TEXT_5"),
    text_6("TEXT_6"),
    text_7("TEXT_7"),
    text_8("TEXT_8"),
    text_9("TEXT_9"),
    transaction_type("TRANSACTION_TYPE"),
    uom1_code("UOM1_CODE"),
    value_1("VALUE_1"),
    value_10("VALUE_10"),
    value_2("VALUE_2"),
    value_3("VALUE_3"),
    value_4("VALUE_4"),
    value_5("VALUE_5"),
    value_6("VALUE_6"),
    value_7("VALUE_7"),
    value_8("VALUE_8"),
    value_9("VALUE_9");

    /**
     * Column name as it appears in the table; it is set once in the constructor.
     */
    private String columnName;

    private JournalEntryAttribute(String columnName) {

        this.columnName = columnName;
    }

    public String getColumnName() {

        return columnName;
    }

    /**
     * Parses a column name into the matching attribute, ignoring case.
     *
     * @param name - column name of the attribute.
     * @return JournalEntryAttribute type representing the attribute.
     */
    public static JournalEntryAttribute parse(String name) {
        // Rejects a null or empty name before scanning, so the empty string never reaches the
        // loop.
        Guard.ensureArgumentIsNotNullOrEmpty("name", name);

        // Linear scan over every constant on each call; the first match in declaration order is
        // returned.
        for (JournalEntryAttribute attr : JournalEntryAttribute.values()) {
            if (attr.getColumnName().equalsIgnoreCase(name)) {
                return attr;
            }
        }
        // No matching column results in IllegalArgumentException naming both the input and this
        // enum's class.
        throw new IllegalArgumentException(String.format("Cannot parse '%s' to type '%s'", name, JournalEntryAttribute.class.getName()));
    }
}
