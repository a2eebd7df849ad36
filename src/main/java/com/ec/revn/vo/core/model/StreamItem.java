/*
 * Holds the settings of one stream item as plain mutable fields. These cover identity and validity
 * dates, links to field, product, company, stream and category as id/code pairs, and calculation
 * and split settings. They also cover accrual and conversion choices, per-quantity unit and
 * rounding settings, and set-to-zero rules for daily and monthly values. Callers build an item
 * with one of the constructors and fill the rest through setters. No setter checks, converts or
 * derives anything, so each field holds exactly what was last passed in. Only the identity fields
 * objectID and code are read by getReference and toString.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.IHaveCode;
import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;

import java.util.Date;

/**
 * Keyed by ObjectEntityKey through the Entity superclass; the IHaveCode contract is met by
 * getCode, which returns the code field unchanged.
 */
public class StreamItem extends Entity<ObjectEntityKey> implements IHaveCode {

	// --- Attributen --------------------------------------------------------------------------------------------------

	private String						objectID;
	/**
	 * getCode, getReference and toString all read this field; it stays null when the no-argument
	 * constructor is used and setCode is never called.
	 */
	private String						code;
	/**
	 * The first constructor sets this from its daytime argument and the second copies
	 * objectStartDate into it, so both constructors fill it unless the argument passed is null.
	 */
	private Date						daytime;
	/**
	 * Kept apart from objectEndDate: neither constructor sets it, and nothing here links the two
	 * end dates.
	 */
	private Date						endDate;

	/**
	 * Only the second constructor fills the object start and end dates; the first leaves both
	 * null.
	 */
	private Date						objectStartDate;
	private Date						objectEndDate;

	private String						name;

	private String						description;

	private String						comments;

	/**
	 * Each linked object is stored as an id field and a code field; every setter changes just one
	 * of them, so keeping a pair matching is left to the caller.
	 */
	private String						fieldId;
	private String						fieldCode;

	private String						productId;
	private String						productCode;

	private String						companyId;
	private String						companyCode;

	private String						streamId;
	private String						streamCode;

	private String						valuePoint;

	private String						categoryId;
	private String						categoryCode;

	// Details
	private StreamItemCalculationMethod	calculationMethod;

	private UnitGroup					masterUnitGroup;

	// Calculation stuff
	private String						parentFieldType;
	/**
	 * Stored as raw text; nothing in this class parses or checks the formula or the parent field
	 * type.
	 */
	private String						formula;

	// Splits
	private String						splitKeyId;
	/**
	 * Split settings use the same id/code pairing as the links above, for the split key, company,
	 * field, product and other item.
	 */
	private String						splitKeyCode;

	private String						splitCompanyId;
	private String						splitCompanyCode;

	private String						splitFieldId;
	private String						splitFieldCode;

	private String						splitProductId;
	private String						splitProductCode;

	private String						splitItemOtherId;
	private String						splitItemOtherCode;

	// Accrual details
	private AccrualMethodForDailySIValue	accrualMethodForDailySIValue;
	private AccrualMethodForMonthlySIValue	accrualMethodForMonthlySIValue;
	/**
	 * Defaults to 0 until set; any int is accepted.
	 */
	private int							reportingCategory;

	// Conversion details
	private ConversionMethod			conversionMethod;
	/**
	 * Six quantity kinds (volume, energy, mass and three extras) each have a use flag, a default
	 * unit and a rounding value; the flags all start false.
	 */
	private boolean						useVolume;
	private boolean						useEnergy;
	private boolean						useMass;
	private boolean						useExtra1;
	private boolean						useExtra2;
	private boolean						useExtra3;

	/**
	 * Default units start null, and nothing ties a unit to its use flag, so a unit may be set
	 * while the matching flag is false or be missing while it is true.
	 */
	private Unit						defaultVolumeUnit;
	private Unit						defaultEnergyUnit;
	private Unit						defaultMassUnit;
	private Unit						defaultExtra1Unit;
	private Unit						defaultExtra2Unit;
	private Unit						defaultExtra3Unit;

	/**
	 * Rounding values default to 0 and are stored without any range check, so negative values are
	 * kept as given.
	 */
	private int							volumeRounding;
	private int							energyRounding;
	private int							massRounding;
	private int							extra1Rounding;
	private int							extra2Rounding;
	private int							extra3Rounding;

	private String						unitOfProduction;

	/**
	 * Daily and monthly values each have their own set-to-zero rule; both are null until set.
	 */
	private SetToZeroMethod				setToZeroMethodForDailyValues;
	private SetToZeroMethod				setToZeroMethodForMonthlyValues;

	/**
	 * Defaults to false, so an item takes part in transaction distribution unless a caller sets
	 * this flag.
	 */
	private boolean						excludeFromTransactionDistribution;

	/**
	 * Builds an item known by its object id: sets id, code, name and daytime, while the object
	 * start and end dates stay null.
	 */
	public StreamItem(String objectID, String code, String name, Date daytime) {

		// Chains to the empty constructor, whose body does nothing, so only the Entity superclass
		// constructor runs before the fields below are set.
		this();

		this.objectID = objectID;
		this.code = code;
		this.name = name;

		this.daytime = daytime;
	}

	/**
	 * Builds an item from its validity window without an object id; objectID stays null until
	 * setObjectID is called.
	 */
	public StreamItem(String code, String name, Date objectStartDate, Date objectEndDate) {

		this();

		this.code = code;
		this.name = name;

		this.objectStartDate = objectStartDate;
		this.objectEndDate = objectEndDate;

		// Assigns the same Date instance to both fields, and Date is mutable, so changing the
		// object returned by getDaytime also changes getObjectStartDate, and the reverse.
		this.daytime = objectStartDate;
	}

	/**
	 * Leaves every field at its Java default (references null, booleans false, ints 0); callers
	 * then fill the item through setters.
	 */
	public StreamItem() {
		// Niets
	}

	// --- Hulp functies -----------------------------------------------------------------------------------------------

	public ECObjectReference getReference() {
		// Builds a new reference on each call from the fixed type tag STREAM_ITEM plus the current
		// objectID and code. It is not cached, so later setter calls show up in the next
		// reference. An item made with the second constructor carries a null objectID here until
		// one is set.
		return new ECObjectReference("STREAM_ITEM", this.objectID, this.code);
	}

	// --- Getters en setters ------------------------------------------------------------------------------------------

	public String getObjectID() {

		return this.objectID;
	}

	public void setObjectID(String objectID) {

		this.objectID = objectID;
	}

	/**
	 * Satisfies IHaveCode by returning the stored code, with no trimming or fallback.
	 */
	@Override
	public String getCode() {

		return this.code;
	}

	public void setCode(String code) {

		this.code = code;
	}

	public Date getDaytime() {

		return this.daytime;
	}

	/**
	 * Replacing daytime stores the new Date only; objectStartDate keeps the instance it had.
	 */
	public void setDaytime(Date daytime) {

		this.daytime = daytime;
	}

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getDescription() {

		return this.description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public Date getEndDate() {

		return this.endDate;
	}

	public void setEndDate(Date endDate) {

		this.endDate = endDate;
	}

	public Date getObjectStartDate() {

		return this.objectStartDate;
	}

	public void setObjectStartDate(Date objectStartDate) {

		this.objectStartDate = objectStartDate;
	}

	public Date getObjectEndDate() {

		return this.objectEndDate;
	}

	public void setObjectEndDate(Date objectEndDate) {

		this.objectEndDate = objectEndDate;
	}

	public String getComments() {

		return this.comments;
	}

	public void setComments(String comments) {

		this.comments = comments;
	}

	public String getFieldId() {

		return this.fieldId;
	}

	public void setFieldId(String fieldId) {

		this.fieldId = fieldId;
	}

	public String getFieldCode() {

		return this.fieldCode;
	}

	public void setFieldCode(String fieldCode) {

		this.fieldCode = fieldCode;
	}

	public String getProductId() {

		return this.productId;
	}

	public void setProductId(String productId) {

		this.productId = productId;
	}

	public String getProductCode() {

		return this.productCode;
	}

	public void setProductCode(String productCode) {

		this.productCode = productCode;
	}

	public String getCompanyId() {

		return this.companyId;
	}

	public void setCompanyId(String companyId) {

		this.companyId = companyId;
	}

	public String getCompanyCode() {

		return this.companyCode;
	}

	public void setCompanyCode(String companyCode) {

		this.companyCode = companyCode;
	}

	public String getStreamId() {

		return this.streamId;
	}

	public void setStreamId(String streamId) {

		this.streamId = streamId;
	}

	public String getStreamCode() {

		return this.streamCode;
	}

	public void setStreamCode(String streamCode) {

		this.streamCode = streamCode;
	}

	public String getValuePoint() {

		return this.valuePoint;
	}

	public void setValuePoint(String valuePoint) {

		this.valuePoint = valuePoint;
	}

	public String getCategoryId() {

		return this.categoryId;
	}

	public void setCategoryId(String categoryId) {

		this.categoryId = categoryId;
	}

	public String getCategoryCode() {

		return this.categoryCode;
	}

	public void setCategoryCode(String categoryCode) {

		this.categoryCode = categoryCode;
	}

	public StreamItemCalculationMethod getCalculationMethod() {

		return this.calculationMethod;
	}

	public void setCalculationMethod(StreamItemCalculationMethod calculationMethod) {

		this.calculationMethod = calculationMethod;
	}

	public UnitGroup getMasterUnitGroup() {

		return this.masterUnitGroup;
	}

	public void setMasterUnitGroup(UnitGroup masterUnitGroup) {

		this.masterUnitGroup = masterUnitGroup;
	}

	public String getParentFieldType() {

		return this.parentFieldType;
	}

	public void setParentFieldType(String parentFieldType) {

		this.parentFieldType = parentFieldType;
	}

	public String getFormula() {

		return this.formula;
	}

	public void setFormula(String formula) {

		this.formula = formula;
	}

	public String getSplitKeyId() {

		return this.splitKeyId;
	}

	public void setSplitKeyId(String splitKeyId) {

		this.splitKeyId = splitKeyId;
	}

	public String getSplitKeyCode() {

		return this.splitKeyCode;
	}

	public void setSplitKeyCode(String splitKeyCode) {

		this.splitKeyCode = splitKeyCode;
	}

	public String getSplitCompanyId() {

		return this.splitCompanyId;
	}

	public void setSplitCompanyId(String splitCompanyId) {

		this.splitCompanyId = splitCompanyId;
	}

	public String getSplitCompanyCode() {

		return this.splitCompanyCode;
	}

	public void setSplitCompanyCode(String splitCompanyCode) {

		this.splitCompanyCode = splitCompanyCode;
	}

	public String getSplitFieldId() {

		return this.splitFieldId;
	}

	public void setSplitFieldId(String splitFieldId) {

		this.splitFieldId = splitFieldId;
	}

	public String getSplitFieldCode() {

		return this.splitFieldCode;
	}

	public void setSplitFieldCode(String splitFieldCode) {

		this.splitFieldCode = splitFieldCode;
	}

	public String getSplitProductId() {

		return this.splitProductId;
	}

	public void setSplitProductId(String splitProductId) {

		this.splitProductId = splitProductId;
	}

	public String getSplitProductCode() {

		return this.splitProductCode;
	}

	public void setSplitProductCode(String splitProductCode) {

		this.splitProductCode = splitProductCode;
	}

	public String getSplitItemOtherId() {

		return this.splitItemOtherId;
	}

	public void setSplitItemOtherId(String splitItemOtherId) {

		this.splitItemOtherId = splitItemOtherId;
	}

	public String getSplitItemOtherCode() {

		return this.splitItemOtherCode;
	}

	public void setSplitItemOtherCode(String splitItemOtherCode) {

		this.splitItemOtherCode = splitItemOtherCode;
	}

	public AccrualMethodForDailySIValue getAccrualMethodForDailySIValue() {

		return this.accrualMethodForDailySIValue;
	}

	public void setAccrualMethodForDailySIValue(AccrualMethodForDailySIValue accrualMethodForDailySIValue) {

		this.accrualMethodForDailySIValue = accrualMethodForDailySIValue;
	}

	public AccrualMethodForMonthlySIValue getAccrualMethodForMonthlySIValue() {

		return this.accrualMethodForMonthlySIValue;
	}

	public void setAccrualMethodForMonthlySIValue(AccrualMethodForMonthlySIValue accrualMethodForMonthlySIValue) {

		this.accrualMethodForMonthlySIValue = accrualMethodForMonthlySIValue;
	}

	public int getReportingCategory() {

		return this.reportingCategory;
	}

	/**
	 * Stored as given; no check ties the value to a known set of categories.
	 */
	public void setReportingCategory(int reportingCategory) {

		this.reportingCategory = reportingCategory;
	}

	public ConversionMethod getConversionMethod() {

		return this.conversionMethod;
	}

	/**
	 * A null argument is accepted and clears the conversion method.
	 */
	public void setConversionMethod(ConversionMethod conversionMethod) {

		this.conversionMethod = conversionMethod;
	}

	public boolean isUseVolume() {

		return this.useVolume;
	}

	/**
	 * Each use flag is set on its own, so any mix of quantity kinds can be switched on, including
	 * none.
	 */
	public void setUseVolume(boolean useVolume) {

		this.useVolume = useVolume;
	}

	public boolean isUseEnergy() {

		return this.useEnergy;
	}

	public void setUseEnergy(boolean useEnergy) {

		this.useEnergy = useEnergy;
	}

	public boolean isUseMass() {

		return this.useMass;
	}

	public void setUseMass(boolean useMass) {

		this.useMass = useMass;
	}

	public boolean isUseExtra1() {

		return this.useExtra1;
	}

	public void setUseExtra1(boolean useExtra1) {

		this.useExtra1 = useExtra1;
	}

	public boolean isUseExtra2() {

		return this.useExtra2;
	}

	public void setUseExtra2(boolean useExtra2) {

		this.useExtra2 = useExtra2;
	}

	public boolean isUseExtra3() {

		return this.useExtra3;
	}

	public void setUseExtra3(boolean useExtra3) {

		this.useExtra3 = useExtra3;
	}

	public Unit getDefaultVolumeUnit() {

		return this.defaultVolumeUnit;
	}

	public void setDefaultVolumeUnit(Unit defaultVolumeUnit) {

		this.defaultVolumeUnit = defaultVolumeUnit;
	}

	public Unit getDefaultEnergyUnit() {

		return this.defaultEnergyUnit;
	}

	public void setDefaultEnergyUnit(Unit defaultEnergyUnit) {

		this.defaultEnergyUnit = defaultEnergyUnit;
	}

	public Unit getDefaultMassUnit() {

		return this.defaultMassUnit;
	}

	public void setDefaultMassUnit(Unit defaultMassUnit) {

		this.defaultMassUnit = defaultMassUnit;
	}

	public Unit getDefaultExtra1Unit() {

		return this.defaultExtra1Unit;
	}

	public void setDefaultExtra1Unit(Unit defaultExtra1Unit) {

		this.defaultExtra1Unit = defaultExtra1Unit;
	}

	public Unit getDefaultExtra2Unit() {

		return this.defaultExtra2Unit;
	}

	public void setDefaultExtra2Unit(Unit defaultExtra2Unit) {

		this.defaultExtra2Unit = defaultExtra2Unit;
	}

	public Unit getDefaultExtra3Unit() {

		return this.defaultExtra3Unit;
	}

	public void setDefaultExtra3Unit(Unit defaultExtra3Unit) {

		this.defaultExtra3Unit = defaultExtra3Unit;
	}

	public int getVolumeRounding() {

		return this.volumeRounding;
	}

	/**
	 * Rounding setters store the raw int, with no rounding applied to any value in this class.
	 */
	public void setVolumeRounding(int volumeRounding) {

		this.volumeRounding = volumeRounding;
	}

	public int getEnergyRounding() {

		return this.energyRounding;
	}

	public void setEnergyRounding(int energyRounding) {

		this.energyRounding = energyRounding;
	}

	public int getMassRounding() {

		return this.massRounding;
	}

	public void setMassRounding(int massRounding) {

		this.massRounding = massRounding;
	}

	public int getExtra1Rounding() {

		return this.extra1Rounding;
	}

	public void setExtra1Rounding(int extra1Rounding) {

		this.extra1Rounding = extra1Rounding;
	}

	public int getExtra2Rounding() {

		return this.extra2Rounding;
	}

	public void setExtra2Rounding(int extra2Rounding) {

		this.extra2Rounding = extra2Rounding;
	}

	public int getExtra3Rounding() {

		return this.extra3Rounding;
	}

	public void setExtra3Rounding(int extra3Rounding) {

		this.extra3Rounding = extra3Rounding;
	}

	public String getUnitOfProduction() {

		return this.unitOfProduction;
	}

	public void setUnitOfProduction(String unitOfProduction) {

		this.unitOfProduction = unitOfProduction;
	}

	public SetToZeroMethod getSetToZeroMethodForDailyValues() {

		return this.setToZeroMethodForDailyValues;
	}

	public void setSetToZeroMethodForDailyValues(SetToZeroMethod setToZeroMethodForDailyValues) {

		this.setToZeroMethodForDailyValues = setToZeroMethodForDailyValues;
	}

	public SetToZeroMethod getSetToZeroMethodForMonthlyValues() {

		return this.setToZeroMethodForMonthlyValues;
	}

	public void setSetToZeroMethodForMonthlyValues(SetToZeroMethod setToZeroMethodForMonthlyValues) {

		this.setToZeroMethodForMonthlyValues = setToZeroMethodForMonthlyValues;
	}

	public boolean isExcludeFromTransactionDistribution() {

		return this.excludeFromTransactionDistribution;
	}

	/**
	 * Only stores the flag; nothing in this class reads it.
	 */
	public void setExcludeFromTransactionDistribution(boolean excludeFromTransactionDistribution) {

		this.excludeFromTransactionDistribution = excludeFromTransactionDistribution;
	}

	// --- Overrides ---------------------------------------------------------------------------------------------------

	@Override
	public String toString() {

		// Shows only the code, so code X1 gives StreamItem 'X1'; a null code prints as StreamItem
		// 'null' because StringBuffer appends the text null for a null string.
		StringBuffer sb = new StringBuffer("StreamItem '").append(this.code).append("'");

		return sb.toString();
	}

}
