package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.extract.ParameterValue;
import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.frmw.processing.values.ContextualValue;

/**
 * Defines object that holds single parameter value on the data filter.
 */
public class DataFilterParameterValueInfo extends Entity<DataFilterParameterValueInfoKey> {

    /**
     * The owner supplies the object ID and version that the repository stores and deletes by. It
     * must be set, with a non-null version, before saving or deleting.
     */
    private ClassDataMappingSetup owner;
    private String parameterName;
    private DataFilterParameterValueType valueType;
    private String rawValue;

    /**
     * Used by the repository when loading. The owner is attached afterwards through setOwner.
     */
    protected DataFilterParameterValueInfo() {

    }

    public DataFilterParameterValueInfo(ClassDataMappingSetup owner) {
        this.owner = owner;
    }

    public DataFilterParameterValueInfo(
            ClassDataMappingSetup owner,
            String parameterName,
            DataFilterParameterValueType valueType,
            String rawValue) {
        this.owner = owner;
        this.parameterName = parameterName;
        this.valueType = valueType;
        this.rawValue = rawValue;
    }

    /**
     * Gets parameter name.
     * @return
     */
    public String getParameterName() {
        return parameterName;
    }

    /**
     * Sets parameter name.
     * @param parameterName
     */
    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Gets owning class-data mapping setup.
     * @return
     */
    public ClassDataMappingSetup getOwner() {
        return owner;
    }

    /**
     * Protected so that only this package, such as the setup repository's loading code, can
     * reattach an item.
     */
    protected void setOwner(ClassDataMappingSetup owner) {
        this.owner = owner;
    }

    /**
     * Converts value to {@link ParameterValue}
     * @return
     */
    public ParameterValue toParameterValue(ProcessContext context) throws Exception {
        // A null value type throws here. The result is the extract ParameterValue, not the
        // processing ParameterValue built for JournalMappingParameter.
        ContextualValue value = this.getValueType().getValue(this.getRawValue());
        Object val = value == null ? null : value.resolve(context);

        return new ParameterValue(this.getParameterName(), StringUtility.convertToString(val, null));
    }

    /**
     * Gets raw value type.
     */
    public DataFilterParameterValueType getValueType() {
        return valueType;
    }

    /**
     * Sets raw value type.
     * @param valueType
     */
    public void setValueType(DataFilterParameterValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Gets raw value.
     * @return
     */
    public String getRawValue() {
        return rawValue;
    }

    /**
     * Sets raw value.
     * @param rawValue
     */
    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }
}
