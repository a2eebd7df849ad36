/*
 * Base class for a chain of processing contexts, in which each context may hold named values and a
 * log writer.
 */
package com.ec.revn.frmw.processing;

import com.ec.revn.frmw.logging.IRevenueLogWriter;

public abstract class ProcessContext {
    private ProcessContext parent;

    public ProcessContext(ProcessContext parent) {
        this.parent = parent;
    }

    public ProcessContext() {
    }

    /**
     * Looks in this context first and then in the direct parent's own values only; a grandparent
     * is not consulted, because the parent's getLocal is called rather than its get.
     */
    public Object get(String name) throws Exception {
        Object val = getLocal(name);
        if (val == null) {
            if (parent != null) {
                val = parent.getLocal(name);
            }
        }
        return val;
    }

    public ProcessContext getParent() {
        return parent;
    }

    public abstract Object getLocal(String name) throws Exception;
    public abstract IRevenueLogWriter getLogWriter();

}
