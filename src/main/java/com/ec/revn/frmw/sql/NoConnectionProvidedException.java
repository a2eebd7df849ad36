/*
 * Unchecked exception, so callers such as ConnectionHelper.checkConnection can throw it without
 * declaring it.
 */
package com.ec.revn.frmw.sql;

public class NoConnectionProvidedException extends RuntimeException {
    public NoConnectionProvidedException() {
    }

    public NoConnectionProvidedException(String message) {
        super(message);
    }

    public NoConnectionProvidedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoConnectionProvidedException(Throwable cause) {
        super(cause);
    }
}
