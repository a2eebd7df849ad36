/*
 * Unchecked exception for cascade errors, created with or without a message.
 */
package com.ec.revn.vo.cascading.legacy;

@Deprecated
public class CascadeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CascadeException() {
    }

    public CascadeException(String msg) {
        super(msg);
    }
}
