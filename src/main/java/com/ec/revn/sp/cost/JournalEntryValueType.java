/*
 * Names the two value measures of a journal entry, each with a code under the annotated code type
 * and the attribute column that holds its value. fromAttribute finds the measure that matches an
 * attribute column.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.util.Guard;

@ECCodeReference(codeType = "JOURNAL_ENTRY_VAL_TYPE")
public enum JournalEntryValueType implements IHaveCode {

    /**
     * Quantity reads from the QTY_1 column and Amount from the AMOUNT column, through the linked
     * attributes.
     */
    Quantity("QUANTITY", JournalEntryAttribute.Quantity),
    Amount("AMOUNT", JournalEntryAttribute.Amount);

    private String code;

    private JournalEntryAttribute journalEntryAttribute;

    JournalEntryValueType(String code, JournalEntryAttribute journalEntryAttribute) {
        this.code = code;
        this.journalEntryAttribute = journalEntryAttribute;
    }

    public String getCode() {

        return code;
    }

    public JournalEntryAttribute getJournalEntryAttribute() {

        return journalEntryAttribute;
    }

    /**
     * Reverse lookup by linked attribute; for example, fromAttribute(JournalEntryAttribute.Amount)
     * returns Amount, while DataSet matches neither constant and throws IllegalArgumentException.
     */
    public static JournalEntryValueType fromAttribute(JournalEntryAttribute attribute) {
        Guard.ensureArgumentIsNotNull("attribute", attribute);

        // Enum equals is identity, so this is the same as comparing with ==.
        for (JournalEntryValueType val : JournalEntryValueType.values()) {
            if (val.getJournalEntryAttribute().equals(attribute)) {
                return val;
            }
        }



        throw new IllegalArgumentException(String.format("Attribute \"%s\" is not supported.", attribute.toString()));

    }
}
