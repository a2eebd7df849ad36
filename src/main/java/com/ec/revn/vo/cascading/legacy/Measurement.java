package com.ec.revn.vo.cascading.legacy;

import java.math.BigDecimal;
import java.sql.Date;

import org.apache.log4j.Logger;

/**
 * This class represents a single measure row for calculation, holding the net
 * values per uom group, their uoms and the conversion factors.
 */
@Deprecated
public class Measurement {
    /**
     * Used only by debugMeasurement.
     */
    private Logger log = Logger.getLogger(Measurement.class);

    /**
     * Each old* field holds the value that the last setter call replaced, which lets update()
     * notice a value that was just cleared to null.
     */
    private BigDecimal netMassValue = null;
    private BigDecimal oldNetMassValue = null;
    private String MassUom = "";
    private BigDecimal netVolumeValue = null;
    private BigDecimal oldNetVolumeValue = null;
    private String VolumeUom = "";
    private BigDecimal netEnergyValue = null;
    private BigDecimal oldNetEnergyValue = null;
    private String EnergyUom = "";
    private String formula = "";
    private String calcMethod = "";
    private BigDecimal netExtra1Value = null;
    private String extra1Uom = "";
    private BigDecimal netExtra2Value = null;
    private String extra2Uom = "";
    private BigDecimal netExtra3Value = null;
    private String extra3Uom = "";
    private String conversionMethod = "";
    private String objectId = "";
    private String code = "";
    private String masterUomGroup = "";
    private String masterUom = "";
    private BigDecimal density = null;
    private String densityMassUom = "";
    private String densityVolumeUom = "";
    private BigDecimal gcv = null;
    private String gcvEnergyUom = "";
    private String gcvVolumeUom = "";
    private BigDecimal mcv = null;
    private String mcvEnergyUom = "";
    private String mcvMassUom = "";
    private String type = "";
    private BigDecimal splitShare;

    private boolean isDuplicate = false;
    private java.sql.Date daytime = null;
    private String period = "";
    private String status;
    private String recordStatus;
    private String splitType = "";
    private boolean isCalculated = false;
    private boolean isPresentLater = false;
    private String masterUomSubGroup = "";
    private String boeFromUom = "";
    private String boeUom = "";
    private BigDecimal boeFactor = null;
    private String densitySourceId = null;
    private String gcvSourceId = null;
    private String mcvSourceId = null;

    public String getDensitySourceId() {
        return densitySourceId;
    }

    public void setDensitySourceId(String densitySourceId) {
        this.densitySourceId = densitySourceId;
    }

    public String getGcvSourceId() {
        return gcvSourceId;
    }

    public void setGcvSourceId(String gcvSourceId) {
        this.gcvSourceId = gcvSourceId;
    }

    public String getMcvSourceId() {
        return mcvSourceId;
    }

    public void setMcvSourceId(String mcvSourceId) {
        this.mcvSourceId = mcvSourceId;
    }

    public String getBoeSourceId() {
        return boeSourceId;
    }

    public void setBoeSourceId(String boeSourceId) {
        this.boeSourceId = boeSourceId;
    }

    /**
     * Together with the density, gcv and mcv source ids, this decides whether selfUpdate() treats
     * the row as a self row.
     */
    private String boeSourceId = null;

    public String getMasterUomSubGroup() {
        return masterUomSubGroup;
    }

    public void setMasterUomSubGroup(String masterUomSubGroup) {
        this.masterUomSubGroup = masterUomSubGroup;
    }

    public String getBoeFromUom() {
        return boeFromUom;
    }

    public void setBoeFromUom(String boeFromUom) {
        this.boeFromUom = boeFromUom;
    }

    public String getBoeUom() {
        return boeUom;
    }

    public void setBoeUom(String boeUom) {
        this.boeUom = boeUom;
    }

    public BigDecimal getBoeFactor() {
        return boeFactor;
    }

    public void setBoeFactor(BigDecimal boeFactor) {
        this.boeFactor = boeFactor;
    }

    public BigDecimal getNetEnergyValue() {
        return netEnergyValue;
    }

    public BigDecimal getNetMassValue() {
        return netMassValue;
    }

    public BigDecimal getNetVolumeValue() {
        return netVolumeValue;
    }

    /**
     * Keeps the replaced value in oldNetEnergyValue before overwriting, and the same holds for
     * mass and volume. Only the most recent previous value survives. For example, setting 10 and
     * then null leaves net null and old 10, so update() still reports the row.
     */
    public void setNetEnergyValue(BigDecimal netEnergyValue) {
        oldNetEnergyValue = this.netEnergyValue;
        this.netEnergyValue = netEnergyValue;
    }

    public void setNetMassValue(BigDecimal netMassValue) {
        oldNetMassValue = this.netMassValue;
        this.netMassValue = netMassValue;
    }

    public void setNetVolumeValue(BigDecimal netVolumeValue) {
        oldNetVolumeValue = this.netVolumeValue;
        this.netVolumeValue = netVolumeValue;
    }

    /**
     * Writes only while the current value is null and returns true when it does. Passing null
     * while the value is null also returns true. The write goes through the setter, so the old
     * field becomes null.
     */
    public boolean setNetVolumeValueWhenNull(BigDecimal value) {
        if (getNetVolumeValue() == null) {
            setNetVolumeValue(value);
            return true;
        }
        return false;
    }

    public boolean setNetEnergyValueWhenNull(BigDecimal value) {
        if (getNetEnergyValue() == null) {
            setNetEnergyValue(value);
            return true;
        }
        return false;
    }

    public boolean setNetMassValueWhenNull(BigDecimal value) {
        if (getNetMassValue() == null) {
            setNetMassValue(value);
            return true;
        }
        return false;
    }

    /**
     * Uses the master group to pick mass, volume or energy. With a group other than "V", "E" or
     * "M", getNetMasterValue is null and setNetMasterValue stores nothing.
     */
    public boolean setNetMasterValueWhenNull(BigDecimal value) {
        if (getNetMasterValue() == null) {
            setNetMasterValue(value);
            return true;
        }
        return false;
    }

    /**
     * Group codes are compared case-sensitively. The "M" branch is a separate if, but the three
     * codes are mutually exclusive, so at most one value is written.
     */
    public void setNetMasterValue(BigDecimal netValue) {
        if ("V".equals(getMasterUomGroup()))
            setNetVolumeValue(netValue);
        else if ("E".equals(getMasterUomGroup()))
            setNetEnergyValue(netValue);
        if ("M".equals(getMasterUomGroup()))
            setNetMassValue(netValue);
    }

    /**
     * Returns null for an unrecognised or empty group as well as when the matching value is unset.
     */
    public BigDecimal getNetMasterValue() {
        BigDecimal result = null;
        if ("V".equals(getMasterUomGroup()))
            result = getNetVolumeValue();
        else if ("E".equals(getMasterUomGroup()))
            result = getNetEnergyValue();
        if ("M".equals(getMasterUomGroup()))
            result = getNetMassValue();
        return result;
    }

    /**
     * The groups rotate E→M→V→E: the second group follows the master and the third follows the
     * second. For master "E" the second is "M" and the third is "V", so the three always cover V,
     * E and M once each. Empty for any other master group.
     */
    public String getSecondUomGroup() {
        String result = "";
        if ("E".equals(getMasterUomGroup()))
            result = "M";
        else if ("M".equals(getMasterUomGroup()))
            result = "V";
        else if ("V".equals(getMasterUomGroup()))
            result = "E";
        return result;

    }

    /**
     * Always the group that neither the master nor getSecondUomGroup() returns, or empty for an
     * unknown master group.
     */
    public String getThirdUomGroup() {
        String result = "";
        if ("E".equals(getMasterUomGroup()))
            result = "V";
        else if ("M".equals(getMasterUomGroup()))
            result = "E";
        else if ("V".equals(getMasterUomGroup()))
            result = "M";
        return result;

    }

    /**
     * Returns the Formula.
     */
    public String getFormula() {
        return formula;
    }

    /**
     * Sets the Formula representing the calculation.
     * 
     * @param formula
     * @see #getFormula()
     */
    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Returns the Calculation method.
     * 
     * @return <code>String</code> The Calculation method.
     */
    public String getCalcMethod() {
        return calcMethod;
    }

    /**
     * @param calcMethod
     *            The Calculation method.
     * @see #getCalcMethod()
     */
    public void setCalcMethod(String calcMethod) {
        this.calcMethod = calcMethod;
    }

    /**
     * Returns the code.
     * 
     * @return Code of the row
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the objectId.
     * 
     * @return Unique ID (e.g. <code>OBJECT_ID</code>)
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Sets the code.
     * 
     * @param code
     *            Code of the row
     * @see #getCode()
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Sets the split type.
     * 
     * @param splitType
     *            The split type to set.
     */
    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }

    public String getSplitType() {
        return splitType;
    }

    /**
     * Sets the objectId.
     * 
     * @param objectId
     *            Identifier of row
     * @see #getObjectId()
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Returns the calculation base uom group (V/E/M).
     * 
     * @return Calculation base uom group (V/E/M).
     * @see #masterUom
     */
    public String getMasterUomGroup() {
        return masterUomGroup;
    }

    /**
     * Sets the calculation base uom group.
     * 
     * @param masterUomGroup
     *            Calculation base uom group
     * @see #getMasterUomGroup()
     */
    public void setMasterUomGroup(String masterUomGroup) {
        this.masterUomGroup = masterUomGroup;
    }

    /**
     * @return Returns the energyUom.
     */
    public String getEnergyUom() {
        return EnergyUom;
    }

    /**
     * @return Returns the massUom.
     */
    public String getMassUom() {
        return MassUom;
    }

    /**
     * @return Returns the volumeUom.
     */
    public String getVolumeUom() {
        return VolumeUom;
    }

    /**
     * @param energyUom
     *            The energyUom to set.
     */
    public void setEnergyUom(String energyUom) {
        EnergyUom = energyUom;
    }

    /**
     * @param massUom
     *            The massUom to set.
     */
    public void setMassUom(String massUom) {
        MassUom = massUom;
    }

    /**
     * @param volumeUom
     *            The volumeUom to set.
     */
    public void setVolumeUom(String volumeUom) {
        VolumeUom = volumeUom;
    }

    /**
     * @return Returns the type (e.g. SELF or READ...).
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            The type to set (e.g. SELF or READ...).
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return Returns the isDuplicate.
     */
    public boolean isDuplicate() {
        return isDuplicate;
    }

    /**
     * @param isDuplicate
     *            The isDuplicate to set.
     */
    public void setIsDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    /**
     * @return Returns the Splitshare.
     */
    public BigDecimal getSplitShare() {
        return splitShare;
    }

    /**
     * @param splitShare
     *            The SplitShare to set.
     */
    public void setSplitShare(BigDecimal splitShare) {
        this.splitShare = splitShare;
    }

    /**
     * @return Returns the daytime.
     */
    public java.sql.Date getDaytime() {
        return daytime;
    }

    /**
     * @param daytime
     *            The daytime to set.
     */
    public void setDaytime(java.sql.Date daytime) {
        this.daytime = daytime;
    }

    /**
     * @return Returns the masterUom.
     */
    public String getMasterUom() {
        return masterUom;
    }

    /**
     * @param masterUom
     *            The masterUom to set.
     */
    public void setMasterUom(String masterUom) {
        this.masterUom = masterUom;
    }

    /**
     * @return Returns the period.
     */
    public String getPeriod() {
        return period;
    }

    /**
     * @param period
     *            The period to set.
     */
    public void setPeriod(String period) {
        this.period = period;
    }

    /**
     * @return Returns the status.
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            The status to set.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return Returns the recordstatus.
     */
    public String getRecordStatus() {
        return recordStatus;
    }

    /**
     * @param recordStatus
     *            The recordstatus to set.
     */
    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    /**
     * @return Returns the isCalculated.
     */
    public boolean isCalculated() {
        return isCalculated;
    }

    /**
     * @param isCalculated
     *            The isCalculated to set.
     */
    public void setIsCalculated(boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    /**
     * @return Returns the isPresentLater.
     */
    public boolean isPresentLater() {
        return isPresentLater;
    }

    /**
     * @param isPresentLater
     *            The isPresentLater to set.
     */
    public void setIsPresentLater(boolean isPresentLater) {
        this.isPresentLater = isPresentLater;
    }

    /**
     * @return Returns the NetExtra1Value.
     */
    public BigDecimal getNetExtra1Value() {
        return netExtra1Value;
    }

    /**
     * @param netExtra1Value
     *            The NetExtra1Value to set.
     */
    public void setNetExtra1Value(java.math.BigDecimal netExtra1Value) {
        // Unlike mass, volume and energy, the extra values keep no previous value.
        this.netExtra1Value = netExtra1Value;
    }

    /**
     * @return Returns the NetExtra1Unit.
     */
    public String getExtra1Uom() {
        return extra1Uom;
    }

    /**
     * @param extra1Unit
     *            The NetExtra1Unit to set.
     */
    public void setExtra1Uom(String extra1Unit) {
        this.extra1Uom = extra1Unit;
    }

    /**
     * @return Returns the NetExtra2Value.
     */
    public BigDecimal getNetExtra2Value() {
        return netExtra2Value;
    }

    /**
     * @param netExtra2Value
     *            The NetExtra2Value to set.
     */
    public void setNetExtra2Value(java.math.BigDecimal netExtra2Value) {
        this.netExtra2Value = netExtra2Value;
    }

    /**
     * @return Returns the NetExtra2Unit.
     */
    public String getExtra2Uom() {
        return extra2Uom;
    }

    /**
     * @param extra2Unit
     *            The NetExtra2Unit to set.
     */
    public void setExtra2Uom(String extra2Unit) {
        this.extra2Uom = extra2Unit;
    }

    /**
     * @return Returns the NetExtra3Value.
     */
    public BigDecimal getNetExtra3Value() {
        return netExtra3Value;
    }

    /**
     * @param netExtra3Value
     *            The NetExtra3Value to set.
     */
    public void setNetExtra3Value(java.math.BigDecimal netExtra3Value) {
        this.netExtra3Value = netExtra3Value;
    }

    /**
     * @return Returns the NetExtra3Unit.
     */
    public String getExtra3Uom() {
        return extra3Uom;
    }

    /**
     * @param extra3Unit
     *            The NetExtra3Unit to set.
     */
    public void setExtra3Uom(String extra3Unit) {
        this.extra3Uom = extra3Unit;
    }

    /**
     * @return Returns the conversionMethod.
     */
    public String getConversionMethod() {
        return conversionMethod;
    }

    /**
     * @param conversionMethod
     *            The conversionMethod to set.
     */
    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    /**
     * @return Returns the density.
     */
    public BigDecimal getDensity() {
        return density;
    }

    /**
     * @param density
     *            The density to set.
     */
    public void setDensity(BigDecimal density) {
        this.density = density;
    }

    /**
     * @return Returns the densityMassUOM.
     */
    public String getDensityMassUOM() {
        return densityMassUom;
    }

    /**
     * @param densityMassUOM
     *            The densityMassUOM to set.
     */
    public void setDensityMassUOM(String densityMassUOM) {
        this.densityMassUom = densityMassUOM;
    }

    /**
     * @return Returns the densityVolumeUOM.
     */
    public String getDensityVolumeUOM() {
        return densityVolumeUom;
    }

    /**
     * @param densityVolumeUOM
     *            The densityVolumeUOM to set.
     */
    public void setDensityVolumeUOM(String densityVolumeUOM) {
        this.densityVolumeUom = densityVolumeUOM;
    }

    /**
     * @return Returns the GCV.
     */
    public BigDecimal getGCV() {
        return gcv;
    }

    /**
     * @param gcv
     *            The GCV to set.
     */
    public void setGCV(BigDecimal gcv) {
        this.gcv = gcv;
    }

    /**
     * @return Returns the gCVEnergyUOM.
     */
    public String getGCVEnergyUOM() {
        return gcvEnergyUom;
    }

    /**
     * @param gcvEnergyUOM
     *            The gCVEnergyUOM to set.
     */
    public void setGCVEnergyUOM(String gcvEnergyUOM) {
        this.gcvEnergyUom = gcvEnergyUOM;
    }

    /**
     * @return Returns the gCVVolumeUOM.
     */
    public String getGCVVolumeUOM() {
        return gcvVolumeUom;
    }

    /**
     * @param gcvVolumeUOM
     *            The gCVVolumeUOM to set.
     */
    public void setGCVVolumeUOM(String gcvVolumeUOM) {
        this.gcvVolumeUom = gcvVolumeUOM;
    }

    /**
     * @return Returns the MCV.
     */
    public BigDecimal getMCV() {
        return mcv;
    }

    /**
     * @param mcv
     *            The MCV to set.
     */
    public void setMCV(BigDecimal mcv) {
        this.mcv = mcv;
    }

    /**
     * @return Returns the mCVEnergyUOM.
     */
    public String getMCVEnergyUOM() {
        return mcvEnergyUom;
    }

    /**
     * @param energyUOM
     *            The mCVEnergyUOM to set.
     */
    public void setMCVEnergyUOM(String energyUOM) {
        this.mcvEnergyUom = energyUOM;
    }

    /**
     * @return Returns the mCVMassUOM.
     */
    public String getMCVMassUOM() {
        return mcvMassUom;
    }

    /**
     * @param massUOM
     *            The mCVMassUOM to set.
     */
    public void setMCVMassUOM(String massUOM) {
        this.mcvMassUom = massUOM;
    }

    /**
     * @return Returns the oldNetMassValue.
     */
    private BigDecimal getOldNetMassValue() {
        return oldNetMassValue;
    }

    /**
     * @return Returns the oldNetVolumeValue.
     */
    private BigDecimal getOldNetVolumeValue() {
        return oldNetVolumeValue;
    }

    /**
     * @return Returns the oldNetEnergyValue.
     */
    private BigDecimal getOldNetEnergyValue() {
        return oldNetEnergyValue;
    }

    private String setToZeroMethod;

    public String getSetToZeroMethod() {
        return setToZeroMethod;
    }

    public void setSetToZeroMethod(String setToZeroMethod) {
        this.setToZeroMethod = setToZeroMethod;
    }

    /**
     * Checks if it's a row that has to be updated.
     * 
     * @return <code>false</code> if the relevant net values (exept extra) and
     *         their previous values are all null, otherwise <code>true</code>
     * @see #reset()
     */
    public boolean update() {
        boolean result = true;
        if (selfUpdate())
            return true;
        if ("CONVERSION_FACTOR".equals(getConversionMethod())) {
            if ("M".equals(getMasterUomGroup())) {
                if (getNetMassValue() == null && getOldNetMassValue() == null)
                    result = false;
            } else if ("V".equals(getMasterUomGroup())) {
                if (getNetVolumeValue() == null && getOldNetVolumeValue() == null)
                    result = false;
            } else if ("E".equals(getMasterUomGroup())) {
                if (getNetEnergyValue() == null && getOldNetEnergyValue() == null)
                    result = false;
            }
        } else if ("CALCULATED".equals(getConversionMethod())) {
            if (getNetMassValue() == null && getOldNetMassValue() == null && getNetVolumeValue() == null
                    && getOldNetVolumeValue() == null && getNetEnergyValue() == null && getOldNetEnergyValue() == null)
                result = false;
        }

        return result;
    }

    /**
     * Checks if it's a row that has to be self updated for specific uom's.
     * 
     * @return <code>true</code> if it is a row that has to be self updated.
     */
    public boolean selfUpdate() {
        boolean result = false;
        if ("CONVERSION_FACTOR".equals(getConversionMethod())) {
            if (getBoeSourceId() != null || getDensitySourceId() != null || getMcvSourceId() != null
                    || getGcvSourceId() != null) {
                if (getType().equals("SELF")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Resets all net values to null.
     */
    public void reset() {
        setNetMassValue(null);
        setNetEnergyValue(null);
        setNetVolumeValue(null);
        setNetExtra1Value(null);
        setNetExtra2Value(null);
        setNetExtra3Value(null);

    }

    /**
     * Returns the value which fits to the uom.
     * <p>
     * i.e. it will return Mass value if the MassUoM is passed.
     * 
     * @param uom
     *            (e.g MassUom => {@link #getMassUom()} )
     * @return Returns the corresponding value or null
     */
    public BigDecimal getValueByUom(String uom) {
        // The order of checks is energy, mass, volume, then extra1 to extra3, and the first equal
        // uom wins. If two groups carry the same uom string, the earlier group's value is
        // returned. A null or empty uom returns null first, so unset uom fields, which default to
        // "", can never match.
        BigDecimal result = null;
        if (uom == null || "".equals(uom)) {
            return null;
        }
        if (uom.equals(getEnergyUom())) {
            result = getNetEnergyValue();
        } else if (uom.equals(getMassUom())) {
            result = getNetMassValue();
        } else if (uom.equals(getVolumeUom())) {
            result = getNetVolumeValue();
        } else if (uom.equals(getExtra1Uom())) {
            result = getNetExtra1Value();
        } else if (uom.equals(getExtra2Uom())) {
            result = getNetExtra2Value();
        } else if (uom.equals(getExtra3Uom())) {
            result = getNetExtra3Value();
        }
        return result;
    }

    /**
     * Substring match, case-sensitive. For example, "MBOE" and "BOE_DAY" both count, while "boe"
     * does not.
     */
    public static boolean isBOEUnit(String unit) {
        if (unit == null || "".equals(unit))
            return false;
        if (unit.indexOf("BOE") > -1)
            return true;
        return false;
    }

    public void debugMeasurement(String prefix) {
        // The guard avoids building the concatenated strings when debug logging is off.
        if (log.isDebugEnabled()) {

            log.debug(prefix + "Code: " + code + " Daytime: " + daytime + " ObjectId: " + objectId + " Type: " + type);
            log.debug(prefix + "MasterUOMGroup: " + masterUomGroup + " MasterUOM: " + masterUom + " CalcMethod: "
                    + calcMethod + " Formula: " + formula);
            log.debug(prefix + "ConversionMethod: " + conversionMethod + " SplitType: " + splitType + " SplitShare: "
                    + splitShare);
            log.debug(prefix + "Mass: " + netMassValue + " " + MassUom + " Volume: " + netVolumeValue + " " + VolumeUom
                    + " Energy: " + netEnergyValue + " " + EnergyUom);
            log.debug(prefix + "Density: " + density + " " + densityMassUom + " / " + densityVolumeUom);
            log.debug(prefix + "GCV: " + gcv + " " + gcvEnergyUom + " / " + gcvVolumeUom);
            log.debug(prefix + "MCV: " + mcv + " " + mcvEnergyUom + " / " + mcvMassUom);
            log.debug(prefix + "Extra1: " + netExtra1Value + " " + extra1Uom + " Extra2: " + netExtra2Value + " "
                    + extra2Uom + " Extra3: " + netExtra3Value + " " + extra3Uom);
            log.debug(prefix + "isCalculated: " + isCalculated + " isDuplicate: " + isDuplicate + " isPresentLater: "
                    + isPresentLater);
            log.debug(prefix + "SetToZeroMethod: " + setToZeroMethod);
        }

    }

    public boolean fixNullNetValues() {
        boolean updated = false;
        // Runs only when the calc method is not "OW" and a non-empty set-to-zero method is
        // present. Null volume, energy and mass values become zero, and existing values are kept.
        // The uom fields start as "", not null, so each uom check passes unless null was set
        // explicitly.
        if (!"OW".equals(getCalcMethod()) && getSetToZeroMethod() != null && getSetToZeroMethod().length() > 0) {
            if (getVolumeUom() != null) {
                // The non-short-circuit |= makes all three fill-ins run even after an earlier one
                // returned true.
                updated |= setNetVolumeValueWhenNull(BigDecimal.ZERO);
            }
            if (getEnergyUom() != null) {
                updated |= setNetEnergyValueWhenNull(BigDecimal.ZERO);
            }
            if (getMassUom() != null) {
                updated |= setNetMassValueWhenNull(BigDecimal.ZERO);
            }
        }

        return updated;
    }

}
