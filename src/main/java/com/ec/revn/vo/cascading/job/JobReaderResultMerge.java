/*
 * Collects the jobs of several readers in reader order and merges them through JobMerge, so
 * matching daytime, user and forecast combinations across readers become one job.
 */
package com.ec.revn.vo.cascading.job;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JobReaderResultMerge extends CascadeJobReader {

    private List<CascadeJobReader> readers = new LinkedList<>();

    public JobReaderResultMerge(CascadeJobReader... readers) {
        if (readers != null) {
            this.readers.addAll(Arrays.asList(readers));
        }
    }

    public List<CascadeJobReader> getReaders() {
        return this.readers;
    }

    @Override
    public List<CascadeJob> readAll() {
        JobMerge jobMerge = new JobMerge();
        for (CascadeJobReader r : this.readers) {
            // Each reader's readAll runs once per call; for a PendingJobReader this also clears
            // the pending rows it read.
            jobMerge.getJobsToMerge().addAll(r.readAll());
        }
        return jobMerge.readAll();
    }
}
