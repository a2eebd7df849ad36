/*
 * Static helpers for JDBC connections: one requires an IConnectionRequired object to hold a
 * connection, and the other obtains the Oracle driver connection behind a given one.
 */
package com.ec.revn.frmw.sql;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public class ConnectionHelper {

    /**
     * Throws an exception with no message when getConnection returns null.
     */
    public static void checkConnection(IConnectionRequired obj) {
        if (obj.getConnection() == null) {
            throw new NoConnectionProvidedException();
        }
    }

    public static OracleConnection getOracleConnection(Connection connection) {
        OracleConnection connectionToUse = null;
        try {
    		// A pooled or wrapped connection is unwrapped first. Otherwise a direct cast is tried,
    		// which throws ClassCastException if the connection is not an OracleConnection.
    		if (connection.isWrapperFor(OracleConnection.class)) {
    	    	connectionToUse = connection.unwrap(OracleConnection.class);
    		} else {
    		    connectionToUse = (OracleConnection) connection;
            }
            return connectionToUse;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to get Oracle Connection", e);
        }
    }

}
