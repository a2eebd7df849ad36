/*
 * Checked exception that keeps the rejected entity key; the one-argument constructor builds its
 * message from the key, printing (null) when the key is null.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.frmw.StringUtility;

public class InvalidEntityKeyException extends Exception {
    private EntityKey key;

    public InvalidEntityKeyException(EntityKey key) {
        this(key, String.format("Entity key \"%s\" is not valid.", StringUtility.convertToString(key, "(null)")));
    }

    public InvalidEntityKeyException(EntityKey key, String message) {
        super(message);
        this.key = key;
    }
}
