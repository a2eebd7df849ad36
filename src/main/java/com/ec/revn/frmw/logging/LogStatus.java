/*
 * Overall states of a log record; DbLogWriter sends getCode() to the database, using Unknown on
 * creation.
 */
package com.ec.revn.frmw.logging;

public enum LogStatus {
	Running("RUNNING"),
	Warning("WARNING"),
	Error("ERROR"),
	Success("SUCCESS"),
	Unknown("UNKNOWN");
	
	private String code;
	private LogStatus(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
}
