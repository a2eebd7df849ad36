/*
 * Holds a journal entry of type Excluded and adds a document key, a cost mapping id, contract and
 * contract group codes, and a reference to another journal entry given by its source and number.
 * Each constructor passes JournalEntryType.Excluded to the parent, so the type is fixed whatever
 * the entry was built from. The copy constructors take the shared fields from a mapped or
 * interfaced entry through the parent's copy constructor. equals and hashCode extend the parent's
 * versions with the document key, cost mapping id, reference source, reference number and contract
 * code.
 */
package com.ec.revn.sp.cost;

public class ExcludedJournalEntry extends JournalEntry {
    private String documentKey;
    private String costMappingObjectId;
    private String contractCode;
    private String ContractGroupCode;
    private JournalEntrySource refJournalEntrySrc;
    private Long refJournalEntryNo;

    public ExcludedJournalEntry() {
        super(JournalEntryType.Excluded);
    }

    /**
     * Besides the parent's fields, copies the mapping id, document key, contract code and group
     * code; the reference source and number stay null until set.
     */
    protected ExcludedJournalEntry(MappedJournalEntry copyFrom) {
        super(JournalEntryType.Excluded, copyFrom);
        this.costMappingObjectId = copyFrom.getCostMappingObjectId();
        this.documentKey = copyFrom.getDocumentKey();
        this.contractCode = copyFrom.getContractCode();
        this.ContractGroupCode = copyFrom.getContractGroupCode();
    }

    /**
     * Only the parent's fields are copied, so every field declared here starts as null.
     */
    protected ExcludedJournalEntry(InterfacedJournalEntry copyFrom) {
        super(JournalEntryType.Excluded, copyFrom);
    }

    /**
     * Builds an entry that has only a document key and a journal entry number; the other fields
     * stay null until set.
     */
    public ExcludedJournalEntry(String documentKey, Long journalEntryNumber) {
        super(JournalEntryType.Excluded, journalEntryNumber);
        setDocumentKey(documentKey);
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }

    public String getCostMappingObjectId() {
        return costMappingObjectId;
    }

    public void setCostMappingObjectId(String costMappingObjectId) {
        this.costMappingObjectId = costMappingObjectId;
    }

    public JournalEntrySource getRefJournalEntrySrc() {
        return refJournalEntrySrc;
    }

    public void setRefJournalEntrySrc(JournalEntrySource refJournalEntrySrc) {
        this.refJournalEntrySrc = refJournalEntrySrc;
    }

    public Long getRefJournalEntryNo() {
        return refJournalEntryNo;
    }

    public void setRefJournalEntryNo(Long refJournalEntryNo) {
        this.refJournalEntryNo = refJournalEntryNo;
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

    public void setContractGroupCode(String contractGroupCode) {
        ContractGroupCode = contractGroupCode;
    }

    /**
     * Requires the exact same runtime class, so an entry is never equal to an instance of a
     * subclass; null fields are equal only to null, and the reference source is compared with !=
     * rather than equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ExcludedJournalEntry that = (ExcludedJournalEntry) o;

        if (refJournalEntryNo != null ? !refJournalEntryNo.equals(that.refJournalEntryNo) : that.refJournalEntryNo != null)
            return false;
        if (costMappingObjectId != null ? !costMappingObjectId.equals(that.costMappingObjectId) : that.costMappingObjectId != null)
            return false;
        if (documentKey != null ? !documentKey.equals(that.documentKey) : that.documentKey != null) return false;
        if (refJournalEntrySrc != that.refJournalEntrySrc) return false;
        if (contractCode != null ? !contractCode.equals(that.contractCode) : that.contractCode != null) return false;

        return true;
    }

    /**
     * Mixes the same fields equals compares with the usual 31 multiplier, a null field adding 0,
     * so equal entries always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (documentKey != null ? documentKey.hashCode() : 0);
        result = 31 * result + (costMappingObjectId != null ? costMappingObjectId.hashCode() : 0);
        result = 31 * result + (refJournalEntrySrc != null ? refJournalEntrySrc.hashCode() : 0);
        result = 31 * result + (refJournalEntryNo != null ? refJournalEntryNo.hashCode() : 0);
        result = 31 * result + (contractCode != null ? contractCode.hashCode() : 0);
        return result;
    }
}
