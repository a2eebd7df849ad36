/*
 * Exposes a string code; Codes matches it ignoring case when parsing enums.
 */
package com.ec.revn.frmw.entity;

public interface IHaveCode {
    String getCode();
}
