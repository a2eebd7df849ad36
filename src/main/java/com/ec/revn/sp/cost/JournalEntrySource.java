/*
 * Enumerates the sources a mapped or excluded entry can reference, each with the code stored under
 * the annotated code type. toJournalEntryType translates a source into the matching journal entry
 * kind.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.ValueNotSupportedException;
import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

/**
 * Binds these constants to codes of the COST_MAPPING_JE_SOURCE code type through the value
 * returned by getCode.
 */
@ECCodeReference(codeType = "COST_MAPPING_JE_SOURCE")
public enum JournalEntrySource implements IHaveCode {

    ClassMapping("CLASS"),
    MappedOrGeneratedJournalEntry("CONT"),
    InterfacedJournalEntry("IFAC");

    private String code;

    JournalEntrySource(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * Resolves journal entry source to a journal entry type
     *
     * @return JournalEntryType constant.
     */
    public JournalEntryType toJournalEntryType() throws ValueNotSupportedException {
        // ClassMapping resolves to Unknown rather than failing, and no source resolves to
        // Excluded.
        switch (this) {
            case MappedOrGeneratedJournalEntry:
                return JournalEntryType.MappedOrGenerated;
            case InterfacedJournalEntry:
                return JournalEntryType.Interfaced;
            case ClassMapping:
                return JournalEntryType.Unknown;
            default:
                throw new ValueNotSupportedException(this);
        }
    }

}
