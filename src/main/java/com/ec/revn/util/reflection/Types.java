/*
 * Shared Class constants for Object and String.
 */
package com.ec.revn.util.reflection;

public class Types {

    public static final Class ObjectClass = Object.class;
    public static final Class StringClass = String.class;
}
