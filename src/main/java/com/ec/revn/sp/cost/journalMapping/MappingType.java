/*
 * Lists the two kinds of cost mapping under code type JOURNAL_MAPPING_TYPE. Each constant has the
 * code stored in the database and the journal entry type its mapped entries get: JournalMapping
 * gives MappedOrGenerated and JournalExclusion gives Excluded.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.sp.cost.JournalEntryType;

@ECCodeReference(codeType = "JOURNAL_MAPPING_TYPE")
public enum MappingType implements IHaveCode {
    JournalMapping("JOURNAL_MAPPING", JournalEntryType.MappedOrGenerated),
    JournalExclusion("JOURNAL_EXCLUSION", JournalEntryType.Excluded);

    private static final String JournalMappingCode = "JOURNAL_MAPPING";
    private static final String JournalExclusionCode = "JOURNAL_EXCLUSION";

    /**
     * Value matched by Codes.parse when a MAPPING_TYPE column is read.
     */
    private String code;
    private JournalEntryType targetJournalEntryType;

    MappingType(String code, JournalEntryType targetJournalEntryType) {
        this.code = code;
        this.targetJournalEntryType = targetJournalEntryType;
    }

    @Override
    public String getCode() {
        return code;
    }

    public JournalEntryType getTargetJournalEntryType() {
        return targetJournalEntryType;
    }
}
