package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.IHaveCode;

/**
 * List of possible unit groups
 */
public enum UnitGroup implements IHaveCode {
    /**
     * The next codes form a cycle, E to M to V and back to E. Three steps from any of these groups
     * return to the start.
     */
    Energy("E", "M"),
    Mass("M", "V"),
    Volume("V", "E"),
    /**
     * Some groups are not of any
     * group but assigned to
     * others for processing
     */
    Other("-", "-");

    /**
     * Code
     */
    private String code;

    /**
     * Code of group which is
     * alphabetically next of this group
     */
    private String alphabeticallyNextCode;


    /**
     * Constructor
     *
     * @param code
     * @param alphabeticallyNextCode
     */
    private UnitGroup(String code, String alphabeticallyNextCode) {
        this.code = code;
        this.alphabeticallyNextCode = alphabeticallyNextCode;
    }

    /**
     * @return code
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * Parses the given code into a UnitGroup
     * using the Codes helper class
     *
     * @param code
     */
    public static UnitGroup parse(String code) {
        return Codes.parse(UnitGroup.class, code);
    }


    /**
     * Returns this or another group which is
     * alphabetically of next group
     *
     * @return
     */
    public UnitGroup alphabeticallyNext() {
        // Resolved by parsing the stored code, so each next code must be the code of an existing
        // constant.
        return parse(this.alphabeticallyNextCode);
    }

}
