package com.ec.revn.frmw.processing.values;

import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.util.Guard;

/**
 * A named parameter of the running process, such as a journal mapping parameter, looked up in
 * the process context when resolved.
 */
public class ParameterValue extends ContextualValue {
    private String parameterName;

    public ParameterValue(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Resolves through ProcessContext.get, so a name the context does not hold locally is looked
     * up in its parent.
     */
    @Override
    public Object resolve(ProcessContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        return context.get(parameterName);
    }
}
