/*
 * Checked exception with no state of its own; each constructor passes its arguments unchanged to
 * the matching Exception constructor, so callers must catch or declare it.
 */
package com.ec.revn.frmw;

public class UnexpectedReturnValueException extends Exception {

    public UnexpectedReturnValueException() {
    }

    public UnexpectedReturnValueException(String message) {
        super(message);
    }

    public UnexpectedReturnValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnexpectedReturnValueException(Throwable cause) {
        super(cause);
    }

    /**
     * The two flags let a thrower turn off recording of suppressed exceptions and the filling of
     * the stack trace, as in Throwable.
     */
    public UnexpectedReturnValueException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
