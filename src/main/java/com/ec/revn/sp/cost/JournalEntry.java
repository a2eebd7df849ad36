/*
 * Models a cost journal entry as an abstract entity with three concrete kinds (interfaced, mapped
 * or generated, and excluded), holding the data fields they share. Static factories build an empty
 * entry of a given kind, or derive a new entry from an existing one. When deriving, the new entry
 * can optionally record the source's number and source kind as its reference, and its own number
 * is then cleared. The type field is fixed at construction and drives both factory dispatch and
 * equality. Every constructor attaches a fresh EntityMeta, and the derivation helpers replace it
 * with one built from two nulls.
 */
package com.ec.revn.sp.cost;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.EntityMeta;
import com.ec.revn.frmw.entity.IECInstanceMetaHolder;
import com.ec.revn.util.Guard;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Journal entity super type.
 */
abstract public class JournalEntry extends Entity<JournalEntryKey> implements IECInstanceMetaHolder {

    /**
     * Entry number; the copy constructor below does not copy it, and derivation with reference
     * info clears it on the new entry.
     */
    private Long journalEntryNo;

    /**
     * Final and set by every constructor, so an entry can never change kind; to change kind, build
     * a new entry through copyFrom or createFrom.
     */
    private final JournalEntryType type;

    private String dataSet;

    private BigDecimal amount;

    private BigDecimal qty1;

    private Date daytime;

    private Date period;

    private String comments;

    /**
     * Framework metadata; it takes part in equals and hashCode, so two entries with identical data
     * but different metadata are not equal.
     */
    private EntityMeta entityMeta;

    /**
     * Delegates to the type-only constructor first so that the metadata is created before the
     * number is assigned.
     */
    protected JournalEntry(JournalEntryType type, Long journalEntryNumber) {
        this(type);
        this.journalEntryNo = journalEntryNumber;
    }

    protected JournalEntry(JournalEntryType type) {
        this.type = type;
        this.setECInstanceMeta(new EntityMeta());
    }

    /**
     * Copies dataSet, amount, qty1, daytime, period and comments by reference (the Date objects
     * are shared, not cloned) but not journalEntryNo or entityMeta; the target type is passed
     * separately, so the copy may be of a different kind than copyFrom.
     */
    protected JournalEntry(JournalEntryType type, JournalEntry copyFrom) {
        this.type = type;
        this.dataSet = copyFrom.dataSet;
        this.amount = copyFrom.amount;
        this.qty1 = copyFrom.qty1;
        this.daytime = copyFrom.daytime;
        this.period = copyFrom.period;
        this.comments = copyFrom.comments;
        this.setECInstanceMeta(new EntityMeta());
    }

    public Long getJournalEntryNo() {

        return journalEntryNo;
    }

    public void setJournalEntryNo(Long journalEntryNo) {

        this.journalEntryNo = journalEntryNo;
    }

    public JournalEntryType getType() {

        return type;
    }

    public String getDataSet() {

        return dataSet;
    }

    public void setDataSet(String dataSet) {

        this.dataSet = dataSet;
    }

    public BigDecimal getAmount() {

        return amount;
    }

    public void setAmount(BigDecimal amount) {

        this.amount = amount;
    }

    public BigDecimal getQty1() {

        return qty1;
    }

    public void setQty1(BigDecimal qty1) {

        this.qty1 = qty1;
    }

    public Date getDaytime() {

        return daytime;
    }

    public void setDaytime(Date daytime) {

        this.daytime = daytime;
    }

    public Date getPeriod() {

        return period;
    }

    public void setPeriod(Date period) {

        this.period = period;
    }

    public String getComments() {

        return comments;
    }

    public void setComments(String comments) {

        this.comments = comments;
    }


    public EntityMeta getECInstanceMeta() {

        return this.entityMeta;
    }

    public void setECInstanceMeta(EntityMeta meta) {

        this.entityMeta = meta;
    }

    /**
     * Unchecked downcast: if the runtime class is not MappedJournalEntry, this throws
     * ClassCastException, so check getType() first; the same applies to asInterfaced and
     * asExcluded.
     */
    public MappedJournalEntry asMapped() {
        return (MappedJournalEntry) this;
    }

    public InterfacedJournalEntry asInterfaced() {
        return (InterfacedJournalEntry) this;

    }

    public ExcludedJournalEntry asExcluded() {
        return (ExcludedJournalEntry) this;

    }

    /**
     * Creates an instance of a journal entry by target type.
     *
     * @param type - target type
     * @return JournalEntry derived instance according the specified type.
     */
    public static JournalEntry create(JournalEntryType type) {

        // Rejects a null type before the switch; without it the switch itself would fail with a
        // NullPointerException.
        Guard.ensureArgumentIsNotNull("type", type);

        // Unknown has no concrete class and falls through to the default branch, which throws
        // IllegalArgumentException.
        switch (type) {
            case Interfaced:
                return new InterfacedJournalEntry();
            case MappedOrGenerated:
                return new MappedJournalEntry();
            case Excluded:
                return new ExcludedJournalEntry();
            default:
                throw new IllegalArgumentException(String.format("Target type \"%s\" is not supported.", type.toString()));
        }
    }


    /**
     * Creates a copy of specified source journal entry without setting the reference information.
     *
     * @param sourceJournalEntry - source journal entry
     * @return new instance a copy of the specified journal entry with target type set up to be the same as source.
     */
    public static JournalEntry copyFrom(JournalEntry sourceJournalEntry) {
        // Keeps the source's own kind, which only works for MappedOrGenerated sources; for
        // example, an Interfaced source reaches the inner switch with target Interfaced, hits its
        // default branch and throws IllegalArgumentException.
        return copyFrom(sourceJournalEntry, sourceJournalEntry.getType());
    }

    /**
     * Creates a copy of specified source journal entry without setting the reference information.
     *
     * @param sourceJournalEntry - source journal entry
     * @param targetType         - target entry type.
     * @return new instance a copy of the specified journal entry with target type set up.
     */
    public static JournalEntry copyFrom(JournalEntry sourceJournalEntry, JournalEntryType targetType) {
        // Supported pairs are Interfaced to MappedOrGenerated or Excluded, and MappedOrGenerated
        // to MappedOrGenerated or Excluded; an Excluded or Unknown source always throws, and false
        // leaves the reference fields untouched.
        switch (sourceJournalEntry.getType()) {
            case Interfaced:
                switch (targetType) {
                    case MappedOrGenerated:
                        return createMappedBasedOnInterface(sourceJournalEntry, false);
                    case Excluded:
                        return createExcludedBasedOnInterface(sourceJournalEntry, false);
                    default:
                        throw new IllegalArgumentException(String.format("Target type \"%s\" is not supported.", targetType.toString()));
                }
            case MappedOrGenerated:
                switch (targetType) {
                    case MappedOrGenerated:
                        return createMappedBasedOnMapped(sourceJournalEntry, false);
                    case Excluded:
                        return createExcludedBasedOnMapped(sourceJournalEntry, false);
                    default:
                        throw new IllegalArgumentException(String.format("Target type \"%s\" is not supported.", targetType.toString()));
                }
            default:
                throw new IllegalArgumentException(String.format("Source Data Entry type \"%s\" is not supported.", sourceJournalEntry.getType().toString()));
        }
    }


    /**
     * Creates an instance of journal entry based on the specified "template" source journal entry but with updated reference information (ref: JE_SRC, JE_NO).
     *
     * @param sourceJournalEntry - source journal entry
     * @param targetType         - target entry type.
     * @return new instance a copy of the specified journal entry with target type set up.
     */
    public static JournalEntry createFrom(JournalEntry sourceJournalEntry, JournalEntryType targetType) {
        // Same source and target matrix as copyFrom, but passes true, so the result points back at
        // the source through its reference number and source kind.
        switch (sourceJournalEntry.getType()) {
            case Interfaced:
                switch (targetType) {
                    case MappedOrGenerated:
                        return createMappedBasedOnInterface(sourceJournalEntry, true);
                    case Excluded:
                        return createExcludedBasedOnInterface(sourceJournalEntry, true);
                    default:
                        throw new IllegalArgumentException(String.format("Target type \"%s\" is not supported.", targetType.toString()));
                }
            case MappedOrGenerated:
                switch (targetType) {
                    case MappedOrGenerated:
                        return createMappedBasedOnMapped(sourceJournalEntry, true);
                    case Excluded:
                        return createExcludedBasedOnMapped(sourceJournalEntry, true);
                    default:
                        throw new IllegalArgumentException(String.format("Target type \"%s\" is not supported.", targetType.toString()));
                }
            default:
                throw new IllegalArgumentException(String.format("Source Data Entry type \"%s\" is not supported.", sourceJournalEntry.getType().toString()));
        }
    }

    /**
     * Each helper casts the source to its concrete class for the subclass copy constructor, so a
     * mismatched type and runtime class throws ClassCastException.
     */
    private static JournalEntry createExcludedBasedOnInterface(JournalEntry sourceJournalEntry, final boolean updateReferenceInfo) {
        ExcludedJournalEntry newJe = new ExcludedJournalEntry((InterfacedJournalEntry) sourceJournalEntry);
        if (updateReferenceInfo) {
            // Reads the number from the source, which is a separate object from newJe, so clearing
            // newJe's own number afterwards does not lose it.
            newJe.setRefJournalEntryNo(sourceJournalEntry.getJournalEntryNo());
            newJe.setRefJournalEntrySrc(JournalEntrySource.InterfacedJournalEntry);
            // Clears any number the new entry holds, so it is not mistaken for the source entry.
            newJe.setJournalEntryNo(null);
        }
        // Runs whether or not reference info was updated, replacing the metadata set by the
        // constructor.
        newJe.setECInstanceMeta(new EntityMeta(null, null));
        return newJe;
    }

    private static JournalEntry createMappedBasedOnInterface(JournalEntry sourceJournalEntry, final boolean updateReferenceInfo) {
        MappedJournalEntry newJe = new MappedJournalEntry((InterfacedJournalEntry) sourceJournalEntry);
        if (updateReferenceInfo) {
            newJe.setRefJournalEntryNo(sourceJournalEntry.getJournalEntryNo());
            newJe.setRefJournalEntrySrc(JournalEntrySource.InterfacedJournalEntry);
            newJe.setJournalEntryNo(null);
        }
        newJe.setECInstanceMeta(new EntityMeta(null, null));
        return newJe;
    }

    private static JournalEntry createExcludedBasedOnMapped(JournalEntry sourceJournalEntry, final boolean updateReferenceInfo) {
        ExcludedJournalEntry newJe = new ExcludedJournalEntry((MappedJournalEntry) sourceJournalEntry);
        if (updateReferenceInfo) {
            newJe.setRefJournalEntryNo(sourceJournalEntry.getJournalEntryNo());
            newJe.setRefJournalEntrySrc(JournalEntrySource.MappedOrGeneratedJournalEntry);
            newJe.setJournalEntryNo(null);
        }
        newJe.setECInstanceMeta(new EntityMeta(null, null));
        return newJe;
    }

    private static JournalEntry createMappedBasedOnMapped(JournalEntry sourceJournalEntry, final boolean updateReferenceInfo) {
        MappedJournalEntry newJe = new MappedJournalEntry((MappedJournalEntry) sourceJournalEntry);
        if (updateReferenceInfo) {
            newJe.setRefJournalEntryNo(sourceJournalEntry.getJournalEntryNo());
            newJe.setRefJournalEntrySrc(JournalEntrySource.MappedOrGeneratedJournalEntry);
            newJe.setJournalEntryNo(null);
        }
        newJe.setECInstanceMeta(new EntityMeta(null, null));
        return newJe;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so a mapped entry and an excluded entry with identical
        // fields are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        JournalEntry that = (JournalEntry) o;

        if (amount != null ? !amount.equals(that.amount) : that.amount != null) return false;
        if (comments != null ? !comments.equals(that.comments) : that.comments != null) return false;
        if (dataSet != null ? !dataSet.equals(that.dataSet) : that.dataSet != null) return false;
        if (daytime != null ? !daytime.equals(that.daytime) : that.daytime != null) return false;
        if (entityMeta != null ? !entityMeta.equals(that.entityMeta) : that.entityMeta != null) return false;
        if (journalEntryNo != null ? !journalEntryNo.equals(that.journalEntryNo) : that.journalEntryNo != null)
            return false;
        if (period != null ? !period.equals(that.period) : that.period != null) return false;
        if (qty1 != null ? !qty1.equals(that.qty1) : that.qty1 != null) return false;
        if (type != that.type) return false;

        return true;
    }

    public int hashCode() {
        // Built from the same nine fields that equals compares, using the usual 31 multiplier;
        // these fields are mutable, so changing one while the entry sits in a hash-based
        // collection changes its hash.
        int result = journalEntryNo != null ? journalEntryNo.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (dataSet != null ? dataSet.hashCode() : 0);
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        result = 31 * result + (qty1 != null ? qty1.hashCode() : 0);
        result = 31 * result + (daytime != null ? daytime.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        result = 31 * result + (comments != null ? comments.hashCode() : 0);
        result = 31 * result + (entityMeta != null ? entityMeta.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "JournalEntry{" +
                "journalEntryNo=" + journalEntryNo +
                ", type=" + type +
                ", dataSet='" + dataSet + '\'' +
                ", amount=" + amount +
                ", qty1=" + qty1 +
                ", daytime=" + daytime +
                ", period=" + period +
                ", comments='" + comments + '\'' +
                ", entityMeta=" + entityMeta +
                '}';
    }
}
