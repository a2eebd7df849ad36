/*
 * Checked exception that keeps the rejected value next to the message, so handlers can read it
 * through getValue.
 */
package com.ec.revn.frmw;

public class ValueNotSupportedException extends Exception {

    private Object value;

    /**
     * Builds the default message from the value's toString; a null value leaves a blank, giving
     * "The value  is not supported."
     */
    public ValueNotSupportedException(Object value) {
        this(String.format("The value %s is not supported.", value == null ? "" : value.toString()), value);
    }

    public ValueNotSupportedException(String message, Object value) {
        super(message);
        this.value = value;
    }

    public ValueNotSupportedException(String message, Throwable cause, Object value) {
        super(message, cause);
        this.value = value;
    }

    public ValueNotSupportedException(Throwable cause, Object value) {
        // Uses the same default message as the single-argument constructor, but also keeps the
        // cause.
        super(String.format("The value %s is not supported.", value == null ? "" : value.toString()), cause);
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

}
