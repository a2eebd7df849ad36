/*
 * Asks the provider chosen earlier on the context for the actions matching the run parameters and
 * appends them to the context's action list, which a later step executes. It then logs the count
 * and a numbered listing of those actions.
 */
package com.ec.revn.vo.cascading.process.steps;

import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.process.action.Action;

import java.util.List;

public class ReadActionsStep extends ProcessStep<CascadeProcessContext> {
	@Override
	public String getDescription() {
		return "Read cascading jobs from provider";
	}

	@Override
	public String getName() {
		return "Read cascading jobs";		
	}
	
	@Override
	public void run(CascadeProcessContext context) throws Exception {
		List<Action> actions = context.getActionProvider().getJobs(context.getParameters());
		// Appends rather than replaces, so actions already on the context keep their place ahead
		// of these.
		context.getActions().addAll(actions);

		onCompleted(context);
	}

	private void onCompleted(CascadeProcessContext context) {
		context.getLogger().writeDebug(context.getActions().size() + " actions read from provider.");		
		context.getLogger().writeDebug("Actions about to execute: ");
		// Listing numbers start at 1 and show each action through its string form.
		int i = 1;
		for (Action job : context.getActions()) {
			context.getLogger().writeDebug("    " + i++ + ". " + job);
		}
	}
}
