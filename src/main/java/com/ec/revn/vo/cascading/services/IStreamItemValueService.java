/*
 * Declares lookups that derive values from a stream item value: its value in a BOE unit or another
 * given unit, its volume, mass and energy values, and a main value that is picked by unit group
 * with the help of the opposite-side value.
 */
package com.ec.revn.vo.cascading.services;

import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

/**
 * Service that helps in retrieving stream-item-values
 */
public interface IStreamItemValueService
{

    Value getBOEStimValue(StreamItemValue streamItemValue, Unit boeUnit);

    Value calculateExtraValue(StreamItemValue siValue, Unit unit);

    Value getAcrossVolumeValue(StreamItemValue streamItemValue);

    Value getAcrossMassValue(StreamItemValue streamItemValue);

    Value getAcrossEnergyValue(StreamItemValue streamItemValue);

    Value getMainValueForSIValue(UnitGroup unitGroup, StreamItemValue siValue, StreamItemValue oppSideSiValue);

}
