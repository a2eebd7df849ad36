/*
 * Turns one cascade job into the ordered actions that carry it out.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.vo.cascading.job.CascadeJob;

import java.util.List;

public abstract class ActionProvider {
	
	public abstract List<Action> getJobs(CascadeJob parameters);

}
