/*
 * Processing context that carries one object being processed on top of a parent context. It holds
 * no named values of its own, so name lookups fall through to the parent. Logging is delegated to
 * the parent's log writer.
 */
package com.ec.revn.frmw.processing;

import com.ec.revn.frmw.logging.IRevenueLogWriter;
import com.ec.revn.util.Guard;

public class ObjectProcessContext extends ProcessContext {
    private Object obj;

    public ObjectProcessContext(ProcessContext parent, Object obj) {
        super(parent);

        // super(parent) must run first in Java, so the parent is stored before these checks reject
        // a null argument.
        Guard.ensureArgumentIsNotNull("parent", parent);
        Guard.ensureArgumentIsNotNull("obj", obj);

        this.obj = obj;
    }

    /**
     * Returning null makes the inherited get(name) fall through to the parent.
     */
    @Override
    public Object getLocal(String name) throws Exception {
        return null;
    }

    public Object getProcessingObject() {
        return obj;
    }

    @Override
    public IRevenueLogWriter getLogWriter() {
    	return this.getParent().getLogWriter();
    }


}
