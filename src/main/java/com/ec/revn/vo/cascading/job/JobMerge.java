/*
 * Merges a list of cascade jobs so that jobs sharing daytime, user id and forecast id collapse
 * into one, keeping the order in which keys and stream item ids are first seen.
 */
package com.ec.revn.vo.cascading.job;

import com.ec.revn.util.model.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public class JobMerge extends CascadeJobReader {

    private List<CascadeJob> jobs = new LinkedList<CascadeJob>();

    public JobMerge(CascadeJob... jobs) {
        super();
        if (jobs != null) {
            this.jobs.addAll(Arrays.asList(jobs));
        }
    }

    public List<CascadeJob> getJobsToMerge() {
        return this.jobs;
    }

    @Override
    public List<CascadeJob> readAll() {
        // LinkedMap keeps insertion order, so merged jobs come out in the order their keys first
        // appear; it is not generic, hence the raw Map casts.
        LinkedMap map = new LinkedMap();
        for (CascadeJob providedJob : jobs) {
            Tuple key = new Tuple(providedJob.getDaytime(), providedJob.getUserId(), providedJob.getForecastId());
            CascadeJob mergedJob = (CascadeJob) ((Map) map).get(key);
            if (mergedJob == null) {
                // Each key starts with a fresh empty job, so the provided jobs are never modified;
                // appendAll then adds their ids without duplicates.
                mergedJob = new CascadeJob(providedJob.getDaytime(), providedJob.getUserId(), providedJob.getForecastId());
                ((Map) map).put(key, mergedJob);
            }
            mergedJob.appendAll(providedJob);
        }
        return new ArrayList<>(((Map) map).values());
    }
}
