/*
 * Recalculates a formula stream item within a cascade run. run reads the item's value from the
 * context, requires the Formula method and a master unit, and then evaluates the formula through a
 * dependency tracker. The master unit is evaluated first, then the other units, depending on the
 * conversion method. Status and record status come from the tracker, the context is notified of
 * the change, and only then is the item flagged as calculated. Items skipped for a missing master
 * unit or an existing master value return early without that flag.
 */
package com.ec.revn.vo.cascading.process.action.actions;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.IStreamItemValueCollection;
import com.ec.revn.vo.cascading.SIDependencyTracker;
import com.ec.revn.vo.cascading.StreamItemFormula;
import com.ec.revn.vo.cascading.process.action.SIActionBase;
import com.ec.revn.vo.core.model.ConversionMethod;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.Value;

/** Implementation of stream item calculation action for
 * Stream items with formula calculation method */
public class FormulaSIValueCalculateAction extends SIActionBase {

	/**
	 * When true, run recomputes only while the master unit holds no value; when false, any
	 * existing value is overwritten.
	 */
	private boolean calculateWhenNullOnly;

	public boolean isCalculateWhenNullOnly() {
		return calculateWhenNullOnly;
	}

	public FormulaSIValueCalculateAction(ECObjectReference siReference, boolean calculateWhenNullOnly) {
		super(siReference);
		this.calculateWhenNullOnly = calculateWhenNullOnly;
	}

	@Override
	public void run(CascadeProcessContext context) {
		onCalculationStarted(context);
		StreamItemValue value = context.getValues().get(getSiReference());
		context.getLogger().writeInfo("Stream Item calculation method is '" + value.getCalcMethod() + "'");
		// Any other calculation method ends run with IllegalStateException in the else branch.
		if(value.getCalcMethod() == StreamItemCalculationMethod.Formula) {
			if(value.getMasterUnit() == null) {
				context.getLogger().writeInfo("Master unit is not defined, stream item is skipped.'");
				return;
			}
			else {
				// Example: with the flag false the formula always runs; with it true and a master
				// value of 5, the else branch logs and returns without marking the item
				// calculated.
				if(!isCalculateWhenNullOnly() || value.getValue(value.getMasterUnit()) == null) {
					// The tracker is the value collection for every evaluation below, and it later
					// supplies this item's status and record status.
					SIDependencyTracker valueCollection = context.getValues().trackDependency(getSiReference());
					StreamItemFormula formula = new StreamItemFormula(getSiReference(), value.getFormula());

					context.getLogger().writeInfo("About to run formula '" + formula.getFormula() + "'");

					calculateMasterUnit(context, value, valueCollection, formula);
					calculateOtherUnits(value, context, valueCollection, formula);

					// Runs only after every unit has been set.
					value.fixNullNetValues();

					value.setStatus(valueCollection.decideStatus());
					value.setRecordStatus(valueCollection.decideRecordStatus());

					try {
						// Failures while notifying the context are wrapped with the item reference
						// and the formula text.
						context.getValues().onModified(value);
					}
					catch(Exception e) {
						throw new IllegalStateException("Failed to calculate FO stream item '" + this.getSiReference()
								+ "' with formula '" + value.getFormula() + "' ", e);
					}
				}
				else {
					context.getLogger().writeInfo("Master unit value is not null, stream item is skipped as configuration.'");
					return;
				}
			}
		}
		else {
			throw new IllegalStateException("Calculation method '" + value.getCalcMethod()
					+ "' is not supported");
		}
		// Reached only on the calculated path; both early returns skip the calculated flag and the
		// completion log.
		value.setIsCalculated(true);
		onCalculationCompleted(context);
	}

	/**
	 * Evaluates the formula for the master unit group with the context's value service and
	 * connection, and stores the result under the master unit.
	 */
	private void calculateMasterUnit(CascadeProcessContext context, StreamItemValue value,
			IStreamItemValueCollection valueCollection, StreamItemFormula formula) {
		Value val = formula.eval(valueCollection, value.getMasterUnitGroup(), context.getStreamItemValueService(),
				context.getConnection());
		context.getLogger().writeInfo("Master unit value is calculated with value '" + val + "'");
        value.setValue(val, value.getMasterUnit());
	}

	private void calculateOtherUnits(StreamItemValue value, CascadeProcessContext context,
			IStreamItemValueCollection valueCollection, StreamItemFormula formula) {
			Unit extraUnit1 = value.getExtraUnit(1);
			Unit extraUnit2 = value.getExtraUnit(2);
			Unit extraUnit3 = value.getExtraUnit(3);

			// Calculated re-evaluates the formula for each unit group that has a main unit and for
			// each non-null extra unit; ConversionFactor delegates to the base-class conversion
			// helpers; any other method leaves the non-master units as they are.
			if(value.getConversionMethod() == ConversionMethod.Calculated) {
				if(value.getMainUnit(value.getSecondUnitGroup()) != null) {
					evalFormulaForUnitGroup(formula, value, value.getSecondUnitGroup(), valueCollection, context);
			        context.getLogger().writeInfo("Second unit value is calculated with value '"
			        		+ value.getMainValue(value.getSecondUnitGroup()) + "'");
				}
				if(value.getMainUnit(value.getThirdUnitGroup()) != null) {
					evalFormulaForUnitGroup(formula, value, value.getThirdUnitGroup(), valueCollection, context);
			        context.getLogger().writeInfo("Third unit value is calculated with value '"
			        		+ value.getMainValue(value.getThirdUnitGroup()) + "'");
				}
				if(extraUnit1 != null) {
					evalFormulaForUnit(formula, value, extraUnit1, valueCollection, context);
			        context.getLogger().writeInfo("Extra unit 1 value is calculated with value '"
			        		+ value.getValue(extraUnit1) + "'");
				}
				if(extraUnit2 != null) {
					evalFormulaForUnit(formula, value, extraUnit2, valueCollection, context);
					context.getLogger().writeInfo("Extra unit 2 value is calculated with value '"
			        		+ value.getValue(extraUnit2) + "'");
				}
				if(extraUnit3 != null) {
					evalFormulaForUnit(formula, value, extraUnit3, valueCollection, context);
					context.getLogger().writeInfo("Extra unit 3 value is calculated with value '"
			        		+ value.getValue(extraUnit3) + "'");
				}
			}
			else if(value.getConversionMethod() == ConversionMethod.ConversionFactor) {
				convertMainValues(value, context);

				convertExtraValues(value, context);
			}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Cascade action - calculate FO SI value '" + getSiReference() + "'");
		if(isCalculateWhenNullOnly())
			sb.append(" when master unit value is null");
		return sb.toString();
	}

	/**
	 * Logs the item reference and the daytime from the context parameters before any value is
	 * read.
	 */
	protected void onCalculationStarted(CascadeProcessContext context) {
        context.getLogger().writeInfo("About to calculate value for stream item '" + getSiReference()
        		+ "' for daytime '" + context.getParameters().getDaytime() + "'");
	}

	private void onCalculationCompleted(CascadeProcessContext context) {
        context.getLogger().writeInfo("Stream Item calculation completed");
	}
}
