package com.ec.revn.vo.core.model;

import com.ec.revn.util.Guard;

import java.math.BigDecimal;

/**
 * Value
 */
public class Value {

    /**
     * Measurement
     */
    private BigDecimal measurement;

    /**
     * Unit of measurement
     */
    private Unit unit;

    /**
     * Constructor
     *
     * @param measurement
     * @param unit
     */
    public Value(BigDecimal measurement, Unit unit) {
        // Both parts are required. Use nullOrCreate when the measurement may be absent.
        Guard.ensureArgumentIsNotNull("measurement", measurement);
        Guard.ensureArgumentIsNotNull("Unit", unit);
        this.measurement = measurement;
        this.unit = unit;
    }

    /**
     * @return measurement
     */
    public BigDecimal getMeasurement() {
        return measurement;
    }

    /**
     * @return unit
     */
    public Unit getUnit() {
        return unit;
    }

    /**
     * @param measurement
     * @return new value with this value's unit but new measurement
     */
    public Value newMeasurement(BigDecimal measurement) {
        // Returns a new Value and leaves this one unchanged. The new measurement must not be null.
        return new Value(measurement, this.unit);
    }

    /**
     * Null-safe accessor of measurement of a given Value
     *
     * @param value
     * @param defaultVal the value to be returned if no measurement could be found
     * @return
     */
    public static BigDecimal getMeasurementFrom(Value value, BigDecimal defaultVal) {
        // The default is used only when the whole Value is null, because a Value always holds a
        // measurement.
        if (value == null) {
            return defaultVal;
        } else {
            return value.getMeasurement();
        }
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.measurement).append(" ").append(this.unit);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Value value = (Value) o;

        // BigDecimal.equals also compares scale, so 1.0 and 1.00 in the same unit are not equal.
        if (!measurement.equals(value.measurement)) return false;
        if (!unit.equals(value.unit)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = measurement.hashCode();
        result = 31 * result + unit.hashCode();
        return result;
    }


    /**
     * Returns null when value is null
     * or creates a new Value with given unit
     *
     * @param value
     * @param unit
     * @return
     */
    public static Value nullOrCreate(BigDecimal value, Unit unit) {
        // A null measurement yields no Value at all, rather than one holding zero.
        if (value != null) {
            return new Value(value, unit);
        }
        return null;
    }


}
