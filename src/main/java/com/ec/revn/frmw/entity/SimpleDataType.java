/*
 * Enumerates four simple data kinds: string, number, date and boolean.
 */
package com.ec.revn.frmw.entity;

public enum SimpleDataType {
    String,
    Number,
    Date,
    Boolean
}
