/*
 * RecordReader that reads nothing and yields null for each row; exists uses it to count matches.
 */
package com.ec.revn.util.sql;

import java.sql.ResultSet;

public class NullReader implements RecordReader {

    @Override
    public Object readRow(ResultSet resultSet) throws Exception {
        return null;
    }
}
