/*
 * Declares a lookup of a unit by code and two conversions of a value to a target unit for an
 * object, the second also taking a period-typed daytime and a BOE factor.
 */
package com.ec.revn.vo.cascading.services;

import com.ec.revn.vo.core.model.ConversionFactor;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.Value;

import java.util.Date;

/**
 * Service that provide non-object related unit services
 */
public interface IUnitService
{
    public Unit toUnit(String unitCode);

    Value convert(Value value, Unit toUnit, String objectId, Date daytime);

    Value convert(Value value, Unit toUnit, String objectId, Daytime daytime, ConversionFactor boeFactor);

}
