/*
 * Holds one error's message, numeric code and trailing detail text, stripping carriage returns
 * when they are set, and parses Oracle SQLException text into these parts. UserEventResponseFormat
 * lays out the existing text, the messages and the details, separated by blank lines and dashed
 * rules.
 */
package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.SQLException;

public class BusinessActionErrorMessage {
	public static String UserEventResponseFormat = "%s\n\n%s\n\n------- \n%s\n-------\n";

	private String message;
	private Integer errorCode;
	private String stackTrace;

	public static BusinessActionErrorMessage parseSqlExceptionFromOracle(
			SQLException sqlEx) {
		BusinessActionErrorMessage msg = new BusinessActionErrorMessage();
		msg.setErrorCode(sqlEx.getErrorCode());
		int firstLineStart = sqlEx.getMessage().indexOf("ORA-");
		int firstLineEnd = sqlEx.getMessage().indexOf("\nORA-");
		// When the first "\nORA-" is the break just before the first code, as in "x\nORA-1:
		// a\nORA-2: b", the search restarts from the code to find the next line.
		if (firstLineEnd == firstLineStart - 1) {
			firstLineEnd = sqlEx.getMessage().indexOf("\nORA-", firstLineStart);
		}
		if (firstLineEnd > 0) {
			firstLineStart = sqlEx.getMessage().indexOf(':', firstLineStart);
			String errorMsg = sqlEx.getMessage()
					.substring(firstLineStart + 1, firstLineEnd).trim()
					.replace("\r", "");
			msg.setMessage(errorMsg);
			msg.setStackTrace(sqlEx.getMessage().substring(firstLineEnd + 1)
					.trim().replace("\r", ""));
		} else {
			// Without a second ORA- line, the whole text becomes the message and the detail stays
			// null.
			msg.setMessage(sqlEx.getMessage());
		}
		return msg;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message == null ? null : message.replace("\r", "");
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace == null ? null : stackTrace.replace("\r",
				"");
	}

	/**
	 * Rebuilds an Oracle-style line from the code, message and detail.
	 */
	public String getFullMessage() {
		return String.format("ORA-%s: %s\n%s", getErrorCode(), getMessage(),
				getStackTrace());
	}

	/**
	 * Keeps any existing response text in front of this message and its detail.
	 */
	public void fillUserEventResponse(UserEventResponse response) {
		response.setText(String.format(UserEventResponseFormat,
				response.getText() == null ? "" : response.getText(), getMessage(),
				getStackTrace()));
	}
}
