/*
 * Base for domain events that stamps each one with its creation time and a required source object,
 * both fixed in the constructor and returned through the IDomainEvent accessors.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

import java.util.Date;

public abstract class DomainEventBase implements IDomainEvent {

    private Date _eventTime;
    private Object _source;

    protected DomainEventBase(Object source) {
        Guard.ensureArgumentIsNotNull("source", source);

        // The time is taken when the constructor runs, so it records when the event object was
        // built, not when it is handled.
        this._eventTime = new Date();
        this._source = source;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it changes this event's
     * time.
     */
    public Date time() {
        return this._eventTime;
    }

    public Object source() {
        return this._source;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Event: from '")
                .append(this._source)
                .append("' at ")
                .append(this._eventTime);

        return sb.toString();
    }

}
