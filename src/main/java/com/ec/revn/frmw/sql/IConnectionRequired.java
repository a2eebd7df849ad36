/*
 * Contract for objects that are handed a JDBC connection to use.
 */
package com.ec.revn.frmw.sql;

import java.sql.Connection;

public interface IConnectionRequired {
    void setConnection(Connection conn);

    Connection getConnection();
}
