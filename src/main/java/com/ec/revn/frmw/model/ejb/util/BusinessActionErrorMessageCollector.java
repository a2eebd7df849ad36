/*
 * Accumulates error messages during a business action and writes them into a UserEventResponse at
 * the end. Messages come from SQLExceptions, parsed as Oracle text, or from other exceptions, and
 * an optional prefix is prepended to the message text. fillUserEventResponse joins all short
 * messages and all full messages into one formatted block.
 */
package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BusinessActionErrorMessageCollector {
	private List<BusinessActionErrorMessage> messages = new ArrayList<BusinessActionErrorMessage>();
	
	public void collect(BusinessActionErrorMessage errorMessage){
		messages.add(errorMessage);
	}
	
	public void clear(){
		messages.clear();
	}
	
	public void collectSqlExceptionFromOracle(String messagePrefix, SQLException sqlEx){
		BusinessActionErrorMessage msg = BusinessActionErrorMessage.parseSqlExceptionFromOracle(sqlEx);
		// The prefix is added after parsing, so a prefix such as "[INVENTORY 'A1'] " comes before
		// the parsed Oracle message.
		if (messagePrefix != null) {
			msg.setMessage(messagePrefix + msg.getMessage());
		}
		collect(msg);
	}
	
	public void collectSqlExceptionFromOracle(SQLException sqlEx){
		collectSqlExceptionFromOracle(null, sqlEx);
	}
	
	public void collectException(String messagePrefix, Exception exception){
		BusinessActionErrorMessage errorMessage = new BusinessActionErrorMessage();
		errorMessage.setMessage(exception.getMessage());
		// The detail is the exception's stack trace rendered as text; no error code is set here.
		errorMessage.setStackTrace(ExceptionHelper.getExceptionStackTraceString(exception.getStackTrace()));
		if (messagePrefix != null) {
			errorMessage.setMessage(messagePrefix + errorMessage.getMessage());
		}
		collect(errorMessage);
	}
	
	public void collectException(Exception exception){
		collectException(null, exception);
	}
	
	public void fillUserEventResponse(UserEventResponse response){
		StringBuffer simpleMessages = new StringBuffer();
		StringBuffer fullMessages = new StringBuffer();
		for(BusinessActionErrorMessage msg : messages){
			// Short messages go one per line, and each full message is followed by a blank line.
			simpleMessages.append(msg.getMessage() + '\n');
			fullMessages.append(msg.getFullMessage() + "\n\n");
		}
		// With nothing collected, the response text is left as it is.
		if( simpleMessages.length() > 0 || fullMessages.length() > 0 ){
			response.setText(String.format(BusinessActionErrorMessage.UserEventResponseFormat, 
				response.getText() == null ? "" : response.getText(), 
				simpleMessages.toString(),
				fullMessages.toString()
			));
		}
	}
}
