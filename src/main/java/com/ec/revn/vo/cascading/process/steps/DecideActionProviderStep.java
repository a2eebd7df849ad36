/*
 * Picks the action provider for a cascading run from the period type of the run parameters'
 * daytime and stores it on the shared context, where the step that reads actions picks it up. Day
 * and Month get a DefaultActionProvider bound to the context's connection and that period.
 * ForecastMonth gets a TenSeriesCascadeActionProvider. The chosen provider is then logged.
 */
package com.ec.revn.vo.cascading.process.steps;

import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.legacy.TenSeriesCascadeActionProvider;
import com.ec.revn.vo.cascading.process.action.DefaultActionProvider;
import com.ec.revn.vo.core.model.PeriodType;

/**
 * Decides which action provider to use for current cascading operation, based on the daytime period type.
 */
public class DecideActionProviderStep extends ProcessStep<CascadeProcessContext> {
	@Override
	public String getDescription() {
		return "Decides which job provider to use for a cascading run";
	}

	@Override
	public String getName() {
		return "Decide Job Provider";
	}

	@Override
	public void run(CascadeProcessContext context) throws Exception {
		switch (context.getParameters().getDaytime().getPeriodType()) {
		case Day:
			context.setActionProvider(new DefaultActionProvider(context.getConnection(), PeriodType.Day));
			break;
		case Month:
			context.setActionProvider(new DefaultActionProvider(context.getConnection(), PeriodType.Month));
			break;
		case ForecastMonth:
			context.setActionProvider(new TenSeriesCascadeActionProvider());
			break;
		// Any other period type leaves the context's provider as it already was.
		default:
			break;
		}
		
		onCompleted(context);
	}	

	/**
	 * Logs at debug level the provider's runtime class and the period type that selected it.
	 */
	private void onCompleted(CascadeProcessContext context) {
		context.getLogger().writeDebug("Use provider '" + context.getActionProvider().getClass().getName() + "' for period type '" + context.getParameters().getDaytime().getPeriodType() + "'.");		
	}
}
