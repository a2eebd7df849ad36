/*
 * MappingItem holds one rule that turns a source journal entry into a new mapped or excluded
 * entry. A caller first uses canMap to check the source entry's type against the configured
 * journal entry source, then calls map. map builds the new entry through JournalEntry.createFrom
 * using the target type from the mapping type. It then fills the fields for that type and finally
 * the fields common to every type, scaling amounts by the split share. The per-dimension blank and
 * copy-source flags decide whether each financial code is cleared, kept from the entry, or
 * replaced by this item's target value.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.ValueNotSupportedException;
import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.sp.cost.ExcludedJournalEntry;
import com.ec.revn.sp.cost.JournalEntry;
import com.ec.revn.sp.cost.JournalEntrySource;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.JournalEntryTypeNotSupportedException;
import com.ec.revn.sp.cost.MappedJournalEntry;
import com.ec.revn.sp.cost.journalMapping.sourceMapping.SourceMappingCollection;
import com.ec.revn.util.Guard;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;

/**
 * An entity keyed by ObjectEntityKey; its object id is written onto every entry it maps, so mapped
 * and excluded entries can be traced back to this item.
 */
public class MappingItem extends Entity<ObjectEntityKey> {

    /**
     * Created with this item as its owner, so every MappingItem starts with an empty collection
     * rather than null, and isEmpty can safely call size on it.
     */
    private SourceMappingCollection sourceMappingSetups = new SourceMappingCollection(this);

    private String code;
    private String objectId;
    private String name;
    private String targetContractId;
    private String targetContractGroupID;
    private String targetInventoryID;
    private String targetContractCode;
    private String targetContractGroupCode;
    private String targetFinAccountCode;
    private String targetFinWBSCode;
    private String targetFinRevenueOrderCode;
    private String targetFinCostCenterCode;
    private String targetDataSet;
    private String ContractGroupID;
    private String contractId;
    private String targetTag;
    private String companyId;
    private String targetDebitCreditCode;
    private String lineItemKey;
    private String material;
    private String plant;
    private String jointVenture;
    private String recoveryInd;
    private String equityGroup;
    private String postingKey;
    private JournalEntrySource journalEntrySource;
    private MappingType mappingType;
    private MappingDateFilter mappingDateFilter;
    private boolean copySourceWBS;
    private boolean copySourceAccount;
    private boolean copySourceCostCenter;
    private boolean copySourceRevenueOrder;
    private boolean copySourceInventory;
    private boolean blankWBS;
    private boolean blankAccount;
    private boolean blankCostCenter;
    private boolean blankRevenueOrder;
    private boolean blankInventoryId;
    private Date daytime;
    private Date endDate;
    /**
     * Multiplier applied by map to amount, quantity and, for mapped entries, tax amount; for
     * example an amount of 100 with a share of 0.25 becomes 25.00.
     */
    private BigDecimal splitShare;
    private String refClassName;
    private String refAttributeName;
    private String refRecId;
    /**
     * Boxed so it can be null; map can then write a null revision number onto an entry that
     * already had one.
     */
    private Float refRevNo;
    private String classMapParams;
    private BigDecimal origClsMapValue;
    private String targetFinWbsDescription;

    public MappingItem() {
    }

    /**
     * Sets only the identifying values; mappingType, splitShare and journalEntrySource stay null
     * until set, and map needs them before it can run.
     */
    public MappingItem(String objectId, String code, Date daytime) {
        this();
        this.objectId = objectId;
        this.code = code;
        this.daytime = daytime;
    }

    /**
     * An item counts as empty when it has no source mapping setups, whatever target values it
     * holds.
     */
    public boolean isEmpty() {
        return getSourceMappingSetups().size() == 0;
    }

    /**
     * Decides whether map will accept an entry of the given type; map calls it first and throws
     * when it returns false.
     */
    public boolean canMap(JournalEntryType sourceJournalEntryType) {

        Guard.ensureArgumentIsNotNull("sourceJournalEntryType", sourceJournalEntryType);

        // Class-mapping items work on entries that were already mapped or generated, so they
        // accept only that type and nothing else.
        if (journalEntrySource == JournalEntrySource.ClassMapping) {

            return sourceJournalEntryType == JournalEntryType.MappedOrGenerated;

        } else {

            // Any other source is converted to a journal entry type and must match exactly; a
            // source with no matching type makes the conversion throw ValueNotSupportedException,
            // which is reported as "cannot map" instead of propagating.
            try {
                return getJournalEntrySource().toJournalEntryType() == sourceJournalEntryType;
            } catch (ValueNotSupportedException e) {
                return false;
            }

        }

    }

    /**
     * Returns a new entry and does not change the source in this method; the target type comes
     * from the mapping type, so a type with neither mapped nor excluded values gets only the
     * common values.
     */
    @NotNull
    public JournalEntry map(JournalEntry source) throws Exception {

        Guard.ensureArgumentIsNotNull("source", source);

        // Rejects the entry before anything is built, so a source of the wrong type never yields a
        // partly filled result.
        if (!canMap(source.getType())) {
            throw new JournalEntryTypeNotSupportedException(source.getType());
        }

        JournalEntry newJournalEntry = JournalEntry.createFrom(source, getMappingType().getTargetJournalEntryType());

        // Switches on the type of the newly created entry, not the source, because the mapping
        // type can turn a mapped entry into an excluded one.
        switch (newJournalEntry.getType()) {
            case MappedOrGenerated:
                mapJournalEntryValuesForJournalMapping(newJournalEntry.asMapped());
                break;
            case Excluded:
                mapJournalEntryValuesForJournalExclusion(newJournalEntry.asExcluded());
                break;
            default:
                break;
        }

        // Runs after the type-specific step for every type, so the data set and the scaled amount
        // and quantity are always applied last.
        mapCommonJournalEntryValues(newJournalEntry);

        return newJournalEntry;
    }

    /**
     * Excluded entries receive only the tracing id and the target contract and contract group
     * codes; the financial dimensions are left as createFrom produced them.
     */
    private void mapJournalEntryValuesForJournalExclusion(ExcludedJournalEntry newJournalEntry) {
        newJournalEntry.setCostMappingObjectId(getObjectId());
        newJournalEntry.setContractCode(getTargetContractCode());
        newJournalEntry.setContractGroupCode(getTargetContractGroupCode());
    }

    /**
     * Overwrites the descriptive codes with this item's values unconditionally, even when they are
     * null, then resolves each financial dimension by its own blank and copy flags.
     */
    private void mapJournalEntryValuesForJournalMapping(MappedJournalEntry newJournalEntry) {
        newJournalEntry.setCostMappingObjectId(getObjectId());
        newJournalEntry.setContractCode(getTargetContractCode());
        newJournalEntry.setContractGroupCode(getTargetContractGroupCode());
        newJournalEntry.setPostingKey(getPostingKey());
        newJournalEntry.setDebitCreditCode(getTargetDebitCreditCode());
        newJournalEntry.setRecoveryInd(getRecoveryInd());
        newJournalEntry.setMaterial(getMaterial());
        newJournalEntry.setEquityGroup(getEquityGroup());
        newJournalEntry.setPlant(getPlant());
        newJournalEntry.setLineItemKey(getLineItemKey());
        newJournalEntry.setTag(getTargetTag());

            //Inventory Id
            if(isBlankInventoryId())  {
            newJournalEntry.setInventoryID(null);
            }
            else  {
            newJournalEntry.setInventoryID(isCopySourceInventoryId() ? newJournalEntry.getInventoryID() : getTargetInventoryID());
             }
    
             //WBS Code
                if(isBlankWBS())  {
                   newJournalEntry.setFinWBSCode(null);
                   newJournalEntry.setFinWBSDescription(null);
                }
                else   {
                   newJournalEntry.setFinWBSCode(isCopySourceWBS() ? newJournalEntry.getFinWBSCode() : getTargetFinWBSCode());
                   newJournalEntry.setFinWBSDescription(isCopySourceWBS() ? newJournalEntry.getFinWBSDescription() : getTargetFinWbsDescription());
                }
            //Account Code
                 if(isBlankAccount())  {
                    newJournalEntry.setFinAccountCode(null);
                  }
                 else   {
                    newJournalEntry.setFinAccountCode(isCopySourceAccount() ? newJournalEntry.getFinAccountCode() : getTargetFinAccountCode());
                  }
        
            //Cost Center
                  if(isBlankCostCenter())  {
                     newJournalEntry.setFinCostCenterCode(null);
                  }
                  else   {
                     newJournalEntry.setFinCostCenterCode(isCopySourceCostCenter() ? newJournalEntry.getFinCostCenterCode() : getTargetFinCostCenterCode());
                  }
        
            //Revenue Order
                  if(isBlankRevenueOrder())  {
                     newJournalEntry.setFinRevenueOrderCode(null);
                   }
                  else   {
                      newJournalEntry.setFinRevenueOrderCode(isCopySourceRevenueOrder() ? newJournalEntry.getFinRevenueOrderCode() : getTargetFinRevenueOrderCode());
                  }
        
                  // The tax amount is scaled only when it is present and not equal to
                  // BigDecimal.ZERO. Otherwise it becomes null, so a zero tax is stored as null.
                  // BigDecimal.equals compares scale, so 0.00 does not match ZERO and is
                  // multiplied, for example 0.00 times 0.5 gives 0.000.
                  if(!BigDecimal.ZERO.equals(newJournalEntry.getTaxAmount())&& newJournalEntry.getTaxAmount()!=null) {
                      newJournalEntry.setTaxAmount(newJournalEntry.getTaxAmount().multiply(getSplitShare()));
                  }
                  else {
               newJournalEntry.setTaxAmount(null);
                  }
			
				 // The item's reference class name is applied only to entries that already carry
				 // one; an entry without one stays null.
				 if (newJournalEntry.getRefClassName() == null)   {
                     newJournalEntry.setRefClassName(null);
                 }
                else   {
                    newJournalEntry.setRefClassName(refClassName);
                }
                    
                  // The attribute name follows the same rule: replaced only when the entry already
                  // has one.
                  if (newJournalEntry.getRefAttributeName() == null)   {
                      newJournalEntry.setRefAttributeName(null);
                   }
                 else   {
                     newJournalEntry.setRefAttributeName(refAttributeName);
                 }
                    
                 // The record id follows the same rule: replaced only when the entry already has
                 // one.
                 if (newJournalEntry.getRefRecId() == null)   {
                     newJournalEntry.setRefRecId(null);
                  }
                 else   {
                     newJournalEntry.setRefRecId(refRecId);
                }
                    
                    
	
					 
                    // An entry that already has a revision number gets this item's refRevNo,
                    // which may itself be null; an entry without one gets 0.0f.
                    if (newJournalEntry.getRefRevNo() != null) {
                    newJournalEntry.setRefRevNo(this.refRevNo);
					}
					else {
					    newJournalEntry.setRefRevNo(0.0f);
                 }
                    
                // Class-map parameters follow the same rule: replaced by the item's value only
                // when the entry already has a value.
                if (newJournalEntry.getClassMapParams() == null)   {
                     newJournalEntry.setClassMapParams(null);
                   }
                    else   {
                    newJournalEntry.setClassMapParams(classMapParams);
              }

                 // A present, non-zero original class-map value is replaced by the item's value,
                 // which is not multiplied by the split share. A null or zero value becomes null.
                 if(!BigDecimal.ZERO.equals(newJournalEntry.getOrigClsMapValue())&&newJournalEntry.getOrigClsMapValue()!=null) {
               newJournalEntry.setOrigClsMapValue(origClsMapValue);
              }
                else {
                newJournalEntry.setOrigClsMapValue(null);
           }

    }

    /**
     * Applied to mapped, excluded and any other target type alike; a non-zero amount or quantity
     * requires splitShare to be set, because BigDecimal.multiply fails on a null argument.
     */
    private void mapCommonJournalEntryValues(JournalEntry newJournalEntry) {

        newJournalEntry.setDataSet(getTargetDataSet());

        // Same null and zero handling as the tax amount: for example an amount of 200 with a share
        // of 0.5 gives 100.0, while an amount equal to ZERO becomes null.
        if(!BigDecimal.ZERO.equals(newJournalEntry.getAmount())&& newJournalEntry.getAmount()!=null) {
            newJournalEntry.setAmount(newJournalEntry.getAmount().multiply(getSplitShare()));
        }
        else {
        newJournalEntry.setAmount(null);
        }
        
        // The first quantity is scaled the same way as the amount, so a split keeps quantity and
        // amount in the same proportion.
        if(!BigDecimal.ZERO.equals(newJournalEntry.getQty1())&& newJournalEntry.getQty1()!=null) {
        newJournalEntry.setQty1(newJournalEntry.getQty1().multiply(getSplitShare()));
    }
   	else {
	newJournalEntry.setQty1(null);
  }

    }

    public String getTargetContractCode() {
        return targetContractCode;
    }

    public void setTargetContractCode(String targetContractCode) {
        this.targetContractCode = targetContractCode;
    }

    public String getTargetContractGroupCode() {
        return targetContractGroupCode;
    }

    public void setTargetContractGroupCode(String targetContractGroupCode) {
        this.targetContractGroupCode = targetContractGroupCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the live collection rather than a copy, so changes made through it change this item
     * and affect isEmpty.
     */
    public SourceMappingCollection getSourceMappingSetups() {
        return sourceMappingSetups;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetContractId() {
        return targetContractId;
    }

    public String getTargetContractGroupID() {
        return targetContractGroupID;
    }

  public String getTargetInventoryID() {
        return targetInventoryID;
    }

    public void setTargetInventoryID(String targetInventoryID) {
        this.targetInventoryID = targetInventoryID;
    }
    public void setTargetContractId(String targetContractId) {
        this.targetContractId = targetContractId;
    }

    public void setTargetContractGroupID(String targetContractGroupID) {
        this.targetContractGroupID = targetContractGroupID;
    }

    public String getTargetFinAccountCode() {
        return targetFinAccountCode;
    }

    public void setTargetFinAccountCode(String targetFinAccountCode) {
        this.targetFinAccountCode = targetFinAccountCode;
    }

    public String getTargetFinWBSCode() {
        return targetFinWBSCode;
    }

    public void setTargetFinWBSCode(String targetFinWBSCode) {
        this.targetFinWBSCode = targetFinWBSCode;
    }

    public String getTargetFinRevenueOrderCode() {
        return targetFinRevenueOrderCode;
    }

    public void setTargetFinRevenueOrderCode(String targetFinRevenueOrderCode) {
        this.targetFinRevenueOrderCode = targetFinRevenueOrderCode;
    }

    public String getTargetFinCostCenterCode() {
        return targetFinCostCenterCode;
    }

    public void setTargetFinCostCenterCode(String targetFinCostCenterCode) {
        this.targetFinCostCenterCode = targetFinCostCenterCode;
    }

    public String getTargetDataSet() {
        return targetDataSet;
    }

    public void setTargetDataSet(String targetDataSet) {
        this.targetDataSet = targetDataSet;
    }

    /**
     * Reads the capitalised field, which is separate from the target contract group id.
     */
    public String getContractGroupID() {
        return ContractGroupID;
    }

    public void setContractGroupID(String contractGroupID) {
        this.ContractGroupID = contractGroupID;
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getTargetTag() {
        return targetTag;
    }

    public void setTargetTag(String targetTag) {
        this.targetTag = targetTag;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getLineItemKey() {
        return this.lineItemKey;
    }

    public void setLineItemKey(String lineItemKey) {
        this.lineItemKey = lineItemKey;
    }

    public String getMaterial() {
        return this.material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getPlant() {
        return this.plant;
    }

    public void setPlant(String plant) {
        this.plant = plant;
    }

    public String getJointVenture() {
        return this.jointVenture;
    }

    public void setJointVenture(String jointVenture) {
        this.jointVenture = jointVenture;
    }

    public String getRecoveryInd() {
        return this.recoveryInd;
    }

    public void setRecoveryInd(String recoveryInd) {
        this.recoveryInd = recoveryInd;
    }

    public String getEquityGroup() {
        return this.equityGroup;
    }

    public void setEquityGroup(String equityGroup) {
        this.equityGroup = equityGroup;
    }

    public String getTargetDebitCreditCode() {
        return targetDebitCreditCode;
    }

    public void setTargetDebitCreditCode(String targetDebitCreditCode) {
        this.targetDebitCreditCode = targetDebitCreditCode;
    }

    /**
     * Returned as java.util.Date, while the setter accepts only java.sql.Date, so callers must
     * convert plain dates before setting them.
     */
    public Date getDaytime() {
        return daytime;
    }

    /**
     * Accepts java.sql.Date, a subclass of java.util.Date, so it can be stored directly in the
     * field.
     */
    public void setDaytime(java.sql.Date daytime) {
        this.daytime = daytime;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Like setDaytime, takes java.sql.Date; this method does not check it against daytime.
     */
    public void setEndDate(java.sql.Date endDate) {
        this.endDate = endDate;
    }

    public String getPostingKey() {
        return this.postingKey;
    }

    public void setPostingKey(String postingKey) {
        this.postingKey = postingKey;
    }

    /**
     * Read by map for every non-zero amount, quantity or tax amount, so it must be set before such
     * entries are mapped.
     */
    public BigDecimal getSplitShare() {
        return splitShare;
    }

    public void setSplitShare(BigDecimal splitShare) {
        this.splitShare = splitShare;
    }

    public boolean isCopySourceWBS() {
        return copySourceWBS;
    }

    /**
     * When true, and the blank flag is false, map keeps the WBS code and description the new entry
     * already carries.
     */
    public void setCopySourceWBS(boolean CopySourceWBS) {
        this.copySourceWBS = CopySourceWBS;
    }

    public boolean isCopySourceAccount() {
        return copySourceAccount;
    }

    public void setCopySourceAccount(boolean CopySourceAccount) {
        this.copySourceAccount = CopySourceAccount;
    }

    public boolean isCopySourceCostCenter() {
        return copySourceCostCenter;
    }

    public void setCopySourceCostCenter(boolean CopySourceCostCenter) {
        this.copySourceCostCenter = CopySourceCostCenter;
    }

    public boolean isCopySourceRevenueOrder() {
        return copySourceRevenueOrder;
    }

    public void setCopySourceRevenueOrder(boolean CopySourceRevenueOrder) {
        this.copySourceRevenueOrder = CopySourceRevenueOrder;
    }

       /**
        * Checked before the copy flag, so setting it overrides copySourceWBS.
        */
       public boolean isBlankWBS() {
        return blankWBS;
    }

    public void setBlankWBS(boolean BlankWBS) {
        this.blankWBS = BlankWBS;
    }

    public boolean isBlankAccount() {
        return blankAccount;
    }

    public void setBlankAccount(boolean BlankAccount) {
        this.blankAccount = BlankAccount;
    }

    public boolean isBlankCostCenter() {
        return blankCostCenter;
    }

    public void setBlankCostCenter(boolean BlankCostCenter) {
        this.blankCostCenter = BlankCostCenter;
    }

    public boolean isBlankRevenueOrder() {
        return blankRevenueOrder;
    }
    
       /**
        * Named with an Id suffix while the backing field is copySourceInventory; map reads the
        * flag through this getter.
        */
       public boolean isCopySourceInventoryId() {
        return copySourceInventory;
    }

    public void setCopySourceInventoryId(boolean CopySourceInventory) {
        this.copySourceInventory = CopySourceInventory;
    }

    /**
     * Checked before the copy flag, so it overrides isCopySourceInventoryId.
     */
    public boolean isBlankInventoryId() {
        return blankInventoryId;
    }

    public void setBlankInventoryId(boolean BlankInventoryId) {
        this.blankInventoryId = BlankInventoryId;
    }

     public void setBlankRevenueOrder(boolean BlankRevenueOrder) {
        this.blankRevenueOrder = BlankRevenueOrder;
    }

    /**
     * Used only when WBS is neither blanked nor copied, alongside the target WBS code.
     */
    public String getTargetFinWbsDescription() {
        return targetFinWbsDescription;
    }

    public void setTargetFinWbsDescription(String targetFinWbsDescription) {
        this.targetFinWbsDescription = targetFinWbsDescription;
    }

    /**
     * map reads the target journal entry type from this value, so it must be set before map is
     * called.
     */
    public MappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(MappingType mappingType) {
        this.mappingType = mappingType;
    }

    public MappingDateFilter getMappingDateFilter() {
        return mappingDateFilter;
    }

    public void setMappingDateFilter(MappingDateFilter mappingDateFilter) {
        this.mappingDateFilter = mappingDateFilter;
    }

    /**
     * canMap compares against this value; ClassMapping is the one source with special handling.
     */
    public JournalEntrySource getJournalEntrySource() {
        return journalEntrySource;
    }

    public void setJournalEntrySource(JournalEntrySource journalEntrySource) {
        this.journalEntrySource = journalEntrySource;
    }

    public String getRefClassName() {
        return refClassName;
    }

    public void setRefClassName(String refClassName) {
        this.refClassName = refClassName;
    }

    public String getRefAttributeName() {
        return refAttributeName;
    }

    public void setRefAttributeName(String refAttributeName) {
        this.refAttributeName = refAttributeName;
    }

    /**
     * Written onto mapped entries only when the source entry already has a record id.
     */
    public String getRefRecId() {
        return refRecId;
    }

    public void setRefRecId(String refRecId) {
        this.refRecId = refRecId;
    }

    /**
     * Written onto mapped entries that already have a revision number, replacing it even when this
     * value is null.
     */
    public Float getRefRevNo() {
        return refRevNo;
    }

    public void setRefRevNo(Float refRevNo) {
        this.refRevNo = refRevNo;
    }

    public String getClassMapParams() {
        return classMapParams;
    }

    public void setClassMapParams(String classMapParams) {
        this.classMapParams = classMapParams;
    }

    /**
     * Copied onto mapped entries unscaled, and only over a present non-zero value.
     */
    public BigDecimal getOrigClsMapValue() {
        return origClsMapValue;
    }

    public void setOrigClsMapValue(BigDecimal origClsMapValue) {
        this.origClsMapValue = origClsMapValue;
    }
}
