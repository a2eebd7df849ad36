/*
 * Carries a change to one unit's value on a stream item value, along with whether that unit is the
 * main one. The superclass receives the stream item value, the changed attribute number and the
 * new value.
 */
package com.ec.revn.vo.core.events;

import com.ec.revn.frmw.entity.AttributeUpdatedEvent;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.Value;

public class StreamItemValueUpdatedEvent extends AttributeUpdatedEvent
{
    private Unit updatedUnit;
    private boolean isMainUnit;

    public StreamItemValueUpdatedEvent(StreamItemValue streamItemValue, Unit updatedUnit, Value updatedValue, boolean isMainUnit, int changedAttribute)
    {
        super(streamItemValue, changedAttribute, updatedValue);
        this.updatedUnit = updatedUnit;
        this.isMainUnit = isMainUnit;
    }

    public Unit getUpdatedUnit()
    {
        return updatedUnit;
    }

    public boolean isMainUnit()
    {
        return isMainUnit;
    }

    /**
     * Reports only the unit and the new value; the main-unit flag and the attribute number are
     * left out.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Event: updated value of unit '");
        sb.append(updatedUnit);
        sb.append("' to '");
        sb.append(getNewValue());
        sb.append("'");
        return sb.toString();
    }
}
