/*
 * Executes the context's actions one at a time in list order, passing each the shared context. It
 * logs each action's wall-clock duration in milliseconds.
 */
package com.ec.revn.vo.cascading.process.steps;

import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.process.action.Action;

import java.util.Date;

public class RunActionsStep extends ProcessStep<CascadeProcessContext> {
	@Override
	public String getDescription() {
		return "Runs jobs";
	}

	@Override
	public String getName() {
		return "Run jobs";		
	}
	
	@Override
	public void run(CascadeProcessContext context) throws Exception {
	
		for (Action job : context.getActions()) {
			context.getLogger().writeInfo("About to execute action '" + job + "'");
			// Duration is the difference of two Date readings. An exception from an action
			// propagates out, stops the remaining actions and skips its timing line.
			long timeStart = new Date().getTime();
			job.run(context);
			long timeElapsed = new java.util.Date().getTime() - timeStart;
			context.getLogger().writeInfo("Action execution completed in " + timeElapsed + " ms");
			context.getLogger().writeInfo("-------");
		}
	}

}
