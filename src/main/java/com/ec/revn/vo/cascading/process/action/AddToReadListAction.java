/*
 * Queues one stream item's value for loading. run asks the context's value collection to require
 * the item's object ID, and a later retrieval action fetches all queued values at once.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.CascadeProcessContext;

public class AddToReadListAction extends SIActionBase {

	protected AddToReadListAction(ECObjectReference siReference) {
		super(siReference);
	}

	public void run(CascadeProcessContext context) {
		context.getValues().require(getSiReference().getObjectID());
	}
	
	public String toString(){		
		StringBuffer sb = new StringBuffer("Cascade action - add stream item '" + getSiReference().getObjectCode() + "' to read list");
		return sb.toString();
		
	}

}
