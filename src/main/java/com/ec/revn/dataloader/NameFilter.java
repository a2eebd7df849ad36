/*
 * Accepts non-directory files whose name matches a filter pattern, compared case-insensitively
 * segment by segment, where segments are split on dots. A filter of exactly "*" accepts every
 * file. Within a segment, a "*" splits the filter into a prefix checked against the start of the
 * name segment and a suffix checked against its end. A segment without "*" must match exactly, and
 * the name and filter must have the same number of segments.
 */
package com.ec.revn.dataloader;

import java.io.File;
import java.io.FileFilter;

public class NameFilter implements FileFilter {
    NameFilter(String filterString) {
        // Upper-casing here and on each name makes the comparisons case-insensitive.
        this.filter = filterString.toUpperCase();        
    }
    @Override
    public boolean accept(File toCompare) {
        //check for "/" and get only last part of the name
        String fName = toCompare.getName().substring(toCompare.getName().lastIndexOf("/")+1).toUpperCase();

        String[] namePart = new String[1];
        String[] nameRest = new String[1];
        String[] filterPart = new String[1];
        String[] filterRest = new String[1];
        splitString (fName,namePart,nameRest,".");
        splitString (filter,filterPart,filterRest,".");
        if (toCompare.isDirectory()) {
            return false;
        }
        if (filter.equals("*")) {
            return true;
        }
        while (namePart[0] != null) {
            if (filterPart[0] == null)
                return false;
            // last counts the filter characters after the last "*": for "AB*C", first is 2 and
            // last is 4-2-1=1, so a name segment "ABXYC" passes on prefix "AB" and suffix "C"; for
            // "AB*", last is 0 and only the prefix is checked.
            int first = filterPart[0].indexOf("*");
            int last = -1;
            if (first > -1)
                last = filterPart[0].length() - filterPart[0].lastIndexOf("*") -1;
            if (first > 0) {
                if (namePart[0].length() < first)
                    return false;
                String cmprPart = namePart[0].substring(0,first);
                String cmprFilter = filterPart[0].substring(0,first);
                if (!cmprPart.equals(cmprFilter))
                    return false;
            }
            if (last > 0) {
                // Math.max keeps the substring start from going negative when the name segment is
                // shorter than the suffix.
                String cmprPart = namePart[0].substring(Math.max(0, namePart[0].length()-last));
                String cmprFilter = filterPart[0].substring(filterPart[0].length()-last);
                if (!cmprPart.equals(cmprFilter))
                    return false;
            }
            if (first < 0 && last < 0 )
                if (!namePart[0].equals(filterPart[0]))
                    return false;
            // Both sides advance one segment; the loop ends once the name runs out of segments.
            splitString (nameRest[0],namePart,nameRest,".");
            splitString (filterRest[0],filterPart,filterRest,".");
        }
        // A name with fewer segments than the filter is rejected too.
        return filterPart[0] == null;
    }

    /**
     * Splits in at the first splitter into before[0] and after[0].
     */
    private void splitString (String in, String[] before, String[] after, String splitter) {
        if (in == null) {
            before[0]=null;
            after[0]= null;
            return;
        }
        int index = in.indexOf(splitter);
        // With no splitter, the whole string goes to before and after becomes null, so the next split
        // ends the caller's loop.
        if (index < 0) {
            before[0]=in;
            after[0]= null;
        }
        else {
            before[0] = in.substring(0,index);
            after[0] = in.substring(index+1);
        }
    }

    private String filter;
}
