/*
 * Converts measured values between units and resolves unit names to units by running SQL queries
 * that are loaded once from classpath resources against the connection held by the instance. The
 * four-argument convert and toUnit call ConnectionHelper.checkConnection, run a single query and
 * wrap its one result, returning null when the query yields none. The five-argument convert picks
 * a path by whether the source and target units are BOE units. Units of the same kind go to the
 * date-based revenue query, non-BOE to BOE goes through convertToBoe, and BOE to non-BOE goes
 * through convertFromBoe. setConnection can swap the connection between calls.
 */
package com.ec.revn.vo.cascading.services;

import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.sql.BigDecimalReader;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.util.sql.StringReader;
import com.ec.revn.vo.core.model.ConversionFactor;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

public class DbUnitService implements IUnitService, IConnectionRequired
{
    /**
     * Shared by every query in this class; ConnectionHelper.checkConnection is called on this
     * instance before it is used.
     */
    private Connection connection;

    /**
     * Returns the unit group code for a unit name, read from the VALUE column.
     */
    public static final Query<String>
        GetUomGroupQuery =
            SqlResource
                .getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UnitGroup.sql", String.class, new StringReader(
                    "VALUE"));

    /**
     * Binds its parameters in the order convertToBoe passes them: object id, date, measurement,
     * source unit, then the factor's from unit, to unit and value.
     */
    public static final Query<BigDecimal>
        ConvertBoeQuery =
            SqlResource.getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/ConvertBOE.sql", BigDecimal.class,
                new BigDecimalReader("VALUE"));

    /**
     * Same order as ConvertBoeQuery, except that the target unit code takes the place of the
     * source unit code.
     */
    public static final Query<BigDecimal>
        GetBOEInvertUnitValueQuery =
            SqlResource.getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/InvertBOE.sql", BigDecimal.class,
                new BigDecimalReader("VALUE"));

    public static final Query<BigDecimal>
        ConvertForecastUnitQuery =
            SqlResource.getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/ConvertFcstUnit.sql", BigDecimal.class,
                new BigDecimalReader("VALUE"));

    public static final Query<BigDecimal>
        RevenueUnitConvertQuery =
            SqlResource.getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/ConvertUnitRevenue.sql",
                BigDecimal.class, new BigDecimalReader("VALUE"));

    public DbUnitService(Connection connection)
    {
        this.connection = connection;
    }

    public Unit toUnit(String unitName)
    {
        ConnectionHelper.checkConnection(this);
        String unitGroupCode = GetUomGroupQuery.getOne(getConnection(), unitName);
        // A name with no unit group row counts as an unknown unit, so null is returned instead of
        // a Unit.
        if(unitGroupCode == null)
        {
            return null;
        }
        else
        {
            return new Unit(unitName, UnitGroup.parse(unitGroupCode));
        }
    }

    public Value convert(Value value, Unit toUnit, String objectId, Date daytime)
    {
        ConnectionHelper.checkConnection(this);
        // Arguments are positional and must follow the bind order of ConvertUnitRevenue.sql:
        // measurement, source unit code, target unit code, object id, date.
        BigDecimal
            result =
                RevenueUnitConvertQuery.getOne(getConnection(), value.getMeasurement(), value.getUnit().getCode(),
                    toUnit.getCode(), objectId, daytime);

        if(result == null)
        {
            return null;
        }
        else
        {
            return new Value(result, toUnit);
        }
    }

    /**
     * TODO: does this work with unit groups. For example: 1 mcf to mmcf is the same as 1 mcf = 0.000001 mmcf.
     * Perhaps you have to convert the value depending on it's group. In that case you have to take into account the 
     * price index.
     */
    public Value convert(Value value, Unit toUnit, String objectId, Daytime daytime, ConversionFactor boeFactor)
    {

        // Both units are BOE, or neither is, so no BOE factor is needed and the plain revenue
        // conversion applies.
        if((value.getUnit().isBoeUnit()&&(toUnit.isBoeUnit()))||
        	(((!(value.getUnit()).isBoeUnit())&&!(toUnit).isBoeUnit())))
        {
            // Only Day and Month daytimes reach the date-based query; a ForecastMonth daytime
            // throws here.
            if(daytime.getPeriodType() == PeriodType.Day
                    || daytime.getPeriodType() == PeriodType.Month)
            {
                return convert(value, toUnit, objectId, daytime.getDate());
            }
            else
            {
                throw new IllegalArgumentException("FCST Month is not supported in the new version...");
            }
        }
        
        // Non-BOE to BOE is accepted only when the target equals the factor's to-unit. The period
        // type is not checked on this path; only the date is passed on.
        if((!value.getUnit().isBoeUnit())&&(toUnit.isBoeUnit()))
        {
            if(toUnit.equals(boeFactor.getTo()))
            {
                return Value.nullOrCreate(convertToBoe(objectId, daytime.getDate(), value, boeFactor), toUnit);
            }
            else
            {
                throw new IllegalArgumentException("The unit '" + toUnit.getCode()
                        + "' should be the registered BOE unit '" + boeFactor.getTo().getCode() + "' on stream item");
            }
        }
        
        // BOE to non-BOE requires the source unit to be the factor's to-unit, which is the reverse
        // of the previous branch.
        if((value.getUnit().isBoeUnit())&&(! toUnit.isBoeUnit()))
        {
            if(value.getUnit().equals(boeFactor.getTo()))
            {
                return Value.nullOrCreate(convertFromBoe(objectId, daytime.getDate(), value.getMeasurement(), toUnit,
                    boeFactor), toUnit);
            }
            else
            {
                throw new IllegalArgumentException("The unit '" + value.getUnit().getCode()
                        + "' should be the registered BOE unit '" + boeFactor.getTo().getCode() + "' on stream item");
            }
        }
        
        return null;
    }

    /**
     * Returns the raw query result, which may be null, and leaves wrapping to the caller through
     * Value.nullOrCreate.
     */
    private BigDecimal convertToBoe(String objectId, Date daytime, Value value, ConversionFactor boeFactor)
    {
        ConnectionHelper.checkConnection(this);
        return ConvertBoeQuery.getOne(getConnection(), objectId, daytime, value.getMeasurement(), value.getUnit()
                    .getCode(), boeFactor.getFrom().getCode(), boeFactor.getTo().getCode(), boeFactor.getFactor());
    }

   
    /**
     * Takes a bare measurement rather than a Value, because the source unit is implied by the BOE
     * factor's to-unit.
     */
    private BigDecimal convertFromBoe(String objectId, Date daytime, BigDecimal value, Unit targetUom,
            ConversionFactor boeConversionFactor)
    {
        ConnectionHelper.checkConnection(this);
        return GetBOEInvertUnitValueQuery.getOne(getConnection(), objectId, daytime, value, targetUom.getCode(),
                    boeConversionFactor.getFrom().getCode(), boeConversionFactor.getTo().getCode(),
                    boeConversionFactor.getFactor());
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }

}
