package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.revn.frmw.entity.IHaveCode;

/**
 * Represents a category of the value used in mapping source.
 */
public enum ValueCategory implements IHaveCode {
    /**
     * The mapping source is using Revenant object ID as value (such as Property ID or Meter ID).
     */
    Object("OBJECT"),

    /**
     * The mapping source is using Code as value (such as Country Code or Unit ID).
     */
    EcCode("EC_CODE"),

    /**
     * The mapping source is using comma separated Revenant object IDs as value (such as Property ID list or Meter ID list).
     */
    ObjectList("OBJECT_LIST");

    private String code;

    ValueCategory(String categoryCode) {
        code = categoryCode;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Returns the stored code, so formatting and string concatenation show values such as
     * OBJECT_LIST rather than the constant name.
     */
    @Override
    public String toString() {
        return getCode();
    }
}
