package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.sp.cost.JournalEntryAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a "Class-data Mapping Setup" for the journal map.
 */
public class ClassDataMappingSetup extends Entity<DataEntityKey> {
    /**
     * A setup is identified by the owning journal mapping ID and its version date. The repository
     * builds the DataEntityKey from these two fields.
     */
    private String journalMappingID;
    private Date journalMappingVersion;
    private String dataFilterID;
    /**
     * Starts empty and has no setter, so it is never null. The repository adds each loaded
     * parameter here after pointing its owner at this setup.
     */
    private List<DataFilterParameterValueInfo> parameterValues = new ArrayList<DataFilterParameterValueInfo>();
    private String sourceAttribute;
    private JournalEntryAttribute targetAttribute;

    /**
     * The ref fields below are not checked by isValid and are not written by the repository's add.
     */
    private String refClassName;
    private String refAttributeName;
    private String refRecId;
    /**
     * Loaded with ResultSet.getFloat, so a NULL rev_no arrives as 0, not null.
     */
    private Float refRevNo;
    private String classMapParams;
    private BigDecimal origClsMapValue;

    public ClassDataMappingSetup() {

    }

    /**
     * Fills only the owner fields. Filter, source and target must still be set before isValid can
     * pass.
     */
    public ClassDataMappingSetup(String journalMappingID, Date journalMappingVersion) {
        this();

        this.journalMappingID = journalMappingID;
        this.journalMappingVersion = journalMappingVersion;
    }

    /**
     * Gets data filter ID.
     * @return
     */
    public String getDataFilterID() {
        return this.dataFilterID;
    }

    /**
     * Sets data filter ID.
     * @param dataFilterID
     */
    public void setDataFilterID(String dataFilterID) {
        this.dataFilterID = dataFilterID;
    }

    /**
     * Gets source attribute.
     * @return
     */
    public String getSourceAttribute() {
        return sourceAttribute;
    }

    /**
     * Sets source attribute.
     * @param sourceAttribute
     */
    public void setSourceAttribute(String sourceAttribute) {
        this.sourceAttribute = sourceAttribute;
    }

    /**
     * Gets target attribute.
     * @return
     */
    public JournalEntryAttribute getTargetAttribute() {
        return targetAttribute;
    }

    /**
     * Sets target attribute.
     * @param targetAttribute
     */
    public void setTargetAttribute(JournalEntryAttribute targetAttribute) {
        this.targetAttribute = targetAttribute;
    }

    /**
     * Gets journal mapping ID that owns this setup.
     * @return
     */
    public String getJournalMappingID() {
        return journalMappingID;
    }

    /**
     * Sets journal mapping ID that owns this setup.
     * @param journalMappingID
     */
    public void setJournalMappingID(String journalMappingID) {
        this.journalMappingID = journalMappingID;
    }

    /**
     * Gets journal mapping version.
     * @return
     */
    public Date getJournalMappingVersion() {
        return journalMappingVersion;
    }

    /**
     * Sets journal mapping version.
     * @param journalMappingVersion
     */
    public void setJournalMappingVersion(Date journalMappingVersion) {
        this.journalMappingVersion = journalMappingVersion;
    }

    /**
     * Gets data filter parameter values.
     * @return
     */
    public List<DataFilterParameterValueInfo> getParameterValues() {
        // Returns the live list, not a copy. Adding to it changes what the repository's add
        // persists.
        return parameterValues;
    }

    /**
     * Gets class name.
     * @return
     */
    public String getRefClassName() {
        return refClassName;
    }

    /**
     * Sets class name.
     * @param refClassName
     */
    public void setRefClassName(String refClassName) {
        this.refClassName = refClassName;
    }

    /**
     * Gets attribute name.
     * @return
     */
    public String getRefAttributeName() {
        return refAttributeName;
    }

    /**
     * Sets attribute name.
     * @param refAttributeName
     */
    public void setRefAttributeName(String refAttributeName) {
        this.refAttributeName = refAttributeName;
    }

    /**
     * Gets the reference record ID.
     * @return
     */
    public String getRefRecId() {
        return refRecId;
    }

    /**
     * Sets the reference record ID.
     * @param refRecId
     */
    public void setRefRecId(String refRecId) {
        this.refRecId = refRecId;
    }

    /**
     * Gets the reference record revision number.
     * @return
     */
    public Float getRefRevNo() {
        return refRevNo;
    }

    /**
     * Sets the reference record revision number.
     * @param refRevNo
     */
    public void setRefRevNo(Float refRevNo) {
        this.refRevNo = refRevNo;
    }

    /**
     * Gets class params.
     * @return
     */
    public String getClassMapParams() {
        return classMapParams;
    }

    /**
     * Sets class params.
     * @param classMapParams
     */
    public void setClassMapParams(String classMapParams) {
        this.classMapParams = classMapParams;
    }

    public BigDecimal getOrigClsMapValue() {
        return origClsMapValue;
    }

    public void setOrigClsMapValue(BigDecimal origClsMapValue) {
        this.origClsMapValue = origClsMapValue;
    }

    /**
     * Performs semantic validation of attached journal map setup values.
     * <br>
     * Checks against mandatory fields (aka not null).
     * @return
     */
    public boolean isValid() {
        // Only these five fields are required. The parameter list may be empty, and the ref and
        // original-value fields may be null. An empty string counts as missing.
        return !StringUtility.isNullOrEmpty(this.dataFilterID)
                && !StringUtility.isNullOrEmpty(this.journalMappingID)
                && this.journalMappingVersion != null
                && !StringUtility.isNullOrEmpty(this.sourceAttribute)
                && this.targetAttribute != null;
    }
}
