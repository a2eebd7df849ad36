/*
 * Lists the two set-to-zero methods, accrual and final, each bound to the code stored under the
 * SET_TO_ZERO_METHOD code type. getCode gives that string, and parse turns a stored code back into
 * its constant through Codes.parse.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "SET_TO_ZERO_METHOD")
public enum SetToZeroMethod implements IHaveCode
{
    /**
     * Refers to: "Set To Zero Accrual"
     */
    SetToZeroAndAccrual("ACCRUAL"),
    /**
     * Refers to: "Set To Zero Final"
     */
    SetToZeroAndFinal("FINAL");

    private String code;

    private SetToZeroMethod(String code)
    {
        this.code = code;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    public static SetToZeroMethod parse(String code)
    {
        return Codes.parse(SetToZeroMethod.class, code);
    }
}
