package com.ec.revn.frmw;

/**
 * Type of values
 */
public enum ValueType {

    /**
     * <p>Actual values that are stored in DOC_ATTRIBUTE tables but after
     * converting to code.</p>
     *
     * <p>This type of reference is used in DOC_ATTRIBUTE tables</p>
     */
    ECCodeReference,

    /**
     * <p>Actual values that are stored in DOC_ATTRIBUTE tables but after
     * converting to an object.</p>
     *
     * <p>This type of reference is used in DOC_ATTRIBUTE tables</p>
     */
    ObjectReference,

    /**
     * Values provided by the calling method.
     */
    FromContextParameter,

    /**
     * A constant value.
     */
    Constant,

    /**
     * A new object will be created to get its code.
     *
     * This type of reference is only used in Rule tables.
     */
    FromFunction;
}
