/*
 * Ordered, changeable list of domain events, backed by a linked list that is copied at
 * construction. readerMode returns a separate copy whose add throws, but removeFirst and clear
 * still change that copy, and neither list sees later changes to the other. Events are read in
 * insertion order through first, removeFirst and the iterator, or filtered by type with
 * findEvents.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventList implements Iterable<IDomainEvent> {

    private List<IDomainEvent> events;
    private boolean readerMode;

    protected EventList(boolean readerMode, List<IDomainEvent> events) {
        if (events != null) {
            // Copies the given list, so later changes to the caller's list do not reach this one.
            this.events = new LinkedList<IDomainEvent>(events);
        }
        else {
            this.events = new LinkedList<IDomainEvent>();
        }
        this.readerMode = readerMode;
    }

    public EventList() {
        this(false, null);
    }

    /**
     * The read-only copy is a snapshot; events added to this list afterwards do not appear in it.
     */
    public EventList readerMode() {
        return new EventList(true, this.events);
    }

    public void add(IDomainEvent event) {
        guardReadonly();

        Guard.ensureArgumentIsNotNull("event", event);
        this.events.add(event);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public IDomainEvent first() {
        if (this.events.size() > 0) {
            return this.events.get(0);
        }
        return null;
    }

    public IDomainEvent removeFirst() {
        if (this.events.size() > 0) {
            return this.events.remove(0);
        }
        return null;
    }

    public <T extends IDomainEvent> List<T> findEvents(Class<T> eventType) {
        List<T> events = new LinkedList<T>();

        for (IDomainEvent e : this.events) {
            if (eventType.isInstance(e)) {
                // The cast holds because isInstance has just checked the type; instances of
                // subclasses of eventType match too.
                events.add((T) e);
            }
        }

        return events;
    }

    public void clear() {
        this.events.clear();
    }

    private void guardReadonly() {
        if (this.readerMode) {
            throw new IllegalStateException("The event list is readonly");
        }
    }

    @Override
    public Iterator<IDomainEvent> iterator() {
        // Removal through this iterator is not blocked in reader mode.
        return this.events.listIterator();
    }

}
