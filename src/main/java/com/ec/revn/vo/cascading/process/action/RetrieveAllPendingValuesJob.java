/*
 * Loads every value queued by earlier read-list actions in one call on the context's value
 * collection. DefaultActionProvider adds it once, after all read requests.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.vo.cascading.CascadeProcessContext;

public class RetrieveAllPendingValuesJob extends Action {

	public void run(CascadeProcessContext context) {
		context.getValues().retrieveAll();
	}
	
	public String toString(){		
		StringBuffer sb = new StringBuffer("Cascade action - retrieves all pending values in read list");
		return sb.toString();
		
	}
	

}
