/*
 * Describes a span of dates at one period granularity and walks through it. The constructor wraps
 * each bound in a Daytime of the period's type and leaves a missing bound as null, so the period
 * is open on that side. next advances a daytime by one step. range starts at the start bound and
 * calls next until it returns null, so it needs both bounds.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.util.Guard;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Period
{
    private Daytime startDate;
    private Daytime endDate;
    private PeriodType type;

    public Period(Date startDate, Date endDate, PeriodType type)
    {
        Guard.ensureArgumentIsNotNull("type", type);
        this.startDate = startDate == null ? null : new Daytime(startDate, type);
        this.endDate = endDate == null ? null : new Daytime(endDate, type);
        this.type = type;
    }

    public Daytime getStartDate()
    {
        return startDate;
    }

    public Daytime getEndDate()
    {
        return endDate;
    }

    public PeriodType getType()
    {
        return type;
    }

    /**
     * Returns the next moment within the period after the moment specified.
     *
     * @param daytime The moment for which the next moment should be retrieved
     *
     * @return The next moment, or null if there is no next moment
     */
    public Daytime next(Daytime daytime)
    {
        Guard.ensureArgumentIsNotNull("daytime", daytime);

        if (daytime.getPeriodType() != this.getType()) throw new IllegalArgumentException("Specified daytime has a different period type");

        Date date = daytime.getDate();
        // The end bound is compared before stepping, so a day that lands exactly on the end is
        // still returned. Example: a Day period from Jan 1 to Jan 3 gives Jan 1, Jan 2 and Jan 3.
        // A Month period from Jan 15 to Feb 10 gives Jan 15 and Feb 15.
        if (this.getEndDate() != null && date.compareTo(this.getEndDate().getDate()) >= 0) return null;
        // A date before the start is moved to the start and then stepped. For a Day period
        // starting Jan 5, next(Jan 1) gives Jan 6, not Jan 5.
        if (this.getStartDate() != null && date.compareTo(this.getStartDate().getDate()) < 0) date = this.getStartDate().getDate();

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        switch (this.getType())
        {
            case Day:
                c.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Month:
                c.add(Calendar.MONTH, 1);
                break;
            // A forecast month steps by one calendar month, the same as Month.
            case ForecastMonth:
                c.add(Calendar.MONTH, 1);
                break;
        }
        return new Daytime(c.getTime(), getType());
    }

    public List<Daytime> range()
    {
        // Without both bounds the loop below has no starting point and no stopping point.
        if (this.getEndDate() == null || this.getStartDate() == null) throw new IllegalStateException("This period is an open period");

        Daytime d = getStartDate();

        List<Daytime> range = new LinkedList<Daytime>();
        while (d != null)
        {
            range.add(d);
            d = next(d);
        }
        return range;
    }

}
