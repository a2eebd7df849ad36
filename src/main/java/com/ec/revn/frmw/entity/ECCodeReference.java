/*
 * Runtime-retained annotation naming a code type on a field or type; ECCodeReferences groups
 * several of them in an array.
 */
package com.ec.revn.frmw.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ECCodeReference {
    public String codeType();
}
