/*
 * Holds one journal entry of the MappedOrGenerated type as a mutable bean of string codes, amounts
 * and reference values, layered on the JournalEntry base, which each constructor initialises with
 * that type. Entries are built in one of four ways: empty, from a document key and an entry
 * number, as a field-by-field copy of another mapped entry, or from an InterfacedJournalEntry,
 * which fills only the fields that source is asked for through its getters. After construction,
 * values change only through plain setters that do no checking. equals and hashCode both start
 * from the base class result and then cover every field declared here, so two entries match only
 * when the base parts and all these values agree.
 */
package com.ec.revn.sp.cost;

import java.math.BigDecimal;

/**
 * The class is public and not final, so it can be subclassed, but equals compares exact runtime
 * classes. An instance of a subclass therefore never equals a plain MappedJournalEntry, even when
 * every field value is the same.
 */
public class MappedJournalEntry extends  JournalEntry{
    /**
     * Every field starts null and stays null until a constructor or setter fills it. No field is
     * required, and equals treats a null as matching only another null.
     */
    private String companyCode;
    private String fiscalYear;
    private String contractCode;
    /**
     * The capitalised name is used as is by its accessors, the copy constructor, equals and
     * hashCode. The InterfacedJournalEntry constructor does not fill this field.
     */
    private String ContractGroupCode;
    private String lineItemKey;
    private String postingKey;
    private String accountType;
    private String debitCreditCode;
    private String taxCode;
    private String uom1Code;
    private String documentType;
    private String finAccountCode;
    private String ProductCode;
    private String finCostCenterCode;
    private String finRevenueOrderCode;
    private String finWBSCode;
    private String material;
    private String plant;
    private String jointVenture;
    private String recoveryInd;
    private String equityGroup;
    private String profitCenterCode;
    private String finWBSDescription;
    private String finAccountDescription;
    private String expenditureType;
    private String transactionType;
    private String currencyCode;
    private String periodCode;
    /**
     * Compared with BigDecimal.equals, which counts scale, so a tax amount of 1.0 on one entry and
     * 1.00 on another makes the two entries unequal and gives them different hashes.
     */
    private BigDecimal taxAmount;
    private String tag;
    /**
     * Read and written through getInventoryID and setInventoryID, and filled from getInventoryId
     * by the InterfacedJournalEntry constructor.
     */
    private String inventory;
    private String documentKey;
    private String initialDataset;
    private String costMappingObjectId;
    /**
     * This field and the seven after it are filled only by the copy constructor from another
     * mapped entry or by their own setters; the InterfacedJournalEntry constructor leaves all
     * eight null. equals compares this one by reference rather than with equals.
     */
    private JournalEntrySource refJournalEntrySrc;
    private Long refJournalEntryNo;
    private String refClassName;
    private String refAttributeName;
    private String refRecId;
    /**
     * Stored as a boxed Float, whose equals compares bit patterns: NaN matches NaN, while 0.0f and
     * -0.0f do not match.
     */
    private Float refRevNo;
    private String classMapParams;
    /**
     * A BigDecimal like taxAmount, so the same scale-sensitive equality and hashing apply.
     */
    private BigDecimal origClsMapValue;

    /**
     * Passes the number to the base entry and stores the document key through its setter. Every
     * other field declared here stays null until set.
     */
    public  MappedJournalEntry(String documentKey, Long journalEntryNumber) {
        super(JournalEntryType.MappedOrGenerated, journalEntryNumber);
        setDocumentKey(documentKey);
    }

    /**
     * Passes only the entry type to the base and leaves every field declared here null, so callers
     * must fill what they need through the setters.
     */
    public  MappedJournalEntry() {
        super(JournalEntryType.MappedOrGenerated);

    }

    /**
     * Lets the base copy its own part through the super call, then copies every field declared
     * here from another mapped entry. References are shared, not cloned. For the String, Long,
     * Float and BigDecimal fields this makes no difference, since those types are immutable, but
     * refJournalEntrySrc ends up as the same object in both entries. A field added to the class
     * has to be added here, in equals and in hashCode, or copies will drop it and equality will
     * ignore it.
     */
    protected MappedJournalEntry(MappedJournalEntry copyFrom) {
        super(JournalEntryType.MappedOrGenerated, copyFrom);

        this.costMappingObjectId = copyFrom.costMappingObjectId;
        this.documentType = copyFrom.documentType;
        this.companyCode = copyFrom.companyCode;
        this.documentKey = copyFrom.documentKey;
        this.contractCode = copyFrom.contractCode;
        this.ContractGroupCode = copyFrom.ContractGroupCode;
        this.inventory = copyFrom.inventory;
        this.initialDataset = copyFrom.initialDataset;
        this.tag = copyFrom.tag;
        this.postingKey = copyFrom.postingKey;
        this.accountType = copyFrom.accountType;
        this.debitCreditCode = copyFrom.debitCreditCode;
        this.taxCode = copyFrom.taxCode;
        this.uom1Code = copyFrom.uom1Code;
        this.finAccountCode = copyFrom.finAccountCode;
        this.ProductCode = copyFrom.ProductCode;
        this.finCostCenterCode = copyFrom.finCostCenterCode;
        this.finRevenueOrderCode = copyFrom.finRevenueOrderCode;
        this.finWBSCode = copyFrom.finWBSCode;
        this.jointVenture = copyFrom.jointVenture;
        this.fiscalYear = copyFrom.fiscalYear;
        this.material = copyFrom.material;
        this.plant = copyFrom.plant;
        this.recoveryInd = copyFrom.recoveryInd;
        this.equityGroup = copyFrom.equityGroup;
        this.profitCenterCode = copyFrom.profitCenterCode;
        this.finWBSDescription = copyFrom.finWBSDescription;
        this.finAccountDescription = copyFrom.finAccountDescription;
        this.expenditureType = copyFrom.expenditureType;
        this.transactionType = copyFrom.transactionType;
        this.currencyCode = copyFrom.currencyCode;
        this.periodCode = copyFrom.periodCode;
        this.taxAmount = copyFrom.taxAmount;
        this.refJournalEntrySrc = copyFrom.refJournalEntrySrc;
        this.refJournalEntryNo = copyFrom.refJournalEntryNo;
        this.lineItemKey = copyFrom.lineItemKey;

        // The reference and class-map fields are copied as well. A copy therefore compares equal
        // to its source under equals whenever the base part of the copy also equals the source's
        // base part.
        this.refClassName = copyFrom.refClassName;
        this.refAttributeName = copyFrom.refAttributeName;
        this.refRecId = copyFrom.refRecId;
        this.refRevNo = copyFrom.refRevNo;
        this.classMapParams = copyFrom.classMapParams;
        this.origClsMapValue = copyFrom.origClsMapValue;

    }

    /**
     * Builds a mapped entry from an interfaced one, reading each value through the source's
     * getters after the base part is handed the same source. The fields it does not ask for stay
     * null: costMappingObjectId, documentKey, ContractGroupCode, initialDataset and the eight
     * reference and class-map fields. A caller that needs any of them must set it afterwards.
     */
    protected MappedJournalEntry(InterfacedJournalEntry copyFrom) {
        super(JournalEntryType.MappedOrGenerated, copyFrom);

        this.documentType = copyFrom.getDocumentType();
        this.companyCode = copyFrom.getCompanyCode();
        this.contractCode = copyFrom.getContractCode();
        this.postingKey = copyFrom.getPostingKey();
        this.accountType = copyFrom.getAccountType();
        this.debitCreditCode = copyFrom.getDebitCreditCode();
        this.taxCode = copyFrom.getTaxCode();
        this.uom1Code = copyFrom.getUom1Code();
        this.finAccountCode = copyFrom.getFinAccountCode();
        this.ProductCode = copyFrom.getProductCode();
        this.tag = copyFrom.getTag();
        this.finCostCenterCode = copyFrom.getFinCostCenterCode();
        this.finRevenueOrderCode = copyFrom.getFinRevenueOrderCode();
        this.finWBSCode = copyFrom.getFinWBSCode();
        this.jointVenture = copyFrom.getJointVenture();
        this.fiscalYear = copyFrom.getFiscalYear();
        this.material = copyFrom.getMaterial();
        this.plant = copyFrom.getPlant();
        this.recoveryInd = copyFrom.getRecoveryInd();
        this.equityGroup = copyFrom.getEquityGroup();
        this.profitCenterCode = copyFrom.getProfitCenterCode();
        this.finWBSDescription = copyFrom.getFinWBSDescription();
        this.finAccountDescription = copyFrom.getFinAccountDescription();
        this.expenditureType = copyFrom.getExpenditureType();
        this.transactionType = copyFrom.getTransactionType();
        this.currencyCode = copyFrom.getCurrencyCode();
        this.periodCode = copyFrom.getPeriodCode();
        this.taxAmount = copyFrom.getTaxAmount();
        this.lineItemKey = copyFrom.getLineItemKey();
        // The source getter is spelled getInventoryId, while this class exposes the same value as
        // getInventoryID; either way the value lands in the inventory field.
        this.inventory = copyFrom.getInventoryId();
    }

    /**
     * Null unless it was set here or copied from another mapped entry, because the interfaced
     * constructor never fills it.
     */
    public String getCostMappingObjectId() {
        return costMappingObjectId;
    }

    public void setCostMappingObjectId(String costMappingObjectId) {
        this.costMappingObjectId = costMappingObjectId;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    /**
     * The two-argument constructor also calls this. A null key is accepted, and equals then
     * matches only entries whose key is null as well.
     */
    public void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getInitialDataset() {
        return initialDataset;
    }

    public void setInitialDataset(String initialDataset) {
        this.initialDataset = initialDataset;
    }

    public String getPostingKey() {
        return postingKey;
    }

    public void setPostingKey(String postingKey) {
        this.postingKey = postingKey;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDebitCreditCode() {
        return debitCreditCode;
    }

    public void setDebitCreditCode(String debitCreditCode) {
        this.debitCreditCode = debitCreditCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getUom1Code() {
        return uom1Code;
    }

    public void setUom1Code(String uom1Code) {
        this.uom1Code = uom1Code;
    }

    /**
     * These two accessors read and write the inventory field, which equals and hashCode both
     * include.
     */
    public void setInventoryID(String inventory) { this.inventory = inventory;}

    public String getInventoryID() { return this.inventory ;}

    public String getFinAccountCode() {
        return finAccountCode;
    }

    public void setFinAccountCode(String finAccountCode) {
        this.finAccountCode = finAccountCode;
    }

    public String getProductCode() {
        return ProductCode;
    }

    public void setProductCode(String ProductCode) {
        this.ProductCode = ProductCode;
    }

    public String getFinCostCenterCode() {
        return finCostCenterCode;
    }

    public void setFinCostCenterCode(String finCostCenterCode) {
        this.finCostCenterCode = finCostCenterCode;
    }

    public String getFinRevenueOrderCode() {
        return finRevenueOrderCode;
    }

    public void setFinRevenueOrderCode(String finRevenueOrderCode) {
        this.finRevenueOrderCode = finRevenueOrderCode;
    }

    public String getFinWBSCode() {
        return finWBSCode;
    }

    public void setFinWBSCode(String finWBSCode) {
        this.finWBSCode = finWBSCode;
    }

    public String getJointVenture() {
        return jointVenture;
    }

    public void setJointVenture(String jointVenture) {
        this.jointVenture = jointVenture;
    }

    public String getFiscalYear() {
        return fiscalYear;
    }

    public void setFiscalYear(String fiscalYear) {
        this.fiscalYear = fiscalYear;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getPlant() {
        return plant;
    }

    public void setPlant(String plant) {
        this.plant = plant;
    }

    public String getRecoveryInd() {
        return recoveryInd;
    }

    public void setRecoveryInd(String recoveryInd) {
        this.recoveryInd = recoveryInd;
    }

    public String getEquityGroup() {
        return equityGroup;
    }

    public void setEquityGroup(String equityGroup) {
        this.equityGroup = equityGroup;
    }

    public String getProfitCenterCode() {
        return profitCenterCode;
    }

    public void setProfitCenterCode(String profitCenterCode) {
        this.profitCenterCode = profitCenterCode;
    }

    public String getFinWBSDescription() {
        return finWBSDescription;
    }

    public void setFinWBSDescription(String finWBSDescription) {
        this.finWBSDescription = finWBSDescription;
    }

    public String getFinAccountDescription() {
        return finAccountDescription;
    }

    public void setFinAccountDescription(String finAccountDescription) {
        this.finAccountDescription = finAccountDescription;
    }

    public String getExpenditureType() {
        return expenditureType;
    }

    public void setExpenditureType(String expenditureType) {
        this.expenditureType = expenditureType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getPeriodCode() {
        return periodCode;
    }

    public void setPeriodCode(String periodCode) {
        this.periodCode = periodCode;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * equals requires the very same instance, or null, on both entries for this field. That also
     * guarantees equal entries make equal contributions to hashCode.
     */
    public JournalEntrySource getRefJournalEntrySrc() {
        return refJournalEntrySrc;
    }

    public void setRefJournalEntrySrc(JournalEntrySource refJournalEntrySrc) {
        this.refJournalEntrySrc = refJournalEntrySrc;
    }

    /**
     * Compared with Long.equals rather than ==, so two entries that both hold 1000 match even when
     * the boxed values are distinct objects.
     */
    public Long getRefJournalEntryNo() {
        return refJournalEntryNo;
    }

    public void setRefJournalEntryNo(Long refJournalEntryNo) {
        this.refJournalEntryNo = refJournalEntryNo;
    }

    public String getLineItemKey() {
        return lineItemKey;
    }

    public void setLineItemKey(String lineItemKey) {
        this.lineItemKey = lineItemKey;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getContractGroupCode() {
        return ContractGroupCode;
    }

    /**
     * A one-line form of the same plain setter, with no trimming or validation.
     */
    public void setContractGroupCode(String ContractGroupCode) { this.ContractGroupCode = ContractGroupCode;  }

    public String getRefClassName() { return refClassName;    }

    public void setRefClassName(String refClassName) { this.refClassName = refClassName;   }

    public String getRefAttributeName() {
        return refAttributeName;
    }

    public void setRefAttributeName(String refAttributeName) {
        this.refAttributeName = refAttributeName;
    }

    public String getRefRecId() {
        return refRecId;
    }

    public void setRefRecId(String refRecId) {
        this.refRecId = refRecId;
    }

    /**
     * A Float compared with Float.equals, so an entry holding NaN matches another entry holding
     * NaN.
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
     * Scale-sensitive like taxAmount: 5.0 and 5.00 count as different values both in equals and in
     * hashCode.
     */
    public BigDecimal getOrigClsMapValue() {
        return origClsMapValue;
    }

    public void setOrigClsMapValue(BigDecimal origClsMapValue) {
        this.origClsMapValue = origClsMapValue;
    }
    /**
     * Checks identity first, then the exact runtime class, then the base class's equality. Only
     * then does it compare each field declared here, returning false at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument returns false here, before any cast. Using getClass rather than
        // instanceof keeps the relation symmetric between this class and any subclass, and it
        // ensures the cast below cannot fail.
        if (o == null || getClass() != o.getClass()) return false;
        // The base is checked before any field here, so the JournalEntry fields take part exactly
        // as that class's own equals defines them.
        if (!super.equals(o)) return false;

        MappedJournalEntry that = (MappedJournalEntry) o;

        // Each check returns false when exactly one side is null, or when both sides are non-null
        // and unequal; two nulls count as a match. For example, accountType null on both entries
        // passes, while null against any value fails.
        if (accountType != null ? !accountType.equals(that.accountType) : that.accountType != null) return false;
        if (companyCode != null ? !companyCode.equals(that.companyCode) : that.companyCode != null) return false;
        if (contractCode != null ? !contractCode.equals(that.contractCode) : that.contractCode != null) return false;
        if (ContractGroupCode != null ? !ContractGroupCode.equals(that.ContractGroupCode) : that.ContractGroupCode != null) return false;
        if (costMappingObjectId != null ? !costMappingObjectId.equals(that.costMappingObjectId) : that.costMappingObjectId != null)
            return false;
        if (currencyCode != null ? !currencyCode.equals(that.currencyCode) : that.currencyCode != null) return false;
        if (debitCreditCode != null ? !debitCreditCode.equals(that.debitCreditCode) : that.debitCreditCode != null)
            return false;
        if (documentKey != null ? !documentKey.equals(that.documentKey) : that.documentKey != null) return false;
        if (documentType != null ? !documentType.equals(that.documentType) : that.documentType != null) return false;
        if (equityGroup != null ? !equityGroup.equals(that.equityGroup) : that.equityGroup != null) return false;
        if (expenditureType != null ? !expenditureType.equals(that.expenditureType) : that.expenditureType != null)
            return false;
        if (finAccountCode != null ? !finAccountCode.equals(that.finAccountCode) : that.finAccountCode != null)
            return false;
        if (finAccountDescription != null ? !finAccountDescription.equals(that.finAccountDescription) : that.finAccountDescription != null)
            return false;
        if (ProductCode != null ? !ProductCode.equals(that.ProductCode) : that.ProductCode != null) return false;
        if (finCostCenterCode != null ? !finCostCenterCode.equals(that.finCostCenterCode) : that.finCostCenterCode != null)
            return false;
        if (finRevenueOrderCode != null ? !finRevenueOrderCode.equals(that.finRevenueOrderCode) : that.finRevenueOrderCode != null)
            return false;
        if (finWBSCode != null ? !finWBSCode.equals(that.finWBSCode) : that.finWBSCode != null) return false;
        if (finWBSDescription != null ? !finWBSDescription.equals(that.finWBSDescription) : that.finWBSDescription != null)
            return false;
        if (fiscalYear != null ? !fiscalYear.equals(that.fiscalYear) : that.fiscalYear != null) return false;
        if (initialDataset != null ? !initialDataset.equals(that.initialDataset) : that.initialDataset != null)
            return false;
        if (inventory != null ? !inventory.equals(that.inventory) : that.inventory != null)
            return false;
        if (jointVenture != null ? !jointVenture.equals(that.jointVenture) : that.jointVenture != null) return false;
        if (lineItemKey != null ? !lineItemKey.equals(that.lineItemKey) : that.lineItemKey != null) return false;
        if (material != null ? !material.equals(that.material) : that.material != null) return false;
        if (periodCode != null ? !periodCode.equals(that.periodCode) : that.periodCode != null) return false;
        if (plant != null ? !plant.equals(that.plant) : that.plant != null) return false;
        if (postingKey != null ? !postingKey.equals(that.postingKey) : that.postingKey != null) return false;
        if (profitCenterCode != null ? !profitCenterCode.equals(that.profitCenterCode) : that.profitCenterCode != null)
            return false;
        if (recoveryInd != null ? !recoveryInd.equals(that.recoveryInd) : that.recoveryInd != null) return false;
        if (refJournalEntryNo != null ? !refJournalEntryNo.equals(that.refJournalEntryNo) : that.refJournalEntryNo != null)
            return false;
        // An identity comparison: this check passes only when both entries hold the same instance
        // or both hold null.
        if (refJournalEntrySrc != that.refJournalEntrySrc) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        // BigDecimal.equals counts scale, so a tax amount of 2.5 does not match 2.50 here.
        if (taxAmount != null ? !taxAmount.equals(that.taxAmount) : that.taxAmount != null) return false;
        if (taxCode != null ? !taxCode.equals(that.taxCode) : that.taxCode != null) return false;
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;
        if (uom1Code != null ? !uom1Code.equals(that.uom1Code) : that.uom1Code != null) return false;
        if (refClassName != null ? !refClassName.equals(that.refClassName) : that.refClassName != null)
            return false;
        if (refAttributeName != null ? !refAttributeName.equals(that.refAttributeName) : that.refAttributeName != null)
            return false;
        if (refRecId != null ? !refRecId.equals(that.refRecId) : that.refRecId != null)
            return false;
        // Float.equals compares bit patterns, so 0.0f here does not match -0.0f.
        if (refRevNo != null ? !refRevNo.equals(that.refRevNo) : that.refRevNo != null)
            return false;
        if (classMapParams != null ? !classMapParams.equals(that.classMapParams) : that.classMapParams != null)
            return false;
        if (origClsMapValue != null ? !origClsMapValue.equals(that.origClsMapValue) : that.origClsMapValue != null)
            return false;

        // Reaching this point means the base part and every field declared here agreed.
        return true;
    }

    /**
     * Combines the base hash with each field's hash using the usual multiply-by-31 step, with a
     * null field contributing 0. It covers the same fields equals compares, so equal entries
     * always hash alike. For example, if the base returns h, companyCode is null and fiscalYear is
     * "A" (hash 65), the result after those two steps is 31*(31*h + 0) + 65 = 961h + 65.
     */
    @Override
    public int hashCode() {
        // Every field is mutable. Calling any setter on an entry already stored in a HashSet, or
        // used as a HashMap key, changes this hash and leaves the entry in a bucket where lookups
        // no longer find it.
        int result = super.hashCode();
        result = 31 * result + (companyCode != null ? companyCode.hashCode() : 0);
        result = 31 * result + (fiscalYear != null ? fiscalYear.hashCode() : 0);
        result = 31 * result + (contractCode != null ? contractCode.hashCode() : 0);
        result = 31 * result + (ContractGroupCode != null ? ContractGroupCode.hashCode() : 0);
        result = 31 * result + (lineItemKey != null ? lineItemKey.hashCode() : 0);
        result = 31 * result + (postingKey != null ? postingKey.hashCode() : 0);
        result = 31 * result + (accountType != null ? accountType.hashCode() : 0);
        result = 31 * result + (debitCreditCode != null ? debitCreditCode.hashCode() : 0);
        result = 31 * result + (taxCode != null ? taxCode.hashCode() : 0);
        result = 31 * result + (uom1Code != null ? uom1Code.hashCode() : 0);
        result = 31 * result + (documentType != null ? documentType.hashCode() : 0);
        result = 31 * result + (finAccountCode != null ? finAccountCode.hashCode() : 0);
        result = 31 * result + (ProductCode != null ? ProductCode.hashCode() : 0);
        result = 31 * result + (finCostCenterCode != null ? finCostCenterCode.hashCode() : 0);
        result = 31 * result + (finRevenueOrderCode != null ? finRevenueOrderCode.hashCode() : 0);
        result = 31 * result + (finWBSCode != null ? finWBSCode.hashCode() : 0);
        result = 31 * result + (material != null ? material.hashCode() : 0);
        result = 31 * result + (plant != null ? plant.hashCode() : 0);
        result = 31 * result + (jointVenture != null ? jointVenture.hashCode() : 0);
        result = 31 * result + (recoveryInd != null ? recoveryInd.hashCode() : 0);
        result = 31 * result + (equityGroup != null ? equityGroup.hashCode() : 0);
        result = 31 * result + (profitCenterCode != null ? profitCenterCode.hashCode() : 0);
        result = 31 * result + (finWBSDescription != null ? finWBSDescription.hashCode() : 0);
        result = 31 * result + (finAccountDescription != null ? finAccountDescription.hashCode() : 0);
        result = 31 * result + (expenditureType != null ? expenditureType.hashCode() : 0);
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (currencyCode != null ? currencyCode.hashCode() : 0);
        result = 31 * result + (periodCode != null ? periodCode.hashCode() : 0);
        // BigDecimal.hashCode is scale-sensitive like its equals, so 1.0 and 1.00 give different
        // contributions, which keeps the hash consistent with the equality check.
        result = 31 * result + (taxAmount != null ? taxAmount.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (inventory != null ? inventory.hashCode() : 0);
        result = 31 * result + (documentKey != null ? documentKey.hashCode() : 0);
        result = 31 * result + (initialDataset != null ? initialDataset.hashCode() : 0);
        result = 31 * result + (costMappingObjectId != null ? costMappingObjectId.hashCode() : 0);
        // Identical references, which equals requires for this field, always yield the same
        // contribution here.
        result = 31 * result + (refJournalEntrySrc != null ? refJournalEntrySrc.hashCode() : 0);
        result = 31 * result + (refJournalEntryNo != null ? refJournalEntryNo.hashCode() : 0);
        result = 31 * result + (refClassName != null ? refClassName.hashCode() : 0);
        result = 31 * result + (refAttributeName != null ? refAttributeName.hashCode() : 0);
        result = 31 * result + (refRecId != null ? refRecId.hashCode() : 0);
        result = 31 * result + (refRevNo != null ? refRevNo.hashCode() : 0);
        result = 31 * result + (classMapParams != null ? classMapParams.hashCode() : 0);
        result = 31 * result + (origClsMapValue != null ? origClsMapValue.hashCode() : 0);
        // The multiplications may overflow int; the result wraps silently, and Java hash codes are
        // expected to behave this way.
        return result;
    }

}
