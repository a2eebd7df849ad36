/*
 * Runs the inherited SQL action, then turns the function's returnValue into the response text and
 * a status code. Text starting with WARNING gives 1, text starting with ERROR gives 2, and
 * anything else, or no value, gives 0.
 */
package com.ec.revn.frmw.model.ejb;

import com.ec.eccommon.genericmodel.model.ejb.GenericRunSqlAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;

public class RunSqlFunctionBusinessAction extends GenericRunSqlAction{
	
	@Override
	public Object execute(Connection transConn)
			throws BusinessActionExecuteException {

		UserEventResponse response = (UserEventResponse) super.execute(transConn);
		String functionResult = (String)response.getAttribute("returnValue");
		
		if (functionResult != null) {
			response.setText(functionResult);
			// The prefix match ignores case, so "Error: no rows" gives status 2.
			if (functionResult.toLowerCase().startsWith("WARNING".toLowerCase())) {
				response.setStatusCode(1);
			} else if (functionResult.toLowerCase().startsWith("ERROR".toLowerCase())) {
				response.setStatusCode(2);
			} else {
				response.setStatusCode(0);
			}
		} else {
			// With no return value, the response text stays as the parent action left it.
			response.setStatusCode(0);
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Response from the execution is OK");
			}
		}
		
		return response;
	}
	
}
