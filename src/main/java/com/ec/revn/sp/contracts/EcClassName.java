/*
 * Lists the EC_CLASS_NAME codes, each enum constant paired with the upper-case string stored in
 * that column and returned by getName.
 */
package com.ec.revn.sp.contracts;

/**
 * Identifies the various EC_CLASS_NAME values on EC_CLASS table.
 */
public enum EcClassName {
    FinAccount("FIN_ACCOUNT"),
    FinCostCenter("FIN_COST_CENTER"),
    FinRevenueOrder("FIN_REVENUE_ORDER"),
    FinWbs("FIN_WBS"),
    Contract("CONTRACT"),

    ;

    private String name;

    EcClassName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
