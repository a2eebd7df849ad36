/*
 * Minimal event contract exposing a timestamp and the object that raised the event.
 */
package com.ec.revn.frmw.entity;

import java.util.Date;

public interface IDomainEvent {

    public Date time();
    public Object source();

}
