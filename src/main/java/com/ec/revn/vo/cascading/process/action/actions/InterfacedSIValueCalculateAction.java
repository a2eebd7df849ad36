/*
 * Handles interfaced stream items in a cascade run: their values are not computed here, only
 * adjusted and reported. run rejects any calculation method other than Interfaced and lets
 * fixNullNetValues adjust the value. It notifies the context only when that call reports a change,
 * then logs the current value of each defined unit. Unlike the formula and split key actions, it
 * never sets the calculated flag.
 */
package com.ec.revn.vo.cascading.process.action.actions;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.process.action.SIActionBase;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;
import com.ec.revn.vo.core.model.StreamItemValue;

/** Implementation of stream item calculation action for
 * IP Interfaced stream items */
public class InterfacedSIValueCalculateAction extends SIActionBase {

	public InterfacedSIValueCalculateAction(ECObjectReference siReference) {
		super(siReference);
	}

	@Override
	public void run(CascadeProcessContext context) {
		onCalculationStarted(context);
		StreamItemValue value = context.getValues().get(getSiReference());
		context.getLogger().writeInfo("Stream Item calculation method is '" + value.getCalcMethod() + "'");
		if(value.getCalcMethod() == StreamItemCalculationMethod.Interfaced) {
			// fixNullNetValues returns whether it changed anything, so an unchanged value raises
			// no modification notice.
			boolean updated = value.fixNullNetValues();
			if(updated) {
				try {
					context.getValues().onModified(value);
				}
				catch(Exception e) {
					throw new IllegalStateException("Failed to notify update of stream item value", e);
				}
			}
			// The steps below only read values; a unit that is not defined produces no log line.
			if(value.getMasterUnit() != null) {
		        context.getLogger().writeInfo("Master unit value is calculated with value '"
		        		+ value.getValue(value.getMasterUnit()) + "'");
			}
			// Second and third units are checked directly, but their values are read as the main
			// value of their unit group.
			if(value.getSecondUnit() != null) {
		        context.getLogger().writeInfo("Second unit value is calculated with value '"
		        		+ value.getMainValue(value.getSecondUnitGroup()) + "'");
			}
			if(value.getThirdUnit() != null) {
		        context.getLogger().writeInfo("Third unit value is calculated with value '"
		        		+ value.getMainValue(value.getThirdUnitGroup()) + "'");
			}
			if(value.getExtraUnit(1) != null) {
				context.getLogger().writeInfo("Extra unit 1 value is calculated with value '"
		        		+ value.getExtraValue(1) + "'");
			}
			if(value.getExtraUnit(2) != null) {
				context.getLogger().writeInfo("Extra unit 2 value is calculated with value '"
		        		+ value.getExtraValue(2) + "'");
			}
			if(value.getExtraUnit(3) != null) {
				context.getLogger().writeInfo("Extra unit 3 value is calculated with value '"
		        		+ value.getExtraValue(3) + "'");
			}
		}
		else {
			// A non-interfaced item ends run with IllegalStateException before completion is
			// logged.
			throw new IllegalStateException("Calculation method '" + value.getCalcMethod()
					+ "' is not supported");
		}
		onCalculationCompleted(context);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Cascade action - calculate IP SI value '" + getSiReference() + "'");
		return sb.toString();
	}

	protected void onCalculationStarted(CascadeProcessContext context) {
        context.getLogger().writeInfo("About to calculate value for stream item '" + getSiReference()
        		+ "' for daytime '" + context.getParameters().getDaytime() + "'");
	}

	private void onCalculationCompleted(CascadeProcessContext context) {
        context.getLogger().writeInfo("Stream Item calculation completed");
	}
}
