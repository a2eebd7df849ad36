/*
 * Entity key wrapping one non-null value, with equality and hashing taken from that value.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

public class SimpleEntityKey<T> extends EntityKey {
    private static final int classNameHashCode = SimpleEntityKey.class.getName().hashCode();

    private T keyValue;

    public SimpleEntityKey(T keyValue) {
        Guard.ensureArgumentIsNotNull("keyValue", keyValue);

        this.keyValue = keyValue;
    }

    public T getKeyValue() {
        return keyValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // SimpleEntityKey holding the same value.
        if (o == null || getClass() != o.getClass()) return false;

        SimpleEntityKey that = (SimpleEntityKey) o;

        if (!keyValue.equals(that.keyValue)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Seeds with the hash of the class name so the result differs from the bare value's hash;
        // for a value v it is 31 times the seed plus v.hashCode(), wrapping on int overflow.
        int result = classNameHashCode;
        result = 31 * result + keyValue.hashCode();
        return result;
    }
}
