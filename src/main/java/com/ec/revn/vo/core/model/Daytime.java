package com.ec.revn.vo.core.model;

import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

import java.util.Date;

/**
 * Equality and hash use both date and period type, so one date as Day and as Month gives two
 * distinct keys.
 */
public class Daytime
{
    private Date date;
    private PeriodType periodType;

    /**
     * Represents a moment in time that is bound to a specific period.
     *
     * @param date The date representing the point in time
     * @param periodType The type of period that relates to the date
     */
    public Daytime(Date date, PeriodType periodType)
    {
        // Both fields are non-null from here on. equals and hashCode rely on this and dereference
        // them without checks.
        Guard.ensureArgumentIsNotNull("date", date);
        Guard.ensureArgumentIsNotNull("periodType", periodType);

        this.date = date;
        this.periodType = periodType;
    }

    public Date getDate()
    {
        return date;
    }

    public PeriodType getPeriodType()
    {
        return periodType;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(periodType);
        sb.append(" ");
        sb.append(Dates.getIsoLongString(date));
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if(this == o)
        { return true; }
        if(o == null || getClass() != o.getClass())
        { return false; }

        Daytime daytime = (Daytime)o;

        if(!date.equals(daytime.date))
        { return false; }
        if(!periodType.equals(daytime.periodType))
        { return false; }

        return true;
    }

    public int hashCode()
    {
        int result;
        result = date.hashCode();
        result = 31 * result + periodType.hashCode();
        return result;
    }
}
