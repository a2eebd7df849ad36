/*
 * Checked exception that carries the journal entry kind an operation could not handle, so callers
 * can inspect it through getJournalEntryType. Its four constructors mirror the usual Exception
 * constructors, each with that kind added as the last argument.
 */
package com.ec.revn.sp.cost;

/**
 * General exception for operations that cannot process or handle certain/given journal entry type.
 */
public class JournalEntryTypeNotSupportedException extends Exception {

    /**
     * Stored as given; no constructor checks it for null.
     */
    private JournalEntryType journalEntryType;

    public JournalEntryTypeNotSupportedException(JournalEntryType journalEntryType) {
        this.journalEntryType = journalEntryType;
    }

    public JournalEntryTypeNotSupportedException(String message, JournalEntryType journalEntryType) {
        super(message);
        this.journalEntryType = journalEntryType;
    }

    public JournalEntryTypeNotSupportedException(String message, Throwable cause, JournalEntryType journalEntryType) {
        super(message, cause);
        this.journalEntryType = journalEntryType;
    }

    public JournalEntryTypeNotSupportedException(Throwable cause, JournalEntryType journalEntryType) {
        super(cause);
        this.journalEntryType = journalEntryType;
    }

    public JournalEntryType getJournalEntryType() {

        return journalEntryType;
    }
}
