package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

/**
 * This is the source where the conversion factor comes from: a calculated one or a user entered factor.
 */
@ECCodeReference(codeType = "STREAM_ITEM_CONV_METHOD")
public enum ConversionMethod implements IHaveCode
{
    Calculated("CALCULATED"),
    /**
     * parse matches these strings, so editing one changes which stored values map to each method.
     */
    ConversionFactor("CONVERSION_FACTOR");

    private String code;

    private ConversionMethod(String code)
    {
        this.code = code;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    public static ConversionMethod parse(String code)
    {
        return Codes.parse(ConversionMethod.class, code);
    }
}
