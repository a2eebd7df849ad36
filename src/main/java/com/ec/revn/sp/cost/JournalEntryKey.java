/*
 * Identifies a journal entry by its number together with its kind, so equal numbers of different
 * kinds are different keys. The fields are set only in the constructor, and equality and hashing
 * use both of them.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.util.Guard;

/**
 * JournalEntryKey entity.
 */
public class JournalEntryKey extends EntityKey {

    private static final int classNameHashCode = JournalEntryKey.class.getName().hashCode();

    private long journalEntryNumber;

    private JournalEntryType type;


    /**
     * Ctor.
     *
     * @param journalEntryNumber - number of JournalEntryKey.
     * @param type               - type of the journal entry.
     */
    public JournalEntryKey(long journalEntryNumber, JournalEntryType type) {
        // The type must be non-null because hashCode calls type.hashCode() without a null check.
        Guard.ensureArgumentIsNotNull("type", type);
        this.journalEntryNumber = journalEntryNumber;
        this.type = type;
    }

    /**
     * Journal entry number.
     *
     * @return long value as entry number.
     */
    public long getJournalEntryNumber() {

        return journalEntryNumber;
    }

    /**
     * Journal entry type.
     *
     * @return JournalEntryType enumeration constant.
     */
    public JournalEntryType getType() {

        return type;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JournalEntryKey that = (JournalEntryKey) o;

        // Both the number and the kind must match; for example, number 7 of kind Interfaced is not
        // equal to number 7 of kind Excluded.
        if (journalEntryNumber != that.journalEntryNumber) return false;
        if (type != that.type) return false;

        return true;
    }

    public int hashCode() {
        // Folds the 64-bit number into an int by XOR-ing its high and low halves; for a small
        // number such as 5 the high half is zero, so the result starts at 5.
        int result = (int) (journalEntryNumber ^ (journalEntryNumber >>> 32));
        result = 31 * result + type.hashCode();
        return result;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer("JournalEntryKey{");
        sb.append("journalEntryNumber=").append(journalEntryNumber);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
