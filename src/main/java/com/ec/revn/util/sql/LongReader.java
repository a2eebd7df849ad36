/*
 * RecordReader returning one named column of the current row as a Long.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Guard;

import java.sql.ResultSet;

public class LongReader implements RecordReader {

    private String columnToRead;

    public LongReader(String columnToRead) {
        Guard.ensureArgumentIsNotNullOrEmpty("columnToRead", columnToRead);

        this.columnToRead = columnToRead;
    }

    @Override
    public Object readRow(ResultSet resultSet) throws Exception {
        // getLong gives 0 for SQL NULL, so a NULL column reads as 0L, not as null.
        return resultSet.getLong(columnToRead);
    }
}
