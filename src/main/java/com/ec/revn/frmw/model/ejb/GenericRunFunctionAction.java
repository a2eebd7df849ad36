/*
 * Runs one SQL call taken from the event passed to init and reports the outcome in a
 * UserEventResponse. init must run before execute, which reads the sql, type and valueName
 * parameters, wraps the call in JDBC escape braces, executes it and sets status 0, or status 2
 * with error text when a SQLException occurs.
 */
package com.ec.revn.frmw.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Executes a SQL procedure or function call given in the "sql" parameter.
 * For functions, the string result can be returned as the "returnValue" attribute.
 */
public class GenericRunFunctionAction implements BusinessAction
{
	private static final Logger LOG = Logger.getLogger(GenericRunFunctionAction.class);

	/**
	 * Set by init; execute reads all its parameters from it.
	 */
	protected UserEvent ue = null;

	/**
	 * (non-Javadoc)
	 *
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		String sql = ue.getParameter("sql");
		String procType = ue.getParameter("type");
		String valueName = ue.getParameter("valueName");
		String valueContent = "";

		// No sql parameter returns null rather than a response.
		if (sql == null)
		{
			LOG.debug("NO SQL TO EXECUTE");

			return null;
		}
		
		if (procType == null ) procType = "procedure";

		LOG.debug("executing with this sql:\n" + "\t" + sql);
		
		UserEventResponse response = new com.ec.eccore.controller.event.UserEventResponse();
		
		CallableStatement cstmt = null;
		
		try {
			// Only the exact value function takes this path, so Function runs as a procedure; e.g.
			// call f(1) becomes {?=call f(1)} with its result read as VARCHAR from parameter 1.
			if ( procType.equals("function") ) {
				cstmt = conn.prepareCall("{?=" + sql + "}");
				cstmt.registerOutParameter(1, Types.VARCHAR);
			} 
			else {
				cstmt = conn.prepareCall("{" + sql + "}");
			}	
				
			cstmt.execute();
			
			// valueName only enables the copy; the result is always stored under returnValue.
			if ( procType.equals("function") && valueName != null && valueName.length() > 0 ) {
				valueContent = cstmt.getString(1);
				response.setAttribute("returnValue", valueContent);
			}
			
			response.setStatusCode(0);
			
			LOG.debug("OK response from the execution of sql:\n" + "\t" + sql);
		} catch (SQLException e) {
			LOG.warn("Statement failed ");	

			String msg = e.getMessage();
			// Line breaks become spaces so the error text stays on one line after the ERR-00001
			// prefix.
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			
			response.setStatusCode(2);
			response.setText("ERR-00001: " + msg);
			
			return response;
		}	finally {
			ConnectionFactory.cleanUp(null, cstmt, null);
		}

		return response;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		LOG.debug("xml  = \n" + userEvent.getDocument());
		ue = userEvent;
	}
}
