/*
 * Runtime-retained annotation pairing a code type with a code, readable through reflection.
 */
package com.ec.revn.frmw.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ECCode {
    public String codeType();
    public String code();
}
