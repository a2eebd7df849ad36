/*
 * Severity levels for single log items, each carrying the code text passed to CreateLogItem.
 */
package com.ec.revn.frmw.logging;

public enum LogItemStatus {
	Debug("DEBUG"),
	Info("INFO"),
	Warning("WARNING"),
	Error("ERROR");
	
	private String code;
	private LogItemStatus(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
}
