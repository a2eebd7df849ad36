/*
 * Forces each concrete key class to define its own equals and hashCode.
 */
package com.ec.revn.frmw.entity;

public abstract class EntityKey {
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
