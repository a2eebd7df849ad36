package com.ec.revn.vo.core.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A conversion factor tied to one object id. The object id is not checked for null.
 */
public class ObjectConversionFactor extends ConversionFactor
{
    private String objectId;

    /**
     * ConversionFactor that relates to an object.
     *
     * @param objectId The id of the related object
     * @param fromUnit The unit where the object is converted from
     * @param toUnit The unit that the object is converted to
     * @param factor The conversion factor needed to convert from the <paramref>fromUnit</paramref> to the <paramref>toUnit</paramref>
     * @param effectiveFrom The point that the conversion factor is effective from
     */
    public ObjectConversionFactor(String objectId, Unit fromUnit, Unit toUnit, BigDecimal factor, Date effectiveFrom)
    {
        super(fromUnit, toUnit, factor, effectiveFrom);
        this.objectId = objectId;
    }

    /**
     * Also hands numberToAdd and precision to the base factor. The object id is stored the same
     * way.
     */
    public ObjectConversionFactor(String objectId, Unit from, Unit to, BigDecimal factor, Date date, BigDecimal numberToAdd,
            Integer precision)
    {
        super(from, to, factor, date, numberToAdd, precision);
        this.objectId = objectId;
    }

    public String getObjectId()
    {
        return objectId;
    }

    /**
     * Class that refers to a specific conversion factor, but does not point to the actual
     * factor value. This way you can refer to a specific factor, when you're not interested in 
     * the value, just the fact that there is one.
     */
    public static class Ref extends ConversionFactor.Ref
    {
        /**
         * Names which factor is meant (object, units, date) without carrying its value.
         */
        private String objectId;

        public Ref(String objectId, Unit from, Unit to, Date date)
        {
            super(from, to, date);
            this.objectId = objectId;
        }

        public String getObjectId()
        {
            return objectId;
        }
    }

}
