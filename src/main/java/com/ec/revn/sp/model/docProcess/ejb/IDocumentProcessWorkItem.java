/*
 * Contract for one unit of document work, taking a record, log item number, nav id and log
 * parameter.
 */
package com.ec.revn.sp.model.docProcess.ejb;

public interface IDocumentProcessWorkItem {

	public Object newTransaction(Object o, int itemNo, String navId, String logParm) 
	throws Exception;
		
	
}
