/*
 * Derives stream item values across unit groups and from a BOE query, using a connection and an
 * IUnitService shared by every call. getBOEStimValue packs an item's values, units and BOE
 * settings into positional parameters for BOEFromStim.sql. The three across methods rebuild
 * volume, mass or energy from the master group's value through density, GCV or MCV. They convert
 * into the factor's own units first and then into the item's main unit, falling back to the stored
 * main value when a step cannot run. getMainValueForSIValue and calculateExtraValue convert main
 * values to another unit.
 */
package com.ec.revn.vo.cascading.services;

import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.BigDecimalReader;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.vo.core.model.ObjectConversionFactor;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

import java.math.BigDecimal;
import java.sql.Connection;

public class DbStreamItemValueService implements IStreamItemValueService,
        IConnectionRequired {

    /**
     * the scale of (de)normalized value
     */
    public static final int MAX_SCALE = 15;

    /**
     * Classpath folder of the SQL resources; only BOEFromStim.sql is loaded from it here.
     */
    private static final String QUERY_LOCATION = "com/ec/revn/vo/model/ejb/CascadeBusinessAction/";

    /**
     * Built once when the class loads and shared by all instances; each call reads the single
     * result's VALUE column as a BigDecimal.
     */
    public static final Query<BigDecimal> GetBOEStimValueQuery = SqlResource
            .getQuery(QUERY_LOCATION + "BOEFromStim.sql", BigDecimal.class,
                    new BigDecimalReader("VALUE"));

    /**
     * Set by the constructor and replaceable through setConnection; the BOE query runs on
     * whichever connection is held at call time.
     */
    private Connection connection;

    private IUnitService unitService;

    /**
     * Guard rejects a null for either argument. unitService can't be changed afterwards, while the
     * connection can still be replaced.
     */
    public DbStreamItemValueService(Connection connection,
            IUnitService unitService) {
        Guard.ensureArgumentIsNotNull("connection", connection);
        Guard.ensureArgumentIsNotNull("unitService", unitService);

        this.connection = connection;
        this.unitService = unitService;
    }

    @Override
    public Value getBOEStimValue(StreamItemValue m, Unit unit) {
        // Computes the BOE value of m via BOEFromStim.sql with unit as its unit; no value gives
        // null.
        ConnectionHelper.checkConnection(this);

        // There are seventeen positions: stream item id and date; value and unit code pairs for
        // volume, mass, energy and extra slots 1 to 3; then BOE from-unit, target unit code and
        // BOE factor. paramIdx advances once in every branch, so each if/else fills exactly one
        // slot and later positions stay aligned.
        Object parameters[] = new Object[17];

        int paramIdx = 0;

        parameters[paramIdx++] = m.getStreamItem().getObjectID();
        parameters[paramIdx++] = m.getDaytime().getDate();

        if (m.getMainValue(UnitGroup.Volume) != null)
            parameters[paramIdx++] = m.getMainValue(UnitGroup.Volume)
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getMainUnit(UnitGroup.Volume) != null)
            parameters[paramIdx++] = m.getMainUnit(UnitGroup.Volume).getCode();
        else
            parameters[paramIdx++] = null;

        if (m.getMainValue(UnitGroup.Mass) != null)
            parameters[paramIdx++] = m.getMainValue(UnitGroup.Mass)
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getMainUnit(UnitGroup.Mass) != null)
            parameters[paramIdx++] = m.getMainUnit(UnitGroup.Mass).getCode();
        else
            parameters[paramIdx++] = null;

        if (m.getMainValue(UnitGroup.Energy) != null)
            parameters[paramIdx++] = m.getMainValue(UnitGroup.Energy)
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getMainUnit(UnitGroup.Energy) != null)
            parameters[paramIdx++] = m.getMainUnit(UnitGroup.Energy).getCode();
        else
            parameters[paramIdx++] = null;

        // An extra value is looked up only when its slot has a unit, but the unit code is sent
        // even without a value. A slot with a unit and no value therefore gives a null value next
        // to a real code.
        if (m.getExtraUnit(1) != null && m.getValue(m.getExtraUnit(1)) != null)
            parameters[paramIdx++] = m.getValue(m.getExtraUnit(1))
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getExtraUnit(1) != null)
            parameters[paramIdx++] = m.getExtraUnit(1).getCode();
        else
            parameters[paramIdx++] = null;

        if (m.getExtraUnit(2) != null && m.getValue(m.getExtraUnit(2)) != null)
            parameters[paramIdx++] = m.getValue(m.getExtraUnit(2))
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getExtraUnit(2) != null)
            parameters[paramIdx++] = m.getExtraUnit(2).getCode();
        else
            parameters[paramIdx++] = null;

        if (m.getExtraUnit(3) != null && m.getValue(m.getExtraUnit(3)) != null)
            parameters[paramIdx++] = m.getValue(m.getExtraUnit(3))
                    .getMeasurement();
        else
            parameters[paramIdx++] = null;

        if (m.getExtraUnit(3) != null)
            parameters[paramIdx++] = m.getExtraUnit(3).getCode();
        else
            parameters[paramIdx++] = null;

        // Empty strings go out as null for the BOE from-unit and the target unit code. A null unit
        // also gives a null code, and Value.nullOrCreate then receives that null unit.
        if (m.getBoeFromUom() != null && !"".equals(m.getBoeFromUom()))
            parameters[paramIdx++] = m.getBoeFromUom();
        else
            parameters[paramIdx++] = null;

        if (unit != null && !"".equals(unit.getCode()))
            parameters[paramIdx++] = unit.getCode();
        else
            parameters[paramIdx++] = null;

        if (m.getBoeFactor() != null)
            parameters[paramIdx++] = m.getBoeFactor();
        else
            parameters[paramIdx++] = null;

        return Value.nullOrCreate(GetBOEStimValueQuery.getOne(getConnection(),
                parameters), unit);
    }

    @Override
    public Value calculateExtraValue(StreamItemValue meas, Unit unit) {
        // The main value is chosen by unit's group, so unit must be non-null. For example, a mass
        // unit converts the mass main value using the item's id and date. A group with no main
        // value returns null without calling unitService.
        Value result = null;
        Value mainValue = meas.getMainValue(unit.getGroup());

        if (mainValue != null) {
            result = unitService.convert(mainValue, unit, meas.getStreamItem()
                    .getObjectID(), meas.getDaytime().getDate());
        }
        return result;
    }

    /**
     * determine DENORMALIZED value which would have been submitted by reporter
     */
    @SuppressWarnings("deprecation")
    @Override
    public Value getAcrossVolumeValue(StreamItemValue meas) {
        ConnectionHelper.checkConnection(this);

        BigDecimal tmpResult = null;
        Value result = null;

        // Volume is derived only for a mass master group with a density or an energy master group
        // with a GCV. Any other case goes straight to the stored volume main value at the end.
        if (meas.getMasterUnitGroup() == UnitGroup.Mass
                && meas.getDensity() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Mass) == null)
                return null;

            // The mass is first converted into the density's mass unit so the units match. For
            // example, 1000 divided by a density of 800 gives 1.250000000000000 at MAX_SCALE. A
            // zero density, a null converted amount or no density mass unit leaves tmpResult null.
            if (meas.getDensityMassUOM() != null) {
                // (1) Mass to Volume: Volume = Mass / Density
                BigDecimal nom = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Mass),
                                unitService.toUnit(meas.getDensityMassUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                if (nom == null)
                    tmpResult = null;
                else
                    tmpResult = (meas.getDensity() != null && BigDecimal.ZERO
                            .compareTo(meas.getDensity()) != 0) ? nom.divide(meas
                            .getDensity(), MAX_SCALE, BigDecimal.ROUND_HALF_EVEN)
                            : null;
            }

            // With no computed volume, the stored volume main value is used. A computed volume is
            // in the density's volume unit and is converted to the main volume unit. Without a
            // density volume unit, result stays null and the final return gives the stored value.
            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Volume);
            } else {
                if (meas.getDensityVolumeUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(
                                            tmpResult,
                                            unitService
                                                    .toUnit(meas
                                                            .getDensityVolumeUOM())),
                                    meas.getMainUnit(UnitGroup.Volume), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        } else if (meas.getMasterUnitGroup() == UnitGroup.Energy
                && meas.getGCV() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Energy) == null)
                return null;

            // (1) Energy to Volume
            if (meas.getGCVEnergyUOM() != null) {

                // Same steps with GCV as divisor: energy in the GCV's energy unit divided by GCV
                // gives volume in the GCV's volume unit, e.g. 500 / 40 = 12.500000000000000.
                BigDecimal nom = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Energy),
                                unitService.toUnit(meas.getGCVEnergyUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                if (nom == null)
                    tmpResult = null;
                else
                    tmpResult = (meas.getGCV() != null && BigDecimal.ZERO
                            .compareTo(meas.getGCV()) != 0) ? nom.divide(meas.getGCV(),
                            MAX_SCALE, BigDecimal.ROUND_HALF_EVEN) : null;
            }

            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Volume);
            } else {
                // continue to base UoM of measurement (NetValue)
                if (meas.getGCVVolumeUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(
                                            tmpResult,
                                            unitService
                                                    .toUnit(meas
                                                            .getGCVVolumeUOM())),
                                    meas.getMainUnit(UnitGroup.Volume), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        }

        if (result != null) {
            return result;
        }

        // NormalizedValue is 100% equal to DeNormalized value
        return meas.getMainValue(UnitGroup.Volume);

    }

    /**
     * determine DENORMALIZED value which would have been submitted by reporter
     */
    @SuppressWarnings("deprecation")
    @Override
    public Value getAcrossMassValue(StreamItemValue meas) {
        ConnectionHelper.checkConnection(this);

        BigDecimal tmpResult = null;
        Value result = null;

        // Mass from volume multiplies instead of dividing. Volume in the density's volume unit
        // times density gives mass in the density's mass unit, e.g. 2 × 800 = 1600. MAX_SCALE
        // doesn't apply, so the product keeps the operands' combined scale.
        if (meas.getMasterUnitGroup() == UnitGroup.Volume
                && meas.getDensity() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Volume) == null)
                return null;

            if (meas.getDensityVolumeUOM() != null) {
                // (1) Volume to Weight:  Weight = Volume * Density
                BigDecimal tmpValue = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Volume),
                                unitService.toUnit(meas.getDensityVolumeUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                tmpResult = (tmpValue != null) ? tmpValue.multiply(meas
                        .getDensity()) : null;
            }

            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Mass);
            } else {
                // continue to base UoM of measurement (NetValue)
                if (meas.getDensityMassUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(tmpResult, unitService
                                            .toUnit(meas.getDensityMassUOM())),
                                    meas.getMainUnit(UnitGroup.Mass), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        } else if (meas.getMasterUnitGroup() == UnitGroup.Energy
                && meas.getMCV() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Energy) == null)
                return null;

            // (1) Energy to Weight
            if (meas.getMCVEnergyUOM() != null) {

                // Energy is divided by MCV at MAX_SCALE, after conversion into the MCV's energy
                // unit. A zero MCV gives no computed mass, so the stored mass main value is
                // returned.
                BigDecimal nom = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Energy),
                                unitService.toUnit(meas.getMCVEnergyUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                if (nom == null)
                    tmpResult = null;
                else
                    tmpResult = (meas.getMCV() != null && BigDecimal.ZERO
                            .compareTo(meas.getMCV()) != 0) ? nom.divide(meas.getMCV(),
                            MAX_SCALE, BigDecimal.ROUND_HALF_EVEN) : null;
            }

            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Mass);
            } else {
                // continue to base UoM of measurement (NetValue)
                if (meas.getMCVMassUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(
                                            tmpResult,
                                            unitService
                                                    .toUnit(meas
                                                            .getMCVMassUOM())),
                                    meas.getMainUnit(UnitGroup.Mass), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        }

        if (result != null)
            return result;

        // NormalizedValue is 100% equal to DeNormalized value
        return meas.getMainValue(UnitGroup.Mass);

    }

    /**
     * determine DENORMALIZED value which would have been submitted by reporter
     */
    @Override
    public Value getAcrossEnergyValue(StreamItemValue meas) {
        // Unlike the volume and mass variants, this method makes no connection check before
        // calling unitService. Both paths multiply, volume by GCV or mass by MCV, e.g. 12.5 × 40 =
        // 500.0. A zero factor therefore yields zero rather than a fallback.
        BigDecimal tmpResult = null;
        Value result = null;

        if (meas.getMasterUnitGroup() == UnitGroup.Volume
                && meas.getGCV() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Volume) == null)
                return null;

            if (meas.getGCVVolumeUOM() != null) {
                // (1) Volume to Energy:  Energy = Volume * GCV
                BigDecimal tmpValue = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Volume),
                                unitService.toUnit(meas.getGCVVolumeUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                tmpResult = (tmpValue != null) ? tmpValue.multiply(meas.getGCV())
                        : null;
            }

            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Energy);
            } else {
                // continue to base UoM of measurement (NetValue)
                if (meas.getGCVEnergyUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(
                                            tmpResult,
                                            unitService
                                                    .toUnit(meas
                                                            .getGCVEnergyUOM())),
                                    meas.getMainUnit(UnitGroup.Energy), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        } else if (meas.getMasterUnitGroup() == UnitGroup.Mass
                && meas.getMCV() != null) {
            // no value without a base value
            if (meas.getMainValue(UnitGroup.Mass) == null)
                return null;

            // (1) Weight to Energy
            if (meas.getMCVMassUOM() != null) {
                BigDecimal tmpValue = unitService
                        .convert(
                                meas.getMainValue(UnitGroup.Mass),
                                unitService.toUnit(meas.getMCVMassUOM()),
                                meas.getStreamItem().getObjectID(),
                                meas.getDaytime().getDate()).getMeasurement();

                tmpResult = (tmpValue != null) ? tmpValue.multiply(meas.getMCV())
                        : null;
            }

            if (tmpResult == null) {
                result = meas.getMainValue(UnitGroup.Energy);
            } else {
                // continue to base UoM of measurement (NetValue)
                if (meas.getMCVEnergyUOM() != null) {
                    result = unitService
                            .convert(
                                    new Value(
                                            tmpResult,
                                            unitService
                                                    .toUnit(meas
                                                            .getMCVEnergyUOM())),
                                    meas.getMainUnit(UnitGroup.Energy), meas
                                            .getStreamItem().getObjectID(),
                                    meas.getDaytime().getDate());
                }
            }
        }

        if (result != null)
            return result;

        // NormalizedValue is 100% equal to DeNormalized value
        return meas.getMainValue(UnitGroup.Energy);

    }

    @Override
    public Value getMainValueForSIValue(UnitGroup unitGroup,
            StreamItemValue from, StreamItemValue to) {

        // A null source gives null before any lookup.
        if (from == null)
            return null;

        Value destValue = null;
        Unit srcUnit = from.getMainUnit(unitGroup);
        // A source without a main unit for the group throws instead of returning null. A missing
        // target unit or source value returns null.
        if (srcUnit == null)
            throw new RuntimeException("Unit not configured on source "
                    + "stream item " + from.getStreamItem()
                    + " for unit group " + unitGroup);
        Value srcValue = from.getValue(srcUnit);

        Unit targetUnit = to.getMainUnit(unitGroup);

        if (srcUnit != null && targetUnit != null && srcValue != null) {
            // Equal units return the source's own Value object without calling unitService.
            if (srcUnit.equals(targetUnit)) {
                destValue = srcValue;
            } else {
                // Uses the target item's id and BOE settings, typing the BOE from-unit as Other
                // and the BOE unit as Energy, but takes the daytime and date from the source.
                destValue = unitService.convert(srcValue, targetUnit, to
                        .getStreamItem().getObjectID(), from.getDaytime(),
                        new ObjectConversionFactor(to.getStreamItem()
                                .getObjectID(), new Unit(to.getBoeFromUom(),
                                UnitGroup.Other), new Unit(to.getBoeUom(),
                                UnitGroup.Energy), to.getBoeFactor(), from
                                .getDaytime().getDate()));
            }
        }

        return destValue;
    }

    @Override
    public void setConnection(Connection connection) {
        // Replaces the constructor's connection with no null check; getBOEStimValue passes
        // whatever is held here to the query.
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

}
