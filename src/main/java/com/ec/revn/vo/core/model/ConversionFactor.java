package com.ec.revn.vo.core.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A conversion from one unit to another, valid from a date: the factor, the number to add and the
 * precision of the result (mult_fact, add_numb and precision of the conversion tables). The number
 * to add and the precision stay null when the factor is built without them.
 */
public class ConversionFactor
{
    private Unit from;
    private Unit to;
    private BigDecimal factor;
    private Date date;
    private BigDecimal numberToAdd;
    private Integer precision;

    public ConversionFactor(Unit from, Unit to, BigDecimal factor, Date date)
    {
        this.from = from;
        this.to = to;
        this.factor = factor;
        this.date = date;
    }

    public ConversionFactor(Unit from, Unit to, BigDecimal factor, Date date, BigDecimal numberToAdd, Integer precision)
    {
        this(from, to, factor, date);
        this.numberToAdd = numberToAdd;
        this.precision = precision;
    }

    public Unit getFrom()
    {
        return from;
    }

    public Unit getTo()
    {
        return to;
    }

    public BigDecimal getFactor()
    {
        return factor;
    }

    public Date getDate()
    {
        return date;
    }

    public BigDecimal getNumberToAdd()
    {
        return numberToAdd;
    }

    public Integer getPrecision()
    {
        return precision;
    }

    /**
     * Refers to a conversion factor by its units and date, without its value.
     */
    public static class Ref
    {
        private Unit from;
        private Unit to;
        private Date date;

        public Ref(Unit from, Unit to, Date date)
        {
            this.from = from;
            this.to = to;
            this.date = date;
        }

        public Unit getFrom()
        {
            return from;
        }

        public Unit getTo()
        {
            return to;
        }

        public Date getDate()
        {
            return date;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Ref ref = (Ref) o;

            if (from != null ? !from.equals(ref.from) : ref.from != null) return false;
            if (to != null ? !to.equals(ref.to) : ref.to != null) return false;
            if (date != null ? !date.equals(ref.date) : ref.date != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = from != null ? from.hashCode() : 0;
            result = 31 * result + (to != null ? to.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            return result;
        }
    }
}
