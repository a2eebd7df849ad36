package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.AttributeUpdatedEvent;
import com.ec.revn.frmw.entity.EventList;
import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.core.events.StreamItemValueUpdatedEvent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the measured values of one stream item for one daytime, keyed by unit. A unit becomes
 * "main" when it is registered for its group in definedMainUnits, or "extra" when it is registered
 * under a number in definedExtraUnits. Values are stored by unit alone, so a value stays in the
 * map even when its unit stops being main or extra.
 */
public class StreamItemValue {

    public final static Logger log = Logger.getLogger(StreamItemValue.class);

    /**
     * Calculation method used
     */
    public final static int Attribute_CalculationMethod = 1;

    /**
     * Split share calculated
     */
    public final static int Attribute_SplitShare = 2;

    /**
     * Values of the attribute were affected
     */
    public final static int Attribute_Values = 3;


    /**
     * Formula used for calculating splitshare
     */
    private String formula;

    /**
     * Calculation method used
     */
    private StreamItemCalculationMethod calcMethod;
    private ConversionMethod conversionMethod;
    /**
     * Reference to the stream item
     */
    private ECObjectReference streamItem;


    private BigDecimal density;
    private String densityMassUom;
    private String densityVolumeUom;

    private BigDecimal gcv;

    private String gcvEnergyUom;

    private String gcvVolumeUom;
    private BigDecimal mcv;
    private String mcvEnergyUom;

    private String mcvMassUom;

    private String type;

    private BigDecimal splitShare;

    /**
     * Daytime this stream item value is valid for
     */
    private Daytime daytime;

    /**
     * Status of this stream item value
     */
    private String status;

    private String recordStatus;

    /**
     * Method to be applied on the stream item value
     */
    private String splitType;

    /**
     * Indicator whether stram item value is calculated
     */
    private boolean isCalculated;


    private String masterUomSubGroup;


    private String boeFromUom;
    private String boeUom;
    private BigDecimal boeFactor;

    private String densitySourceId;

    private String gcvSourceId;

    private String mcvSourceId;

    private String setToZeroMethod;

    private String boeSourceId;

    private String lastUpdatedBy;

    /**
     * Recorded events
     */
    private EventList events;


    /**
     * Only masterUomGroup is set directly. secondUomGroup and thirdUomGroup are always derived
     * from it in setMasterUnitGroup.
     */
    private UnitGroup masterUomGroup, secondUomGroup, thirdUomGroup;

    /**
     * Defined main units
     */
    private Map<UnitGroup, Unit> definedMainUnits = new HashMap<UnitGroup, Unit>(3);

    /**
     * Defined extra units
     */
    private Map<Integer, Unit> definedExtraUnits = new HashMap<Integer, Unit>(3);

    /**
     * Values
     */
    private Map<Unit, Value> values = new HashMap<Unit, Value>();


    /**
     * Default constructor
     */
    public StreamItemValue() {
        // Both constructors reach this line, so events is never null and the event-recording
        // setters can add to it without a check.
        this.events = new EventList();
    }

    /**
     * Constructor
     *
     * @param streamItem
     * @param daytime
     */
    public StreamItemValue(ECObjectReference streamItem, Daytime daytime) {
        // Chained first so that the event list exists before any field is assigned.
        this();
        this.streamItem = streamItem;
        this.daytime = daytime;
    }

    /**
     * @return Events of stream item value, including stream item value self.
     */
    public EventList getEvents() {
        // Callers get the list in reader mode, so events can only be added through this object's
        // setters.
        return events.readerMode();
    }

    /**
     * @return Master Unit e.g. MT or MWHHHV
     */
    public Unit getMasterUnit() {
        // Returns null either when no master group is set or when no main unit has been registered
        // for that group.
        if (this.masterUomGroup != null) {
            return this.definedMainUnits.get(this.masterUomGroup);
        }
        return null;
    }

    /**
     * @return Second Unit e.g. MT or MWHHHV
     */
    public Unit getSecondUnit() {
        if (this.secondUomGroup != null) {
            return this.definedMainUnits.get(this.secondUomGroup);
        }
        return null;
    }

    /**
     * @return Third Unit e.g. MT or MWHHHV
     */
    public Unit getThirdUnit() {
        if (this.thirdUomGroup != null) {
            return this.definedMainUnits.get(this.thirdUomGroup);
        }
        return null;
    }

    /**
     * Sets the main unit for the given unit group
     *
     * @param unit
     * @param unitGroup
     */
    public void setMainUnit(Unit unit, UnitGroup unitGroup) {
        Guard.ensureArgumentIsNotNull("unit", unit);
        Guard.ensureArgumentIsNotNull("unitGroup", unitGroup);
        // A main unit must belong to the group it is registered under. Without this check,
        // getMainUnit(group) could return a unit from a different group.
        if (unit.getGroup() != unitGroup) {
            throw new IllegalArgumentException("Unit '' is of unit group '', which is expected to be ''");
        }
        // Replaces any earlier main unit for this group. A value stored under the old unit remains
        // in values, but getMainValue no longer finds it.
        this.definedMainUnits.put(unitGroup, unit);
    }

    /**
     * Sets the main unit
     *
     * @param unit
     */
    public void setMainUnit(Unit unit) {
        Guard.ensureArgumentIsNotNull("unit", unit);
        // The group is taken from the unit itself, so the group check in the two-argument overload
        // always passes.
        setMainUnit(unit, unit.getGroup());
    }

    /**
     * @return Master Group e.g. E, M, V
     */
    public UnitGroup getMasterUnitGroup() {
        return masterUomGroup;
    }

    /**
     * @param masterUomGroup
     */
    public void setMasterUnitGroup(UnitGroup masterUomGroup) {
        this.masterUomGroup = masterUomGroup;
        // A null group leaves secondUomGroup and thirdUomGroup at their previous values.
        if (this.masterUomGroup != null) {
            // Follows the group's next code. For example, master Mass gives second Volume and
            // third Energy, and master Energy gives Mass, then Volume.
            this.secondUomGroup = this.masterUomGroup.alphabeticallyNext();
            this.thirdUomGroup = this.secondUomGroup.alphabeticallyNext();
        }
    }

    /**
     * @return Second Group e.g. E, M, V
     */
    public UnitGroup getSecondUnitGroup() {
        return secondUomGroup;
    }

    /**
     * @return Third Group e.g. E, M, V
     */
    public UnitGroup getThirdUnitGroup() {
        return thirdUomGroup;
    }

    /**
     * @param number Number of extra input value of stream item value
     * @return Extra unit found on that stream item value
     */
    public Unit getExtraUnit(int number) {
        // Null if nothing is registered under this number. Numbers need not be contiguous.
        return definedExtraUnits.get(number);
    }

    /**
     * Sets the extra unit
     *
     * @param number
     * @param unit
     */
    public void setExtraUnit(int number, Unit unit) {
        // Overwrites any unit already registered under the same number. Its value stays in values.
        definedExtraUnits.put(number, unit);
    }

    /**
     * @param group
     * @return Unit for given group, null if not found
     */
    public Unit getMainUnit(UnitGroup group) {
        return definedMainUnits.get(group);
    }

    /**
     * @param group
     * @return Value for given group, null if not found
     */
    public Value getMainValue(UnitGroup group) {
        // Resolves through the registered main unit only. A value stored under a different unit of
        // the same group is not returned.
        Unit unit = definedMainUnits.get(group);
        if (unit == null) {
            return null;
        }

        return values.get(unit);
    }

    /**
     * @param number
     * @return Value for given extra number, null if not found
     */
    public Value getExtraValue(int number) {
        Unit unit = definedExtraUnits.get(number);
        if (unit == null) {
            return null;
        }

        return values.get(unit);
    }


    /**
     * @param unit
     * @return Value
     */
    public Value getValue(Unit unit) {
        Guard.ensureArgumentIsNotNull("unit", unit);
        return values.get(unit);
    }

    /**
     * Sets the given value on the stream item
     *
     * @param value
     */
    public void setValue(Value value) {
        Guard.ensureArgumentIsNotNull("value", value);
        // This overload needs the value's own unit, because that unit becomes the map key.
        Guard.ensureArgumentIsNotNull("value.unit", value.getUnit());
        setValue(value, value.getUnit());
    }

    /**
     * Sets the given Value and Unit for value
     *
     * @param value
     * @param unit
     */
    public void setValue(Value value, Unit unit) {
        Guard.ensureArgumentIsNotNull("unit", unit);
        // A null value is allowed. It stores a null entry under the unit, and getValue then
        // returns null exactly as for an absent unit.
        if (value != null && !unit.equals(value.getUnit())) {
            throw new IllegalArgumentException("Value '" + value + "' has different unit as provided '" + unit + "'");
        }
        // Units are equal by code and group, so a value set with an equal Unit instance replaces
        // the old one.
        this.values.put(unit, value);
        // An event is recorded on every call, even when the value is unchanged or null. It also
        // records whether the unit is currently a main unit.
        this.events.add(new StreamItemValueUpdatedEvent(this, unit, value, this.definedMainUnits.values().contains(unit), StreamItemValue.Attribute_Values));
    }

    /**
     * Sets the given value on the stream item
     *
     * @param value
     */
    public void setMainValue(Value value) {
        Guard.ensureArgumentIsNotNull("value", value);
        Guard.ensureArgumentIsNotNull("value.unit", value.getUnit());
        // The main unit is looked up by the group of the value's own unit.
        Unit netUnit = this.definedMainUnits.get(value.getUnit().getGroup());
        // Rejects the value when its group has no main unit, in which case the message shows null,
        // or when its unit differs from that main unit.
        if (netUnit != null && netUnit.equals(value.getUnit())) {
            setValue(value, value.getUnit());
        } else {
            throw new IllegalArgumentException("Given value has unit '" + value.getUnit() + "' which is expected to be '" + netUnit + "'");
        }
    }


    /**
     * Fixes possible null net values
     * by setting them to 0
     *
     * @return whether any value was updated
     */
    public boolean fixNullNetValues() {
        boolean updated = false;
        if (this.getCalcMethod() != StreamItemCalculationMethod.Overwritten) {
            // not for OW

            if (getSetToZeroMethod() != null && getSetToZeroMethod().length() > 0) {
                // Only main units are filled. Extra units with no value stay empty.
                for (Unit unit : definedMainUnits.values()) {
                    // A unit with no entry and a unit mapped to null are both treated as missing
                    // and set to zero. Each fill records a value event through setValue.
                    if (getValue(unit) == null) {
                        // Value is null for this main unit
                        setValue(new Value(BigDecimal.ZERO, unit));
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }


    /**
     * @return DENSITY_SOURCE_ID attribute
     */
    public String getDensitySourceId() {
        return densitySourceId;
    }


    /**
     * @param densitySourceId
     */
    public void setDensitySourceId(String densitySourceId) {
        this.densitySourceId = densitySourceId;
    }


    /**
     * @return GCV_SOURCE_ID attribute
     */
    public String getGcvSourceId() {
        return gcvSourceId;
    }


    /**
     * @param gcvSourceId
     */
    public void setGcvSourceId(String gcvSourceId) {
        this.gcvSourceId = gcvSourceId;
    }


    /**
     * @return MCV_SOURCE_ID attribute
     */
    public String getMcvSourceId() {
        return mcvSourceId;
    }


    /**
     * @param mcvSourceId
     */
    public void setMcvSourceId(String mcvSourceId) {
        this.mcvSourceId = mcvSourceId;
    }

    /**
     * @return BOE_SOURCE_ID attribute
     */
    public String getBoeSourceId() {
        return boeSourceId;
    }


    /**
     * @param boeSourceId
     */
    public void setBoeSourceId(String boeSourceId) {
        this.boeSourceId = boeSourceId;
    }


    /**
     * @return MASTER_UOM_SUBGROUP attribute
     */
    public String getMasterUomSubGroup() {
        return masterUomSubGroup;
    }


    /**
     * @param masterUomSubGroup
     */
    public void setMasterUomSubGroup(String masterUomSubGroup) {
        this.masterUomSubGroup = masterUomSubGroup;
    }


    /**
     * @return BOE_FROM_UOM attribute
     */
    public String getBoeFromUom() {
        return boeFromUom;
    }


    /**
     * @param boeFromUom
     */
    public void setBoeFromUom(String boeFromUom) {
        this.boeFromUom = boeFromUom;

    }


    /**
     * @return BOE_UOM attribute
     */
    public String getBoeUom() {
        return boeUom;
    }


    /**
     * @param boeUom
     */
    public void setBoeUom(String boeUom) {
        this.boeUom = boeUom;
    }


    /**
     * @return BOE_FACTOR attribute
     */
    public BigDecimal getBoeFactor() {
        return boeFactor;
    }


    /**
     * @param boeFactor
     */
    public void setBoeFactor(BigDecimal boeFactor) {
        this.boeFactor = boeFactor;
    }

    /**
     * @return Formula
     */
    public String getFormula() {
        return formula;
    }


    /**
     * Sets the formula
     *
     * @param formula
     */
    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * @return CALCMETHOD
     */
    public StreamItemCalculationMethod getCalcMethod() {
        return calcMethod;
    }

    /**
     * Sets the CALCMETHOD
     *
     * @param calcMethod
     */
    public void setCalcMethod(StreamItemCalculationMethod calcMethod) {
        this.calcMethod = calcMethod;
        // Records an attribute event on every call, including null or unchanged values.
        this.events.add(new AttributeUpdatedEvent(this, StreamItemValue.Attribute_CalculationMethod, calcMethod));
    }

    /**
     * Sets the SPLIT_TYPE
     *
     * @param splitType
     */
    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }

    /**
     * @return SPLIT_TYPE
     */
    public String getSplitType() {
        return splitType;
    }

    /**
     * @return TYPE
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the TYPE
     *
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }


    /**
     * @return SPLITSHARE
     */
    public BigDecimal getSplitShare() {
        return splitShare;
    }

    /**
     * Sets the SPLITSHARE
     *
     * @param splitShare
     */
    public void setSplitShare(BigDecimal splitShare) {
        this.splitShare = splitShare;
        // Records an attribute event on every call, including null or unchanged values. Most other
        // attribute setters record no event.
        this.events.add(new AttributeUpdatedEvent(this, StreamItemValue.Attribute_SplitShare, splitShare));
    }

    /**
     * @return DAYTIME
     */
    public Daytime getDaytime() {
        return daytime;
    }

    /**
     * Sets the DAYTIME
     *
     * @param daytime
     */
    public void setDaytime(Daytime daytime) {
        this.daytime = daytime;
    }


    /**
     * @return STATUS
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the STATUS
     *
     * @param status
     */
    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * @return RECORDSTATUS
     */
    public String getRecordStatus() {
        return recordStatus;
    }

    /**
     * Sets the RECORDSTATUS
     *
     * @param recordStatus
     */
    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }


    /**
     * @return IS_CALC
     */

    public boolean isCalculated() {
        return isCalculated;
    }


    /**
     * Sets the IS_CALC
     *
     * @param isCalculated
     */
    public void setIsCalculated(boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    /**
     * Returns the CONVERSION_METHOD
     *
     * @return
     */
    public ConversionMethod getConversionMethod() {
        return conversionMethod;
    }


    /**
     * Sets the CONVERSION_METHOD
     *
     * @param conversionMethod
     */
    public void setConversionMethod(ConversionMethod conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    /**
     * @return DENSITY
     */
    public BigDecimal getDensity() {
        return density;
    }


    /**
     * Sets the DENSITY
     *
     * @param density
     */
    public void setDensity(BigDecimal density) {
        this.density = density;
    }


    /**
     * @return DENSITY_MASS_UOM
     */
    public String getDensityMassUOM() {
        return densityMassUom;
    }


    /**
     * Sets the DENSITY_MASS_UOM
     *
     * @param densityMassUOM
     */
    public void setDensityMassUOM(String densityMassUOM) {
        this.densityMassUom = densityMassUOM;
    }


    /**
     * @return DENSITY_VOLUME_UOM
     */
    public String getDensityVolumeUOM() {
        return densityVolumeUom;
    }


    /**
     * Sets the DENSITY_VOLUME_UOM
     *
     * @param densityVolumeUOM
     */
    public void setDensityVolumeUOM(String densityVolumeUOM) {
        this.densityVolumeUom = densityVolumeUOM;
    }


    /**
     * @return GCV
     */
    public BigDecimal getGCV() {
        return gcv;
    }


    /**
     * Sets the GCV
     *
     * @param gcv
     */
    public void setGCV(BigDecimal gcv) {
        this.gcv = gcv;
    }


    /**
     * @return GCV_ENERGY_UOM
     */
    public String getGCVEnergyUOM() {
        return gcvEnergyUom;
    }


    /**
     * @param gcvEnergyUOM
     */
    public void setGCVEnergyUOM(String gcvEnergyUOM) {
        this.gcvEnergyUom = gcvEnergyUOM;
    }


    /**
     * @return GCV_VOLUME_UOM
     */
    public String getGCVVolumeUOM() {
        return gcvVolumeUom;
    }


    /**
     * @param gcvVolumeUOM
     */
    public void setGCVVolumeUOM(String gcvVolumeUOM) {
        this.gcvVolumeUom = gcvVolumeUOM;
    }


    /**
     * @return MCV
     */
    public BigDecimal getMCV() {
        return mcv;
    }

    /**
     * Sets the MCV
     *
     * @param mcv
     */
    public void setMCV(BigDecimal mcv) {
        this.mcv = mcv;

    }

    /**
     * @return MCV_ENERGY_UOM
     */
    public String getMCVEnergyUOM() {
        return mcvEnergyUom;
    }


    /**
     * @param energyUOM
     */
    public void setMCVEnergyUOM(String energyUOM) {
        this.mcvEnergyUom = energyUOM;
    }

    /**
     * @return MCV_MASS_UOM
     */
    public String getMCVMassUOM() {
        return mcvMassUom;
    }

    /**
     * @param massUOM
     */
    public void setMCVMassUOM(String massUOM) {
        this.mcvMassUom = massUOM;
    }


    public String getSetToZeroMethod() {
        return setToZeroMethod;
    }


    /**
     * @param setToZeroMethod
     */
    public void setSetToZeroMethod(String setToZeroMethod) {
        this.setToZeroMethod = setToZeroMethod;
    }

    /**
     * @return StreamItem
     */
    public ECObjectReference getStreamItem() {
        return streamItem;
    }


    /**
     * Sets the StreamItemECO
     *
     * @param streamItem
     */

    public void setStreamItem(ECObjectReference streamItem) {
        this.streamItem = streamItem;
    }


    /**
     * @return whether the value is converted by factor from a source of its own, with type SELF
     */
    public boolean selfUpdate() {
        boolean result = false;
        if (getConversionMethod() == ConversionMethod.ConversionFactor
                && (getBoeSourceId() != null ||
                getDensitySourceId() != null ||
                getMcvSourceId() != null ||
                getGcvSourceId() != null)) {

            if (getType().equals("SELF")) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Resets the values
     */

    public void reset() {
        // Unit definitions, groups and attributes are kept. Only values and recorded events are
        // dropped.
        this.values.clear();
        this.events.clear();
    }

    /**
     * @return last updated by
     */

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    /**
     * Sets last updated by
     */

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    /**
     * StreamItemValue Info
     */
    public static class Info {

        private String streamItemId;

        private String forecastId;

        private Daytime daytime;

        /**
         * Constructor
         *
         * @param streamItemId
         * @param forecastId
         * @param daytime
         */
        public Info(String streamItemId, String forecastId, Daytime daytime) {
            // streamItemId and daytime are required, so equals and hashCode can dereference them
            // without null checks. Only forecastId may be null.
            Guard.ensureArgumentIsNotNullOrEmpty("streamItemId", streamItemId);
            Guard.ensureArgumentIsNotNull("daytime", daytime);
            this.streamItemId = streamItemId;
            this.daytime = daytime;
            this.forecastId = forecastId;
        }

        /**
         * Constructor
         *
         * @param streamItemId
         * @param daytime
         */
        public Info(String streamItemId, Daytime daytime) {
            this(streamItemId, null, daytime);
        }

        /**
         * @return streamItem ECO the codes
         */
        public String getStreamItemId() {
            return streamItemId;
        }

        /**
         * @return daytime
         */
        public Daytime getDaytime() {
            return daytime;
        }

        /**
         * @return forecast,Id
         */
        public String getForecastId() {
            return forecastId;
        }

        @Override
        public String toString() {
            // forecastId is left out, so two keys that differ only by forecast print the same
            // text.
            StringBuffer sb = new StringBuffer("Key of value of Stream Item '");
            sb.append(this.streamItemId).append("' on '").append(this.daytime).append("'");
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Info that = (Info) o;

            if (!daytime.equals(that.daytime)) return false;
            // A null forecastId equals only another null forecastId.
            if (forecastId != null ? !forecastId.equals(that.forecastId) : that.forecastId != null) return false;
            if (!streamItemId.equals(that.streamItemId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, with null forecastId contributing 0, so equal
            // keys hash equally.
            int result = streamItemId.hashCode();
            result = 31 * result + (forecastId != null ? forecastId.hashCode() : 0);
            result = 31 * result + daytime.hashCode();
            return result;
        }
    }


}
