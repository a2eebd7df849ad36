/*
 * Strategy that maps the current row of a ResultSet to one result object.
 */
package com.ec.revn.util.sql;

import java.sql.ResultSet;

public interface RecordReader {

    Object readRow(ResultSet resultSet) throws Exception;
}
