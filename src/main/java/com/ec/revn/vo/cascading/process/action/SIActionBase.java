/*
 * Base for actions tied to one stream item, with helpers that fill a StreamItemValue. The formula
 * helpers evaluate a formula against the dependency collection and the context's value service and
 * connection, then store the result under a unit. The conversion helpers then derive the second,
 * third and extra unit values from what is already set. Each helper writes into the passed value
 * in place, so later steps see earlier results.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.IStreamItemValueCollection;
import com.ec.revn.vo.cascading.StreamItemFormula;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

public abstract class SIActionBase extends Action {
	/**
	 * The stream item this action targets; it is set once, in the constructor.
	 */
	private ECObjectReference siReference;
	
	protected SIActionBase(ECObjectReference siReference){
		this.siReference = siReference;
	}

	public ECObjectReference getSiReference() {
		return siReference;
	}
	
	/**
	 * Stores the formula result under exactly the given unit.
	 */
	protected void evalFormulaForUnit(StreamItemFormula formula, StreamItemValue value, Unit unit, 
			IStreamItemValueCollection dependencyTracker, CascadeProcessContext context){
		Value val = formula.eval(
				dependencyTracker,
				unit,
				context.getStreamItemValueService(), 
				context.getConnection());
		
		value.setValue(val, unit);
	}
	
	/**
	 * Evaluates for a whole unit group and stores the result under the value's main unit for that
	 * group.
	 */
	protected void evalFormulaForUnitGroup(StreamItemFormula formula, StreamItemValue value, UnitGroup unitGroup, 
			IStreamItemValueCollection dependencyTracker, CascadeProcessContext context){
		Value val = formula.eval(
				dependencyTracker,
				unitGroup, 
				context.getStreamItemValueService(), 
				context.getConnection());
		
		value.setValue(val, value.getMainUnit(unitGroup));
	}
	
	/**
	 * Fills the second and then the third unit group from the service's cross-group conversions. A
	 * group with no main unit, or one that is not Energy, Mass or Volume, is skipped but still
	 * logged. Because the value is updated in place, the third conversion is passed the value
	 * already holding the second result.
	 */
	protected void convertMainValues(StreamItemValue value, CascadeProcessContext context){
		
		Unit energyUnit = value.getMainUnit(UnitGroup.Energy);
		Unit massUnit = value.getMainUnit(UnitGroup.Mass);
		Unit volumeUnit = value.getMainUnit(UnitGroup.Volume);
		
		UnitGroup secondUnitGroup = value.getSecondUnitGroup();
		UnitGroup thirdUnitGroup = value.getThirdUnitGroup();
		
		// Energy uses the BOE estimate when the main energy unit is a BOE unit, and the
		// across-energy conversion otherwise.
		if(secondUnitGroup == UnitGroup.Energy && energyUnit != null){
			if(!energyUnit.isBoeUnit()){
				value.setValue(context.getStreamItemValueService().getAcrossEnergyValue(value), energyUnit);				}
			else{
				value.setValue(context.getStreamItemValueService().getBOEStimValue(value, energyUnit), energyUnit);				}
			}
		else if(secondUnitGroup == UnitGroup.Mass && massUnit != null){
			value.setValue(context.getStreamItemValueService().getAcrossMassValue(value), massUnit);
			}
		else if(secondUnitGroup == UnitGroup.Volume && volumeUnit != null){
			value.setValue(context.getStreamItemValueService().getAcrossVolumeValue(value), volumeUnit);
			}
				
		// This is logged whether or not a conversion ran.
		context.getLogger().writeInfo("Second unit value is calculated with value '" + value.getMainValue(secondUnitGroup) + "'");
		
		// The same rules as above, applied to the third unit group.
		if(thirdUnitGroup == UnitGroup.Energy && energyUnit != null){
			if(!energyUnit.isBoeUnit()){
				value.setValue(context.getStreamItemValueService().getAcrossEnergyValue(value), energyUnit);				}
			else{
				value.setValue(context.getStreamItemValueService().getBOEStimValue(value, energyUnit), energyUnit);				}
			}
		else if(thirdUnitGroup == UnitGroup.Mass && massUnit != null){
			value.setValue(context.getStreamItemValueService().getAcrossMassValue(value), massUnit);
			}
		else if(thirdUnitGroup == UnitGroup.Volume && volumeUnit != null){
			value.setValue(context.getStreamItemValueService().getAcrossVolumeValue(value), volumeUnit);
			}
				
		context.getLogger().writeInfo("Third unit value is calculated with value '" + value.getMainValue(thirdUnitGroup) + "'");
		
	}
	
	/**
	 * Fills extra units 1 to 3 in order, skipping any that is null. Each uses the BOE estimate for
	 * a BOE unit and the service's extra-value calculation otherwise, and is logged once set.
	 * Later extras are computed from a value that already holds the earlier ones.
	 */
	protected void convertExtraValues(StreamItemValue value, CascadeProcessContext context){
		Unit extraUnit1 = value.getExtraUnit(1);
		Unit extraUnit2 = value.getExtraUnit(2);
		Unit extraUnit3 = value.getExtraUnit(3);
		
		if(extraUnit1 != null){			
			if(!extraUnit1.isBoeUnit()){
				value.setValue(context.getStreamItemValueService().calculateExtraValue(value, extraUnit1), extraUnit1);
				}
			else{
				value.setValue(context.getStreamItemValueService().getBOEStimValue(value, extraUnit1), extraUnit1);				}
			context.getLogger().writeInfo("Extra unit 1 value is calculated with value '" + value.getValue(extraUnit1) + "'");
			}
		if(extraUnit2 != null){			
			if(!extraUnit2.isBoeUnit()){
				value.setValue(context.getStreamItemValueService().calculateExtraValue(value, extraUnit2), extraUnit2);				}
			else{			
				value.setValue(context.getStreamItemValueService().getBOEStimValue(value, extraUnit2), extraUnit2);				}
			context.getLogger().writeInfo("Extra unit 2 value is calculated with value '" + value.getValue(extraUnit2) + "'");			
			}
		if(extraUnit3 != null){			
			if(!extraUnit3.isBoeUnit()){
				value.setValue(context.getStreamItemValueService().calculateExtraValue(value, extraUnit3), extraUnit3);
				}
			else{
				value.setValue(context.getStreamItemValueService().getBOEStimValue(value, extraUnit3), extraUnit3);				}
			context.getLogger().writeInfo("Extra unit 3 value is calculated with value '" + value.getValue(extraUnit3) + "'");
			}
		}
}
