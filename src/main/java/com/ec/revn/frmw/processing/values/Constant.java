/*
 * Contextual value that always resolves to the object given at construction, ignoring the context
 * apart from requiring it non-null.
 */
package com.ec.revn.frmw.processing.values;

import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.util.Guard;

public class Constant extends ContextualValue {
    private Object value;

    public Constant(Object value) {
        this.value = value;
    }

    /**
     * Leaves value null, so resolve returns null.
     */
    public Constant() {
    }

    @Override
    public Object resolve(ProcessContext context) {
        Guard.ensureArgumentIsNotNull("context", context);
        return value;
    }
}
