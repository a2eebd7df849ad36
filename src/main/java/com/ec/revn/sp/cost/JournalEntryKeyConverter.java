/*
 * Converts a journal entry key into a display string and refuses every other conversion. convert
 * calls canConvert first, so any unsupported pair ends in UnsupportedOperationException.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.IConverter;

/**
 * Conversion support for JournalEntryKey values.
 */
public class JournalEntryKeyConverter implements IConverter {

    private static final Class<?> stringClass;

    static {
        stringClass = String.class;
    }

    public boolean canConvert(Object from, Class<?> toClass) {

        // Non-key inputs, including null, are never convertible.
        if (!(from instanceof JournalEntryKey))
            return false;

        // JournalEntryKey to String
        if (toClass == stringClass)
            return true;

        return false;
    }

    public Object convert(Object from, Class<?> toClass) throws Exception {
        if (!canConvert(from, toClass))
            throw new UnsupportedOperationException();

        if (toClass == stringClass) {
            JournalEntryKey je = (JournalEntryKey) from;
            // Formats the kind in parentheses followed by the number; for example, kind
            // MappedOrGenerated with number 42 gives "(MappedOrGenerated) 42".
            return String.format("(%s) %s", je.getType(), je.getJournalEntryNumber());
        }

        throw new UnsupportedOperationException();
    }
}
