package com.ec.revn.frmw.logging;

import java.sql.Date;

/**
 * One item written to a revenue log: its numbers, text, caller and attributes. A writer that
 * keeps no log records gives -1 for both numbers.
 */
public class LogItem {

	private Long logNumber;
	private Long logItemNumber;
	private String text;
	private String className;
	private String methodName;
	private String[] stringAttributes;
	private Date[] dateAttributes;

	public LogItem(Long logNumber, Long logItemNumber) {
		this.logNumber = logNumber;
		this.logItemNumber = logItemNumber;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setStringAttributes(String[] stringAttributes) {
		this.stringAttributes = stringAttributes;
	}

	public void setDateAttributes(Date[] dateAttributes) {
		this.dateAttributes = dateAttributes;
	}
}
