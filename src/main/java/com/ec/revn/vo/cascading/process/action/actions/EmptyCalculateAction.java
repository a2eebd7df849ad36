/*
 * Stream item action for the cascade whose run step does nothing, leaving the item's value, the
 * context and the log unchanged.
 */
package com.ec.revn.vo.cascading.process.action.actions;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.process.action.SIActionBase;

/** Empty implementation of stream item calculation action */
public class EmptyCalculateAction extends SIActionBase {

	public EmptyCalculateAction(ECObjectReference siReference) {
		super(siReference);
	}

	@Override
	public void run(CascadeProcessContext context) {
		// do nothing
	}
}
