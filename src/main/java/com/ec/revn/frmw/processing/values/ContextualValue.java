/*
 * Base for values that are computed from a processing context when resolved.
 */
package com.ec.revn.frmw.processing.values;

import com.ec.revn.frmw.processing.ProcessContext;

public abstract class ContextualValue {

	
	public abstract Object resolve(ProcessContext context) throws Exception;


}
