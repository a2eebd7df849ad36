package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.frmw.processing.values.Constant;
import com.ec.revn.frmw.processing.values.ContextualValue;
import com.ec.revn.frmw.processing.values.ParameterValue;
import com.ec.revn.frmw.processing.values.ProcessingObjectAttributeValue;

/**
 * The codes below are stored in value_category and parsed back with Codes.parse. Changing one
 * leaves stored rows unreadable.
 */
@ECCodeReference(codeType = "JOU_MAPP_DATA_EXT_SETUP")
/**
 * Represents various types of {@link com.ec.revn.frmw.processing.values.ContextualValue} type, that can be used
 * to express parameter values.
 * <br>
 * Before working with these values, one should use {@link #getValue(String)} method to create actual object that can be used
 * in processing.
 */
public enum DataFilterParameterValueType implements IHaveCode {
    /**
     * Fixed value that doesn't change.
     */
    FixedValue("FIXED_VALUE"),

    /**
     * Parameter of a journal mapping.
     */
    JournalMappingParameter("JOURNAL_MAPPING_PARAMETER"),

    /**
     * Attribute of a mapping item, parametrizing the filter setup.
     */
    MappingItemAttribute("MAPPING_SETUP_ATTRIBUTE");

    private String code;

    private DataFilterParameterValueType(String code) {
        this.code = code;
    }

    /**
     * Gets entity code.
     * @return
     */
    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // Returns the stored code, not the constant name.
        return getCode();
    }

    /**
     * Creates appropriate {@link com.ec.revn.frmw.processing.values.ContextualValue} instance for given string value.
     * @return Returns contextual value that can resolve value, depending on the process context specified during processing.
     */
    public ContextualValue getValue(String valueStr) throws Exception {
        // The same raw string is wrapped per type: as a constant, as a journal mapping parameter
        // name, or as a mapping item attribute name.
        if (this == DataFilterParameterValueType.FixedValue) {
            return new Constant(valueStr);
        }
        if (this == DataFilterParameterValueType.JournalMappingParameter) {
            return new ParameterValue(valueStr);
        }
        if (this == DataFilterParameterValueType.MappingItemAttribute) {
            return new ProcessingObjectAttributeValue(valueStr);
        }

        // Reached only by a constant added without a matching branch above.
        throw new UnsupportedOperationException("Value type is not supported.");
    }
}
