/*
 * Pairs a non-empty code with a unit group. Equality and hashing use both, so the same code under
 * two groups gives two distinct units, which matters because StreamItemValue keys its values by
 * Unit.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.util.Guard;

/**
 * UOM
 */
public class Unit implements IHaveCode {

    /**
     * Code
     */
    private String code;

    /**
     * Unit group
     */
    private UnitGroup group;

    /**
     * Constructor
     *
     * @param code
     * @param group
     */
    public Unit(String code, UnitGroup group) {
        Guard.ensureArgumentIsNotNullOrEmpty("code", code);
        Guard.ensureArgumentIsNotNull("group", group);
        this.code = code;
        this.group = group;
    }

    /**
     * @return code
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * @return unit group
     */
    public UnitGroup getGroup() {
        return group;
    }

    /**
     * Matches "BOE" anywhere in the code and case-sensitively, so "KBOE" counts but "boe" does
     * not.
     */
    public boolean isBoeUnit() {
        return (code.indexOf("BOE") >= 0);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Unit '");
        sb.append(this.code).append("' (of group '").append(this.group).append("')");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Unit unit = (Unit) o;

        if (!code.equals(unit.code)) return false;
        // Identity comparison works because UnitGroup is an enum.
        if (group != unit.group) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Needs no null checks, since the constructor guards reject a null code or group.
        int result = code.hashCode();
        result = 31 * result + (group.hashCode());
        return result;
    }

}
