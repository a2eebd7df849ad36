/*
 * Holds the inputs of one mapping run: data set, contract filters, dates, document creation
 * option, user and setup ids, accrual and the journal entries to watch. The constructors fill
 * common subsets, and the copy constructor duplicates another instance into a new watch list.
 * validate checks that a data set is given and that the creation option has the document key it
 * needs. equals and hashCode compare the fields field by field, with null equal to null.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.sp.cost.JournalEntryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MappingParameters {

    private String dataSet;
    private String ContractGroupID;
    private String contractId;
    private String tag;
    private Date targetDaytime;
    private Date period;
    private String useDocumentKey;
    private DocumentCreationOption documentCreationOption;
    private String userID;
    private String useJournalMappingSetupID;
    /**
     * Created with the object, so the getter never returns null; there is no setter, and callers
     * add entries to the returned live list.
     */
    private List<JournalEntryKey> watchingJournalEntries = new ArrayList<JournalEntryKey>();
    private String accrual;

    public MappingParameters() {
    }

    /**
     * Fields not listed here, such as period, target daytime, user id and tag, stay null until
     * set.
     */
    public MappingParameters(String dataSet,
                             String ContractGroupID,
                             String contractId,
                             String useDocumentKey,
                             DocumentCreationOption documentCreationOption,
                             String accrual) {
        this();
        this.setDataSet(dataSet);
        this.setContractGroupID(ContractGroupID);
        this.setContractId(contractId);
        this.setUseDocumentKey(useDocumentKey);
        this.setDocumentCreationOption(documentCreationOption);
        this.setAccrual(accrual);
    }

    /**
     * Data-set-only form; it defaults the creation option to Create, which validate accepts
     * without a document key.
     */
    public MappingParameters(String dataSet) {
        this();
        this.setDataSet(dataSet);
        this.setDocumentCreationOption(DocumentCreationOption.Create);
    }

    /**
     * Copies the fields one by one, so a field added to the class must also be copied here. The
     * watch list gets the other instance's entries in its own list, so adding to one list does not
     * change the other.
     */
    public MappingParameters(MappingParameters parameters) {
        this();
        this.setUserID(parameters.getUserID());
        this.setTargetDaytime(parameters.getTargetDaytime());
        this.setPeriod(parameters.getPeriod());
        this.setDataSet(parameters.getDataSet());
        this.setContractGroupID(parameters.getContractGroupID());
        this.setContractId(parameters.getContractId());
        this.setDocumentCreationOption(parameters.getDocumentCreationOption());
        this.setUseDocumentKey(parameters.getUseDocumentKey());
        this.setUseJournalMappingSetupID(parameters.getUseJournalMappingSetupID());
        this.getWatchingJournalEntries().addAll(parameters.getWatchingJournalEntries());
        this.setAccrual(parameters.getAccrual());
    }

    public String getAccrual() {
        return accrual;
    }

    public void setAccrual(String accrual) {
        this.accrual = accrual;
    }

    public String getDataSet() {
        return dataSet;
    }

    public void setDataSet(String dataSet) {
        this.dataSet = dataSet;
    }

    public String getContractGroupID() {
        return ContractGroupID;
    }

    public void setContractGroupID(String ContractGroupID) {
        this.ContractGroupID = ContractGroupID;
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Date getTargetDaytime() {
        return targetDaytime;
    }

    public void setTargetDaytime(Date daytime) {
        this.targetDaytime = daytime;
    }

    public Date getPeriod() {
        return period;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }

    public String getUseDocumentKey() {
        return useDocumentKey;
    }

    public void setUseDocumentKey(String useDocumentKey) {
        this.useDocumentKey = useDocumentKey;
    }

    public DocumentCreationOption getDocumentCreationOption() {
        return documentCreationOption;
    }

    public void setDocumentCreationOption(DocumentCreationOption documentCreationOption) {
        this.documentCreationOption = documentCreationOption;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUseJournalMappingSetupID() {
        return useJournalMappingSetupID;
    }

    public void setUseJournalMappingSetupID(String useJournalMappingSetupID) {
        this.useJournalMappingSetupID = useJournalMappingSetupID;
    }

    public List<JournalEntryKey> getWatchingJournalEntries() {
        return watchingJournalEntries;
    }

    /**
     * Checks the data set first, then the creation option, so a missing data set is reported even
     * when the option is also missing.
     */
    public void validate() throws MappingParameterException {
        if (getDataSet() == null) {
            throw new MappingParameterException("Data Set is not provided.");
        }
        validateDocumentCreationOption();

    }

    private void validateDocumentCreationOption() throws MappingParameterException {
        if (getDocumentCreationOption() == null) {
            throw new MappingParameterException("Document Creation Option is not provided.");
        } else {
            // Only ClearAndUseExisting and UseExisting need a document key. For example,
            // UseExisting with a null key throws "Use Document Key parameter is required for
            // document creation option UseExisting.", while any other option passes with no
            // further check.
            switch (getDocumentCreationOption()) {
                case ClearAndUseExisting:
                    if (getUseDocumentKey() == null) {
                        throw new MappingParameterException(String.format("Use Document Key parameter is required for document creation option %s.",
                                getDocumentCreationOption().toString()));
                    }
                    break;
                case UseExisting:
                    if (getUseDocumentKey() == null) {
                        throw new MappingParameterException(String.format("Use Document Key parameter is required for document creation option %s.",
                                getDocumentCreationOption().toString()));
                    }
                    break;

            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MappingParameters that = (MappingParameters) o;

        if (dataSet != null ? !dataSet.equals(that.dataSet) : that.dataSet != null) return false;
        if (targetDaytime != null ? !targetDaytime.equals(that.targetDaytime) : that.targetDaytime != null)
            return false;
        // The creation option is an enum, so identity comparison is enough.
        if (documentCreationOption != that.documentCreationOption) return false;
        if (period != null ? !period.equals(that.period) : that.period != null) return false;
        if (ContractGroupID != null ? !ContractGroupID.equals(that.ContractGroupID) : that.ContractGroupID != null)
            return false;
        if (contractId != null ? !contractId.equals(that.contractId) : that.contractId != null) return false;
        if (useDocumentKey != null ? !useDocumentKey.equals(that.useDocumentKey) : that.useDocumentKey != null)
            return false;
        if (useJournalMappingSetupID != null ? !useJournalMappingSetupID.equals(that.useJournalMappingSetupID) : that.useJournalMappingSetupID != null)
            return false;
        if (userID != null ? !userID.equals(that.userID) : that.userID != null) return false;
        if (!watchingJournalEntries.equals(that.watchingJournalEntries)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31, with null counting as 0; any field
        // added to equals must be added here too, or equal objects could hash differently.
        int result = dataSet != null ? dataSet.hashCode() : 0;
        result = 31 * result + (targetDaytime != null ? targetDaytime.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        result = 31 * result + (ContractGroupID != null ? ContractGroupID.hashCode() : 0);
        result = 31 * result + (contractId != null ? contractId.hashCode() : 0);
        result = 31 * result + (useDocumentKey != null ? useDocumentKey.hashCode() : 0);
        result = 31 * result + (documentCreationOption != null ? documentCreationOption.hashCode() : 0);
        result = 31 * result + (userID != null ? userID.hashCode() : 0);
        result = 31 * result + (useJournalMappingSetupID != null ? useJournalMappingSetupID.hashCode() : 0);
        result = 31 * result + watchingJournalEntries.hashCode();
        return result;
    }
}
