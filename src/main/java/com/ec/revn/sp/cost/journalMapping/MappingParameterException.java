/*
 * Checked exception thrown by MappingParameters.validate when a required mapping parameter is
 * missing.
 */
package com.ec.revn.sp.cost.journalMapping;

public class MappingParameterException extends Exception {
    public MappingParameterException() {
    }

    public MappingParameterException(String message) {
        super(message);
    }

    public MappingParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public MappingParameterException(Throwable cause) {
        super(cause);
    }
}
