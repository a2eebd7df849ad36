/*
 * RecordReader returning one named column of the current row as a BigDecimal, or null when the
 * column is SQL NULL.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Guard;

import java.sql.ResultSet;

public class BigDecimalReader implements RecordReader {

    private String columnToRead;

    public BigDecimalReader(String columnToRead) {
        // The column name must be neither null nor empty.
        Guard.ensureArgumentIsNotNullOrEmpty("columnToRead", columnToRead);

        this.columnToRead = columnToRead;
    }

    @Override
    public Object readRow(ResultSet resultSet) throws Exception {
        return resultSet.getBigDecimal(columnToRead);
    }
}
