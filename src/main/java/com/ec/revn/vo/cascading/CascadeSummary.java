/*
 * Per-job result returned by CascadeProcess; completedJobs is never assigned in this class, so the
 * getter returns null.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.vo.cascading.job.CascadeJob;

public class CascadeSummary {

	private CascadeJob[] completedJobs;

	public CascadeJob[] getCompletedJobs() {
		return completedJobs;
	}
}
