package com.ec.revn.sp.contracts;

/**
 * Identifies the various EC_CODE_TYPE_NAME values on EC_CODE_TYPE table.
 */
public enum EcCodeTypeName {
    DocumentType("DOCUMENT_TYPE"),
    CostMappingExpenditureType("COST_MAP_EXP_TYPE"),
    DataSet("DATASET"),

    ;

    private String name;

    EcCodeTypeName(String name) {
        this.name = name;
    }

    /**
     * The stored value can differ from the constant name, e.g. COST_MAP_EXP_TYPE.
     */
    public String getName() {
        return name;
    }
}
