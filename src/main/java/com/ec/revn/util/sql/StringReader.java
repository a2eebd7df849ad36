/*
 * RecordReader returning one named column of the current row as a String, or null for SQL NULL.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Guard;

import java.sql.ResultSet;

public class StringReader implements RecordReader {

    private String columnToRead;

    public StringReader(String columnToRead) {
        // The column name must be neither null nor empty.
        Guard.ensureArgumentIsNotNullOrEmpty("columnToRead", columnToRead);

        this.columnToRead = columnToRead;
    }

    @Override
    public Object readRow(ResultSet resultSet) throws Exception {
        return resultSet.getString(columnToRead);
    }
}
