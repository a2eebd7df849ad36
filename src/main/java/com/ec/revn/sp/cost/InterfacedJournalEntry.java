/*
 * Carries one interfaced journal entry as thirty plain fields on top of the JournalEntry base,
 * whose type the only constructor fixes to Interfaced. Values go in through setters and come out
 * through getters, and no method here derives one field from another. equals and hashCode both
 * call the base class first, then walk the same thirty fields in the same order. Because every
 * field is mutable and feeds the hash, an entry must not change while it is held in a hash-based
 * set or used as a map key.
 */
package com.ec.revn.sp.cost;

import java.math.BigDecimal;

/**
 * A journal entry of type Interfaced: a row of IFAC_JOURNAL_ENTRY, read by
 * InterfacedJournalEntryRepository. Every field is a nullable value whose setter stores its
 * argument without any check. Equality and hashing cover all of them together with the
 * base-class state.
 */
public class InterfacedJournalEntry extends JournalEntry {
    /**
     * Strings are kept exactly as given: nothing in this class trims, pads or changes letter case,
     * so "A", "A " and "a" are three different values to equals.
     */
    private String companyCode;
    private String fiscalYear;
    private String contractCode;
    private String lineItemKey;
    private String postingKey;
    private String accountType;
    private String debitCreditCode;
    private String taxCode;
    private String uom1Code;
    private String documentType;
    private String finAccountCode;
    private String productCode;
    private String finCostCenterCode;
    private String finRevenueOrderCode;
    private String finWBSCode;
    private String material;
    private String plant;
    private String jointVenture;
    private String recoveryInd;
    private String equityGroup;
    private String profitCenterCode;
    /**
     * The two description fields count in equality just as the codes do, so two entries with the
     * same codes but different description text are not equal.
     */
    private String finWBSDescription;
    private String finAccountDescription;
    private String expenditureType;
    private String transactionType;
    private String currencyCode;
    private String periodCode;
    /**
     * This is the only field that is not a String. BigDecimal.equals compares scale as well as
     * value, so 1.0 and 1.00 make two entries unequal, and their hashes differ too.
     */
    private BigDecimal taxAmount;
    private String tag;
    /**
     * This is the last of the thirty fields. A field added after it must also go into equals and
     * hashCode, or two entries that differ only in that field would count as equal.
     */
    private String inventoryId;

    /**
     * This is the sole constructor, so every instance has type Interfaced, and no setter in this
     * class changes that.
     */
    public InterfacedJournalEntry() {
        // Fixes the type in the base class before any field here is set.
        super(JournalEntryType.Interfaced);
    }

    /**
     * Getters return the stored reference; String and BigDecimal are immutable, so a caller cannot
     * alter the entry through a returned value.
     */
    public String getCompanyCode() {
        return companyCode;
    }

    /**
     * Setting a field changes the hash code, so set fields before putting the entry in a HashSet
     * or using it as a HashMap key, or after taking it out.
     */
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getFiscalYear() {
        return fiscalYear;
    }

    public void setFiscalYear(String fiscalYear) {
        this.fiscalYear = fiscalYear;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getLineItemKey() {
        return lineItemKey;
    }

    public void setLineItemKey(String lineItemKey) {
        this.lineItemKey = lineItemKey;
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

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getFinAccountCode() {
        return finAccountCode;
    }

    public void setFinAccountCode(String finAccountCode) {
        this.finAccountCode = finAccountCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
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

    public String getJointVenture() {
        return jointVenture;
    }

    public void setJointVenture(String jointVenture) {
        this.jointVenture = jointVenture;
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

    /**
     * Held as a String like the other codes, so "1" and "01" do not match in equals.
     */
    public String getPeriodCode() {
        return periodCode;
    }

    public void setPeriodCode(String periodCode) {
        this.periodCode = periodCode;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    /**
     * Keeps the scale as given; putting 5.0 where 5.00 was held makes the entry unequal to a copy
     * taken before.
     */
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    /**
     * Equal only to an entry of the exact same class whose base-class fields and fields here all
     * match, two nulls counting as a match.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference is equal without reading any field, which covers comparing an entry
        // with itself.
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // InterfacedJournalEntry, which keeps equals symmetric if a subclass adds fields.
        if (o == null || getClass() != o.getClass()) return false;
        // The base class decides first; when it reports a difference, no field below is read.
        if (!super.equals(o)) return false;

        InterfacedJournalEntry that = (InterfacedJournalEntry) o;

        // Every test below has this shape: if this side is null the other must be null too,
        // otherwise equals on the value decides. Example: companyCode "A" against null returns
        // false at this first test.
        if (companyCode != null ? !companyCode.equals(that.companyCode) : that.companyCode != null) return false;
        if (fiscalYear != null ? !fiscalYear.equals(that.fiscalYear) : that.fiscalYear != null) return false;
        if (contractCode != null ? !contractCode.equals(that.contractCode) : that.contractCode != null) return false;
        if (lineItemKey != null ? !lineItemKey.equals(that.lineItemKey) : that.lineItemKey != null) return false;
        if (postingKey != null ? !postingKey.equals(that.postingKey) : that.postingKey != null) return false;
        if (accountType != null ? !accountType.equals(that.accountType) : that.accountType != null) return false;
        if (debitCreditCode != null ? !debitCreditCode.equals(that.debitCreditCode) : that.debitCreditCode != null)
            return false;
        if (taxCode != null ? !taxCode.equals(that.taxCode) : that.taxCode != null) return false;
        if (uom1Code != null ? !uom1Code.equals(that.uom1Code) : that.uom1Code != null) return false;
        if (documentType != null ? !documentType.equals(that.documentType) : that.documentType != null) return false;
        if (finAccountCode != null ? !finAccountCode.equals(that.finAccountCode) : that.finAccountCode != null)
            return false;
        if (productCode != null ? !productCode.equals(that.productCode) : that.productCode != null) return false;
        if (finCostCenterCode != null ? !finCostCenterCode.equals(that.finCostCenterCode) : that.finCostCenterCode != null)
            return false;
        if (finRevenueOrderCode != null ? !finRevenueOrderCode.equals(that.finRevenueOrderCode) : that.finRevenueOrderCode != null)
            return false;
        if (finWBSCode != null ? !finWBSCode.equals(that.finWBSCode) : that.finWBSCode != null) return false;
        if (material != null ? !material.equals(that.material) : that.material != null) return false;
        if (plant != null ? !plant.equals(that.plant) : that.plant != null) return false;
        if (jointVenture != null ? !jointVenture.equals(that.jointVenture) : that.jointVenture != null) return false;
        if (recoveryInd != null ? !recoveryInd.equals(that.recoveryInd) : that.recoveryInd != null) return false;
        if (equityGroup != null ? !equityGroup.equals(that.equityGroup) : that.equityGroup != null) return false;
        if (profitCenterCode != null ? !profitCenterCode.equals(that.profitCenterCode) : that.profitCenterCode != null)
            return false;
        if (finWBSDescription != null ? !finWBSDescription.equals(that.finWBSDescription) : that.finWBSDescription != null)
            return false;
        if (finAccountDescription != null ? !finAccountDescription.equals(that.finAccountDescription) : that.finAccountDescription != null)
            return false;
        if (expenditureType != null ? !expenditureType.equals(that.expenditureType) : that.expenditureType != null)
            return false;
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;
        if (currencyCode != null ? !currencyCode.equals(that.currencyCode) : that.currencyCode != null) return false;
        if (periodCode != null ? !periodCode.equals(that.periodCode) : that.periodCode != null) return false;
        // Uses equals rather than compareTo, so the scale rule described on the field applies
        // here.
        if (taxAmount != null ? !taxAmount.equals(that.taxAmount) : that.taxAmount != null) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (inventoryId != null ? !inventoryId.equals(that.inventoryId) : that.inventoryId != null) return false;

        // Reached only when the base class and all thirty fields match.
        return true;
    }

    /**
     * Hashes the same fields that equals compares, so entries that are equal get the same hash.
     */
    @Override
    public int hashCode() {
        // Starts from the base-class hash so base-class state feeds every result, matching the
        // super.equals call in equals.
        int result = super.hashCode();
        // Each step multiplies by 31 and adds the next field's hash, with null giving 0. Example:
        // if the base returned 1 and companyCode is "A" (hash 65), the result becomes 31 * 1 + 65
        // = 96. int overflow wraps silently, which is expected for hash codes.
        result = 31 * result + (companyCode != null ? companyCode.hashCode() : 0);
        result = 31 * result + (fiscalYear != null ? fiscalYear.hashCode() : 0);
        result = 31 * result + (contractCode != null ? contractCode.hashCode() : 0);
        result = 31 * result + (lineItemKey != null ? lineItemKey.hashCode() : 0);
        result = 31 * result + (postingKey != null ? postingKey.hashCode() : 0);
        result = 31 * result + (accountType != null ? accountType.hashCode() : 0);
        result = 31 * result + (debitCreditCode != null ? debitCreditCode.hashCode() : 0);
        result = 31 * result + (taxCode != null ? taxCode.hashCode() : 0);
        result = 31 * result + (uom1Code != null ? uom1Code.hashCode() : 0);
        result = 31 * result + (documentType != null ? documentType.hashCode() : 0);
        result = 31 * result + (finAccountCode != null ? finAccountCode.hashCode() : 0);
        result = 31 * result + (productCode != null ? productCode.hashCode() : 0);
        result = 31 * result + (finCostCenterCode != null ? finCostCenterCode.hashCode() : 0);
        result = 31 * result + (finRevenueOrderCode != null ? finRevenueOrderCode.hashCode() : 0);
        result = 31 * result + (finWBSCode != null ? finWBSCode.hashCode() : 0);
        // Order matters here: swapping two of these lines changes the hash values produced but not
        // equality, since equals does not depend on order.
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
        // BigDecimal.hashCode depends on scale, which keeps it consistent with the scale-sensitive
        // equals.
        result = 31 * result + (taxAmount != null ? taxAmount.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (inventoryId != null ? inventoryId.hashCode() : 0);
        // Equal entries always give the same result here, while unequal ones may still collide,
        // which hash tables allow for.
        return result;
    }
}
