/*
 * Contextual value that reads a named attribute from the object held by an ObjectProcessContext.
 * The context passed to resolve must be that type, or an IllegalArgumentException is thrown. The
 * attribute is read by reflection: the method name is 'get' followed by the attribute exactly as
 * stored, so 'Name' calls getName while 'name' calls getname. A missing method yields null rather
 * than an error.
 */
package com.ec.revn.frmw.processing.values;

import com.ec.revn.frmw.processing.ObjectProcessContext;
import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.util.Guard;
import com.ec.revn.util.ObjectHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessingObjectAttributeValue extends ContextualValue {
    private String attribute;

    public ProcessingObjectAttributeValue(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    @Override
    public Object resolve(ProcessContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        ObjectProcessContext objContext = ObjectHelper.as(context, ObjectProcessContext.class);
        if (objContext == null) {
            throw new IllegalArgumentException("Cannot find processing object from context " + context);
        }
        Object processingObject = objContext.getProcessingObject();
        return getAttributeValue(processingObject);
    }

    private Object getAttributeValue(Object processingObject) throws IllegalAccessException, InvocationTargetException {
        Method getMethod = null;
        try {
            // getDeclaredMethod only finds methods declared on the object's own class, not
            // inherited ones, and any lookup exception is swallowed so the result becomes null.
            getMethod = processingObject.getClass().getDeclaredMethod("get" + attribute);
        }catch (Exception e){
            // no getter for the attribute, value resolves to null
        }
        if (getMethod != null) {
            // Exceptions thrown by the getter itself are not caught; they reach the caller wrapped
            // in InvocationTargetException.
            return getMethod.invoke(processingObject);
        }
        return null;
    }
}
