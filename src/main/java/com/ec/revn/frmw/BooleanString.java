/*
 * Maps Java booleans to the single-letter codes Y and N and back, exposing the letter through
 * IHaveCode so generic code lookups such as Codes.parse can handle it.
 */
package com.ec.revn.frmw;

import com.ec.revn.frmw.entity.IHaveCode;

/**
 * Represents boolean values with string
 */
public enum BooleanString implements IHaveCode {

    True("Y"),
    False("N");

    private String code;

    BooleanString(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    public static BooleanString fromBoolean(boolean value) {
        if (value) {
            return True;
        }
        else {
            return False;
        }
    }

    /**
     * Only the True constant yields true; the enum has just the two constants, so every other case
     * is False.
     */
    public boolean toBoolean() {
        if (this == True) {
            return true;
        }
        else {
            return false;
        }
    }

}
