package com.ec.revn.sp.cost;

/**
 * The four journal entry kinds; JournalEntry.create accepts all of them except Unknown.
 */
public enum JournalEntryType {

    Interfaced,
    MappedOrGenerated,
    Excluded,
    Unknown;

}
