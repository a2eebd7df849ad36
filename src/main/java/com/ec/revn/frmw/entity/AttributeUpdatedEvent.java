/*
 * Domain event recording that an attribute, identified by a numeric code and optionally by a name,
 * took a new value on a source object. It takes its timestamp and required source from
 * DomainEventBase, and toString renders all of these in one line for logs.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

public class AttributeUpdatedEvent extends DomainEventBase {

    private String attributeName;
    private int attributeCode;
    private Object newValue;

    public AttributeUpdatedEvent(Object source, int attributeCode, Object newValue) {
        super(source);

        Guard.ensureArgumentIsNotNull("attributeCode", attributeCode);

        this.attributeCode = attributeCode;
        // newValue may be null; toString then prints it as null.
        this.newValue = newValue;
    }

    /**
     * Runs the three-argument constructor first, so the source check happens before the name is
     * set; the shorter constructor leaves the name null.
     */
    public AttributeUpdatedEvent(Object source, int attributeCode, String attributeName, Object newValue) {
        this(source, attributeCode, newValue);

        this.attributeName = attributeName;
    }

    public int getAttributeCode() {
        return attributeCode;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // With code 12, name status, value X and source s this gives Event: updated value of
        // attribute 12('status') to 'X' on object 's'; without a name the parentheses hold 'null'.
        StringBuffer sb = new StringBuffer("Event: updated value of attribute ")
                .append(getAttributeCode())
                .append("('")
                .append(attributeName)
                .append("')")
                .append(" to '")
                .append(getNewValue())
                .append("'")
                .append(" on object '")
                .append(source())
                .append("'");

        return sb.toString();
    }
}
