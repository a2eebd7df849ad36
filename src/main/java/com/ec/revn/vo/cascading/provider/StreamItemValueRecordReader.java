/*
 * Turns one row of a stream item value query into a StreamItemValue. readRow reads the row's
 * columns by name onto a new object, so the query has to supply every column named here. The
 * period type given to the constructor is attached to the daytime of each row. Unit groups and
 * units are parsed from text codes. The net mass, volume and energy amounts become main values,
 * and up to three extra amounts fill numbered extra slots. The density, GCV, MCV and BOE settings
 * are copied through for DbStreamItemValueService.
 */
package com.ec.revn.vo.cascading.provider;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.util.Strings;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.vo.core.model.ConversionMethod;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

import java.sql.ResultSet;

public class StreamItemValueRecordReader implements RecordReader {

    /**
     * Fixed at construction, so one reader gives every row it reads the same period type in its
     * Daytime.
     */
    private PeriodType periodType;

    public StreamItemValueRecordReader(PeriodType periodType) {
        this.periodType = periodType;

    }

    @Override
    public Object readRow(ResultSet resultSet) throws Exception {
        StreamItemValue value = new StreamItemValue();

        // The reference always uses the class name STREAM_ITEM; its object code is reused in the
        // error text below.
        value.setStreamItem(new ECObjectReference("STREAM_ITEM", resultSet
                .getString("object_id"), resultSet.getString("object_code")));

        value.setFormula(resultSet.getString("equation"));
        value.setDaytime(new Daytime(resultSet.getDate("daytime"), periodType));

        // A null calc_method leaves the calculation method unset rather than reaching the parser,
        // and conversion_method below is handled the same way.
        String calc_methodStr = resultSet.getString("calc_method");
        if (calc_methodStr != null)
            value.setCalcMethod(StreamItemCalculationMethod
                    .parse(calc_methodStr));

        String masterUomGroupStr = resultSet.getString("measure");
        if (!Strings.isNullOrEmpty(masterUomGroupStr))
            value.setMasterUnitGroup(UnitGroup.parse(masterUomGroupStr));

        // wasNull reports on the last column read, which is measure, so this check must stay
        // directly after that read. An SQL NULL measure throws. A non-null empty string skips the
        // parse without throwing and leaves the master group unset.
        if (resultSet.wasNull())
            throw new IllegalStateException(
                    "Master UOM Group is empty for stream item '"
                            + value.getStreamItem().getObjectCode() + "'");

        String massUnitStr = resultSet.getString("NetMassUnit");
        // Each net block runs only when its unit code column has text. The unit is then built in a
        // fixed group and set as main unit before the amount is stored against it. For example, a
        // row with only NetVolumeUnit filled gets a volume unit and value, and nothing for mass or
        // energy.
        if (!Strings.isNullOrEmpty(massUnitStr)) {
            Unit massUnit = new Unit(massUnitStr, UnitGroup.Mass);
            value.setMainUnit(massUnit);
            Value massValue = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetMass"), massUnit);
            value.setValue(massValue, massUnit);
        }

        String volumeUnitStr = resultSet.getString("NetVolumeUnit");
        if (!Strings.isNullOrEmpty(volumeUnitStr)) {
            Unit volumeUnit = new Unit(volumeUnitStr, UnitGroup.Volume);
            value.setMainUnit(volumeUnit);
            Value volumeValue = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetVolume"), volumeUnit);
            value.setValue(volumeValue, volumeUnit);
        }

        String energyUnitStr = resultSet.getString("NetEnergyUnit");
        if (!Strings.isNullOrEmpty(energyUnitStr)) {
            Unit energyUnit = new Unit(energyUnitStr, UnitGroup.Energy);
            value.setMainUnit(energyUnit);
            Value energyValue = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetEnergy"), energyUnit);
            value.setValue(energyValue, energyUnit);
        }

        String extra1UnitGroup1Str = resultSet.getString("Extra1UnitGroup");
        // Extra amounts depend on the group column, not the unit column. The group comes from
        // ExtraNUnitGroup and the code from ExtraNUnit, and the unit fills extra slot N, which
        // getBOEStimValue reads for slots 1 to 3.
        if (!Strings.isNullOrEmpty(extra1UnitGroup1Str)) {
            UnitGroup extra1UnitGroup = UnitGroup.parse(extra1UnitGroup1Str);
            Unit extra1Unit = new Unit(resultSet.getString("Extra1Unit"),
                    extra1UnitGroup);
            value.setExtraUnit(1, extra1Unit);
            Value extra1Value = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetExtra1"), extra1Unit);
            value.setValue(extra1Value, extra1Unit);
        }

        String extra2UnitGroupStr = resultSet.getString("Extra2UnitGroup");
        if (!Strings.isNullOrEmpty(extra2UnitGroupStr)) {
            UnitGroup extra2UnitGroup = UnitGroup.parse(extra2UnitGroupStr);
            Unit extra2Unit = new Unit(resultSet.getString("Extra2Unit"),
                    extra2UnitGroup);
            value.setExtraUnit(2, extra2Unit);
            Value extra2Value = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetExtra2"), extra2Unit);
            value.setValue(extra2Value, extra2Unit);
        }

        String extra3UnitGroupStr = resultSet.getString("Extra3UnitGroup");
        if (!Strings.isNullOrEmpty(extra3UnitGroupStr)) {
            UnitGroup extra3UnitGroup = UnitGroup.parse(extra3UnitGroupStr);
            Unit extra3Unit = new Unit(resultSet.getString("Extra3Unit"),
                    extra3UnitGroup);
            value.setExtraUnit(3, extra3Unit);
            Value extra3Value = Value.nullOrCreate(
                    resultSet.getBigDecimal("NetExtra3"), extra3Unit);
            value.setValue(extra3Value, extra3Unit);
        }

        String conversion_methodStr = resultSet.getString("conversion_method");
        if (conversion_methodStr != null)
            value.setConversionMethod(ConversionMethod
                    .parse(conversion_methodStr));

        // Each wasNull check refers only to the column read just before it, so an SQL NULL split
        // share ends up null. The same read-then-check pair guards density, gcv, mcv and
        // boe_factor, and no other read may come between a read and its check.
        value.setSplitShare(resultSet.getBigDecimal("SplitShare"));
        if (resultSet.wasNull())
            value.setSplitShare(null);

        value.setStatus(resultSet.getString("status"));

        value.setRecordStatus(resultSet.getString("record_status"));

        value.setSplitType(resultSet.getString("split_type"));

        value.setDensity(resultSet.getBigDecimal("density"));
        if (resultSet.wasNull())
            value.setDensity(null);

        value.setDensityMassUOM(resultSet.getString("density_mass_uom"));

        value.setDensityVolumeUOM(resultSet.getString("density_volume_uom"));

        value.setGCV(resultSet.getBigDecimal("gcv"));
        if (resultSet.wasNull())
            value.setGCV(null);

        value.setGCVEnergyUOM(resultSet.getString("gcv_energy_uom"));

        value.setGCVVolumeUOM(resultSet.getString("gcv_volume_uom"));

        value.setMCV(resultSet.getBigDecimal("mcv"));
        if (resultSet.wasNull())
            value.setMCV(null);

        value.setMCVEnergyUOM(resultSet.getString("mcv_energy_uom"));

        value.setMCVMassUOM(resultSet.getString("mcv_mass_uom"));

        // getMainValueForSIValue builds a conversion factor for a target item from these BOE unit
        // codes and the factor.
        value.setBoeFromUom(resultSet.getString("boe_from_uom_code"));

        value.setBoeUom(resultSet.getString("boe_to_uom_code"));

        value.setBoeFactor(resultSet.getBigDecimal("boe_factor"));
        if (resultSet.wasNull()) {
            value.setBoeFactor(null);
        }

        value.setDensitySourceId(resultSet.getString("density_source_id"));
        value.setGcvSourceId(resultSet.getString("gcv_source_id"));
        value.setMcvSourceId(resultSet.getString("mcv_source_id"));
        value.setBoeSourceId(resultSet.getString("boe_source_id"));
        value.setSetToZeroMethod(resultSet.getString("set_to_zero_method"));
        value.setLastUpdatedBy(resultSet.getString("last_updated_by"));

        // Runs after every setter, so the returned value has an empty event list whatever the
        // setters above added.
        value.getEvents().clear();

        return value;
    }

}
