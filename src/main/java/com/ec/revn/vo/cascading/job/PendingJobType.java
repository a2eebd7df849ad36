package com.ec.revn.vo.cascading.job;

/**
 * Selects the pending query, clear command and bulk flag that PendingJobReader uses.
 */
public enum PendingJobType {
    /**
     * Jobs that are scheduled to be calculated synchronously
     */
    Sync,

    /**
     * Jobs that are initiated asynchronously and are to be calculated in bulk mode
     */
    AsyncInBulk,

    /**
     * Jobs that are initiated asynchronously and are to be calculated in non-bulk mode
     */
    Async

}
