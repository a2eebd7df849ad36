/*
 * Calls a database procedure or function named by the event's procedure parameter. Positional
 * arguments come from the parameters arg1, arg2 and so on, and each one is bound as a date, a
 * number or a string, whichever parses first. Success sets status 0; an SQL failure sets status 2
 * with the database message as text.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PostProcessBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(PostProcessBusinessAction.class);
	/**
	 * Accepts only dotted identifiers, optionally followed by a parenthesised list of ?
	 * placeholders; pkg.proc(?, ?) matches, proc(1) does not. The name is joined directly into the
	 * call text, so no other shape gets through.
	 */
	private static final Pattern PROCEDURE_PATTERN = Pattern.compile(
			"\\s*[A-Za-z_][\\w$#]*(\\s*\\.\\s*[A-Za-z_][\\w$#]*)*\\s*(\\(\\s*(\\?\\s*(,\\s*\\?\\s*)*)?\\))?\\s*");
	protected UserEvent ue = null;


    /**
     * Method executes the Post Process business action logic.
     * Build a call to the desired procedure, run it and return the UserEventResponse.
     * Set arguments according to given input.
     *
	 *
     * @return  A UserEventResponse determining the status of the save operation.
	 *
     * @throws	BusinessActionExecuteException
     */
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException{
		
		UserEventResponse response = new UserEventResponse();
		
		boolean isdebug = LOG.isDebugEnabled();
		CallableStatement cstmt = null;		
		try {
			String procedure = ue.getParameter("procedure");
			if (procedure == null || !PROCEDURE_PATTERN.matcher(procedure).matches()) {
				LOG.warn("Invalid procedure name");
				response.setStatusCode(2);
				response.setText("Invalid procedure name");
				return response;
			}
			String type = ue.getParameter("type");
			// i is both the JDBC parameter index and the number in the arg parameter name; for a
			// function, index 1 holds the return value, so reading starts at arg2.
			int i = 1;
			if ("function".equalsIgnoreCase(type)){
				cstmt = conn.prepareCall("{?= call "+procedure+"}");
				cstmt.registerOutParameter(i, Types.VARCHAR);				
				i++;	
			} else {
				cstmt = conn.prepareCall("{call "+procedure+"}");
			}
			
			// The loop ends at the first missing arg parameter, so arguments after a gap are never
			// bound.
			while (true) {
				String arg = ue.getParameter("arg"+i);
				if (isdebug)
					LOG.debug("Found arg"+i+": "+arg);
				if (arg == null) {
					if (isdebug)
						LOG.debug("No more args, exit loop...");
					break;
				}				
				try {
					// A value is bound as a date if DateHelper parses it, otherwise as a double,
					// otherwise as a string; for example 12.5 becomes a double and ABC a string.
					Date daytime = DateHelper.toDate(arg);
					cstmt.setDate(i, daytime);
					i++;				
				} catch (ParseException pe) {
					if (isdebug)
						LOG.debug(arg+" could not be parsed as isodaytime...");
					try {
						double numb = Double.parseDouble(arg);
						cstmt.setDouble(i, numb);
						i++;
					} catch (NumberFormatException ne) {
						if (isdebug)
							LOG.debug(arg+" could not be parsed as double...");
						if (isdebug)
							LOG.debug("Using "+arg+" as string...");
						cstmt.setString(i, arg);
						i++;
					}
				}				
			}			
			cstmt.execute();
			
			response.setStatusCode(0);		
		} catch (SQLException e) {			
			LOG.warn("Statement failed ");
			String msg = e.getMessage();
			// Line breaks are replaced with spaces so the error text stays on one line.
			msg = msg.replace('\n',' ');
			msg = msg.replace('\r',' ');
			response.setStatusCode(2);
			response.setText(msg);
		} finally {
			ConnectionFactory.cleanUp(null,cstmt,null);
		}
		return response;
	}
	 
    /**
     * Method will store the UserEvent.
     *
     * @param   	userEvent	The user event that will be analyzed in the execute
     *                   		method.
     * @throws		UnableToMakeBusinessAction
     */		
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
	
}
