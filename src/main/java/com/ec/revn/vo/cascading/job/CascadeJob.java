/*
 * Describes one cascade run: a daytime, the triggering user, an optional forecast id, and an
 * ordered list of ids of updated stream items. Ids are stored as single-element tuples. On read
 * they become StreamItemValue.Info objects that carry the job's own forecast id and daytime, so
 * every entry shares those values. appendAll combines jobs; it requires a matching daytime and
 * user id and skips ids already present.
 */
package com.ec.revn.vo.cascading.job;

import com.ec.revn.util.Guard;
import com.ec.revn.util.model.Tuple;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.StreamItemValue;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class CascadeJob {
    // tuples in this list make up the primary key

    /**
     * List containing tuples of (stream_item_id)
     */
    private List<Tuple> updatedStreamItems;
    private Daytime daytime;
    private String userId;
    /**
     * Null when the two-argument constructor is used; it is compared with Objects.equals, so a
     * null forecast only matches info that also has none.
     */
    private String forecastId;

    public CascadeJob(Daytime daytime, String userId) {
        Guard.ensureArgumentIsNotNull("userId", userId);
        Guard.ensureArgumentIsNotNull("daytime", daytime);
        this.updatedStreamItems = new LinkedList<>();
        this.daytime = daytime;
        this.userId = userId;
    }
    
    public CascadeJob(Daytime daytime, String userId, String forecastId) {
        Guard.ensureArgumentIsNotNull("userId", userId);
        Guard.ensureArgumentIsNotNull("daytime", daytime);
        this.updatedStreamItems = new LinkedList<>();
        this.daytime = daytime;
        this.userId = userId;
        this.forecastId = forecastId;
    }

    /**
     * Requires a non-empty id and adds it as the first updated stream item.
     */
    public CascadeJob(Daytime daytime, String userId, String forecastId, String updatedStreamItemId) {
        this(daytime, userId, forecastId);
        Guard.ensureArgumentIsNotNullOrEmpty("updatedStreamItemId", updatedStreamItemId);
        this.append(updatedStreamItemId);
    }

    /**
     * Adds without a duplicate check, unlike appendAll, so the same id can appear twice.
     */
    public CascadeJob append(String streamItemId) {
        this.updatedStreamItems.add(new Tuple(streamItemId));
        return this;
    }

    public CascadeJob append(StreamItemValue.Info info) {
        // Info from another daytime or forecast is rejected, since toInfo rebuilds every entry
        // with this job's daytime and forecast id.
        if (!this.daytime.equals(info.getDaytime())) {
            throw new IllegalArgumentException("The given stream item value info does not have daytime '" + this.daytime + "', but was '" + info.getDaytime() + "'");
        }
        if (!Objects.equals(this.forecastId, info.getForecastId())) {
            throw new IllegalArgumentException("The given stream item value info does not have forecast id '" + this.forecastId + "', but was '" + info.getForecastId() + "'");
        }
        this.append(info.getStreamItemId());
        return this;
    }

    public CascadeJob appendAll(CascadeJob job) {
        Guard.ensureArgumentIsNotNull("job", job);
        if (!this.daytime.equals(job.daytime)) {
            throw new IllegalArgumentException("The daytime of the provided job is not '" + this.daytime + "', should be the same as the job it is adding to");
        }
        // The forecast id is not compared, so entries taken from a job with another forecast are
        // reported with this job's forecast id.
        if (!this.userId.equals(job.userId)) {
            throw new IllegalArgumentException("The user id of the provided job is not '" + this.userId + "', should be the same as the job it is adding to");
        }
        for (Tuple t : job.updatedStreamItems) {
            // Duplicate detection uses contains and so relies on Tuple equality. On a linked list
            // each check scans the whole list, so merging costs time proportional to the product
            // of the two sizes.
            if (!this.updatedStreamItems.contains(t)) {
                this.updatedStreamItems.add(t);
            }
        }
        return this;
    }

    public int size() {
        return this.updatedStreamItems.size();
    }

    public StreamItemValue.Info get(int index) {
        // Indexes follow insertion order; an out-of-range index throws from the list.
        Tuple infoTuple = this.updatedStreamItems.get(index);
        return toInfo(infoTuple);
    }
    
    private StreamItemValue.Info toInfo(Tuple infoTuple){
    	return new StreamItemValue.Info(infoTuple.getString(0), this.forecastId, this.daytime);
    }

    public List<String> getAllUpdatedSIIds() {
        List<String> ids = new LinkedList<>();
        for (Tuple t : updatedStreamItems) {
            ids.add(t.getString(0));
        }
        return ids;
    }
    
    public List<StreamItemValue.Info> getAllUpdatedSI() {
        List<StreamItemValue.Info> infos = new LinkedList<>();
        for (Tuple t : updatedStreamItems) {
            infos.add(toInfo(t));
        }
        return infos;
    }    

    public String getUserId() {
        return this.userId;
    }

    public Daytime getDaytime() {
        return this.daytime;
    }
    
    public String getForecastId(){
    	return this.forecastId;
    }

    @Override
    public String toString() {
        // The forecast id is not part of this text.
        StringBuffer sb = new StringBuffer("Cascade Job for Stream Items ").append(this.getAllUpdatedSIIds()).append(" on daytime '").append(this.daytime).
        		append("' by user '").append(this.userId).append("'");
        return sb.toString();
    }
}
