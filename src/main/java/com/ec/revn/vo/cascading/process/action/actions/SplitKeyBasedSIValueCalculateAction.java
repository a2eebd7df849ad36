/*
 * Calculates stream items whose value is a share of a source stream item, for the SplitKey and
 * ExceptionalSplitKey methods. The item's formula names the source. For SplitKey, the text after
 * the first star is a separate share formula; it is evaluated, stored on the value, and persisted
 * through the period provider when it changes. Each unit then gets the source value multiplied by
 * the split share, either per unit group or, under ConversionFactor, through the base-class
 * helpers. Status comes from the dependency tracker, and the context is notified once the value is
 * complete.
 */
package com.ec.revn.vo.cascading.process.action.actions;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.SIDependencyTracker;
import com.ec.revn.vo.cascading.StreamItemFormula;
import com.ec.revn.vo.cascading.process.action.SIActionBase;
import com.ec.revn.vo.core.model.ConversionMethod;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.Value;

import java.math.BigDecimal;
import java.util.Objects;

/** Implementation of stream item calculation action for
 * SK based stream items with SK or EK calculation method */
public class SplitKeyBasedSIValueCalculateAction extends SIActionBase {

	/**
	 * Public and true by default; when false no share formula is split off, so the whole formula
	 * text is used as the source reference and the stored split share is kept.
	 */
	public boolean useSourceSplit = true; 
	
	/**
	 * When true, an item whose master unit already has a value is skipped and not marked
	 * calculated.
	 */
	private boolean calculateForNullMasterOnly;
	
	public boolean isCalculateForNullMasterOnly() {
		return calculateForNullMasterOnly;
	}

	public SplitKeyBasedSIValueCalculateAction(ECObjectReference siReference,
			boolean calculateForNullMasterOnly) {
		super(siReference);
		this.calculateForNullMasterOnly = calculateForNullMasterOnly;
	} 

	@Override
	public void run(CascadeProcessContext context) {
		onCalculationStarted(context);
		StreamItemValue value = context.getValues().get(getSiReference());
		if(value.getCalcMethod() == StreamItemCalculationMethod.SplitKey
				|| value.getCalcMethod() == StreamItemCalculationMethod.ExceptionalSplitKey) {
			// those stream items require to have master unit value,
			// otherwise they cannot be calculated
			if(value.getMasterUnit() == null) {
				context.getLogger().writeInfo("Master unit is not defined, stream item is skipped.'");
				return;
			}
			// in case the stream item must be calculated only if master value is null,
			// then we check the existing value
			if(!isCalculateForNullMasterOnly() || value.getValue(value.getMasterUnit()) == null) {
				// The tracker is both the lookup for the source item and the input to the share
				// formula; its status decisions are applied after all units are set.
				SIDependencyTracker valueCollection = context.getValues().trackDependency(getSiReference());
				try {
					String splitType = value.getSplitType();
					String sourceFormulaStr = value.getFormula();
					// Nulls become empty strings so indexOf and substring below cannot fail; an
					// empty formula gives starIndex -1 and skips the share step.
					splitType = splitType == null ? "" : splitType;
					sourceFormulaStr = sourceFormulaStr == null ? "" : sourceFormulaStr;
					int starIndex = sourceFormulaStr.indexOf("*");

					if(useSourceSplit) {
						// SK only - the share formula follows the star
						if(value.getCalcMethod() == StreamItemCalculationMethod.SplitKey && starIndex >= 0) {
							// Example: formula A*B gives share formula B and source reference A;
							// the star itself is dropped.
							String shareFormulaStr = sourceFormulaStr.substring(starIndex + 1);
							sourceFormulaStr = sourceFormulaStr.substring(0, starIndex);
							StreamItemFormula shareFormula = new StreamItemFormula(getSiReference(), shareFormulaStr);
							calculateSplitShare(context, value, valueCollection, shareFormula);
						}
					}

					// With no share, the item is still reported as modified and later flagged
					// calculated, with its unit values left unchanged.
					if(value.getSplitShare() == null) {
						context.getValues().onModified(value);
						context.getLogger().writeInfo("No split share available, stream item is skipped.");
					}
					else {
						// The source is looked up through the tracker by code alone, with the
						// other reference fields null.
						StreamItemValue sourceSIValue = valueCollection.get(new ECObjectReference(null, null, sourceFormulaStr));
						Unit extraUnit1 = value.getExtraUnit(1);
						Unit extraUnit2 = value.getExtraUnit(2);
						Unit extraUnit3 = value.getExtraUnit(3);

						/** Master unit calculation */
						Value sourceValue = context.getStreamItemValueService().getMainValueForSIValue(value.getMasterUnitGroup(),
								sourceSIValue, value);

						// The share stays null when the source has no master value, so the master
						// unit is cleared rather than left stale. Example: a source of 200 and a
						// share of 0.25 give a measurement of 50.
						Value shareValue = null;
						if(sourceValue != null)
					        shareValue = sourceValue.newMeasurement(sourceValue.getMeasurement().multiply(value.getSplitShare()));
					    value.setValue(shareValue, value.getMasterUnit());
				        context.getLogger().writeInfo("Master unit value is calculated with value '"
				        		+ shareValue + "'");

				        // Calculated re-splits each defined unit from the source; ConversionFactor
				        // delegates to the base-class helpers; any other method sets only the
				        // master unit.
				        if(value.getConversionMethod() == ConversionMethod.Calculated) {
				        	/** Second unit calculation */
							if(value.getSecondUnit() != null) {
								// Unit-group values of the source come through the value service,
								// while extra units below are read straight from the source item.
								sourceValue = context.getStreamItemValueService().getMainValueForSIValue(value.getSecondUnitGroup(),
										sourceSIValue, value);

								shareValue = null;
								if(sourceValue != null)
									shareValue = sourceValue.newMeasurement(sourceValue.getMeasurement().multiply(value.getSplitShare()));
							    value.setValue(shareValue, value.getSecondUnit());
						        context.getLogger().writeInfo("Second unit value is calculated with value '"
						        		+ value.getMainValue(value.getSecondUnitGroup()) + "'");
							}

				        	/** Third unit calculation */
							if(value.getThirdUnit() != null) {
								sourceValue = context.getStreamItemValueService().getMainValueForSIValue(value.getThirdUnitGroup(),
										sourceSIValue, value);

								shareValue = null;
								if(sourceValue != null)
									shareValue = sourceValue.newMeasurement(sourceValue.getMeasurement().multiply(value.getSplitShare()));
							    value.setValue(shareValue, value.getThirdUnit());
						        context.getLogger().writeInfo("Third unit value is calculated with value '"
						        		+ value.getMainValue(value.getThirdUnitGroup()) + "'");
							}

				        	/** Extra units calculation */
							if(extraUnit1 != null) {
								// A missing source value for this extra unit clears the target's
								// value for that unit.
								sourceValue = sourceSIValue.getValue(extraUnit1);
								value.setValue((sourceValue == null) ? null : sourceValue.newMeasurement(
										sourceValue.getMeasurement().multiply(value.getSplitShare())), extraUnit1);
						        context.getLogger().writeInfo("Extra unit 1 value is calculated with value '"
						        		+ value.getValue(extraUnit1) + "'");
							}
							if(extraUnit2 != null) {
								sourceValue = sourceSIValue.getValue(extraUnit2);
								value.setValue((sourceValue == null) ? null : sourceValue.newMeasurement(
										sourceValue.getMeasurement().multiply(value.getSplitShare())), extraUnit2);
								context.getLogger().writeInfo("Extra unit 2 value is calculated with value '"
						        		+ value.getValue(extraUnit2) + "'");
							}
							if(extraUnit3 != null) {
								sourceValue = sourceSIValue.getValue(extraUnit3);
								value.setValue((sourceValue == null) ? null : sourceValue.newMeasurement(
										sourceValue.getMeasurement().multiply(value.getSplitShare())), extraUnit3);
								context.getLogger().writeInfo("Extra unit 3 value is calculated with value '"
						        		+ value.getValue(extraUnit3) + "'");
							}
				        }
				        else if(value.getConversionMethod() == ConversionMethod.ConversionFactor) {
				        	/** Second and Third main units calculation */
							convertMainValues(value, context);

							/** Extra units calculation */
							convertExtraValues(value, context);
				        }

						// Status is decided before fixNullNetValues here, the reverse of the
						// formula action; notification comes last, after every unit and status is
						// set.
						value.setStatus(valueCollection.decideStatus());
						value.setRecordStatus(valueCollection.decideRecordStatus());
						value.fixNullNetValues();

						context.getValues().onModified(value);
					}
				}
				catch(Exception e) {
					// Any failure inside the try, including share evaluation and notification, is
					// rewrapped with the item reference and the formula.
					throw new IllegalStateException("Failed to calculate stream item '" + this.getSiReference()
							+ "' with formula '" + value.getFormula() + "' ", e);
				}
			}
			else {
				context.getLogger().writeInfo("Master unit value is not null, stream item is skipped as configuration.'");
				return;
			}
		}
		else {
			throw new IllegalStateException("Calculation method '" + value.getCalcMethod()
					+ "' is not supported");
		}
		// Reached only when calculation ran; the skip paths return before the flag is set.
		value.setIsCalculated(true);
		onCalculationCompleted(context);
	}

	/**
	 * Evaluates the share formula against the master unit group; a null result gives a null share.
	 */
	private void calculateSplitShare(CascadeProcessContext context, StreamItemValue value,
			SIDependencyTracker valueCollection, StreamItemFormula shareFormula) {
		context.getLogger().writeInfo("Stream item uses SK as calculation method. Formula is '" + value.getFormula()
				+ "'" + ", in which share formula is '" + shareFormula.getFormula() + "'");

		BigDecimal newShare;
        try {
        	Value newShareVal = shareFormula.eval(valueCollection, value.getMasterUnitGroup(),
        			context.getStreamItemValueService(), context.getConnection());
        	newShare = newShareVal == null ? null
        			: newShareVal.getMeasurement();
        }
        catch(Exception e) {
        	// Any evaluation failure is reported as a parse failure, and the handler in run wraps
        	// it again.
        	throw new RuntimeException("Could not parse share formula '" + shareFormula.getFormula()
        		+ "' for stream item '" + value.getStreamItem() + "'");
        }

        // Objects.equals uses BigDecimal.equals, which compares scale, so 0.5 and 0.50 count as
        // different and trigger an update; two nulls count as equal.
        if(!Objects.equals(newShare, value.getSplitShare())) {
        	value.setSplitShare(newShare);
			// Persists the new share by stream item ID and daytime through the provider for the
			// value's period type, recorded under the context's user ID.
			context.getValues().getProvider(value.getDaytime().getPeriodType()).updateSplitShare(
					value.getStreamItem().getObjectID(), value.getDaytime(),
					newShare, context.getParameters().getUserId());
			context.getLogger().writeInfo("Split share is updated to " + newShare);
        }
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Cascade action - calculate SK/EK SI value '" + getSiReference() + "'");
		if(isCalculateForNullMasterOnly())
			sb.append(" when master unit value is null");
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
