/*
 * Holds the identifying values of an object captured when a cascade is triggered. Equality and
 * hash code use only object id, date and period. Two runs that differ only in forecast id or
 * updater therefore count as duplicates in sets and maps.
 */
package com.ec.revn.vo.cascading.legacy;

import java.util.Objects;

/**
 * POJO Class The main attributes of an object get stored in this class at the time of trigger.
 */
@Deprecated
public class CascadeRun {
    private String objectId;
    private String period;
    private String date;
    private String forecastId;
    private String lastUpdatedBy;

    public CascadeRun(String objectId, String period, String date, String forecastId, String lastUpdatedBy) {
        this.objectId = objectId;
        this.period = period;
        this.date = date;
        this.forecastId = forecastId;
        this.lastUpdatedBy = lastUpdatedBy;
    }

    /**
     * This constructor leaves lastUpdatedBy null until setLastUpdatedBy is called.
     */
    public CascadeRun(String objectId, String period, String date, String forecastId) {
        this.objectId = objectId;
        this.period = period;
        this.date = date;
        this.forecastId = forecastId;
    }

    public String getDate() {
        return date;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getForecastId() {
        return forecastId;
    }

    public String getPeriod() {
        return period;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o instanceof CascadeRun) {
            CascadeRun cr = (CascadeRun) o;
            // Objects.equals counts two null fields as equal, so runs with the same nulls still
            // match.
            if (Objects.equals(cr.getObjectId(), getObjectId()) && Objects.equals(cr.getDate(), getDate())
                    && Objects.equals(cr.getPeriod(), getPeriod()))
                return true;
            else
                return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, keeping equal runs in the same
        // hash bucket.
        return Objects.hash(getObjectId(), getDate(), getPeriod());
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    /**
     * lastUpdatedBy is the only field with a setter and is not part of equality, so changing it
     * does not move a run within a hash set.
     */
    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

}
