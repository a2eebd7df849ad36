/*
 * Plain holder for one log record: its number and category are fixed at construction, while
 * description and status can be set later.
 */
package com.ec.revn.frmw.logging;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class Log {
	private Long logNumber;
	private String description;
	private String category;
	/**
	 * Holds the status as plain text rather than as a LogStatus value.
	 */
	private String status;		
	private List<String> stringProperties;
	private List<Integer> integerProperies;
	private List<Date> dateProperies;
	
	/**
	 * The three property lists start empty, and the getters hand out these same lists, so callers
	 * fill them in place.
	 */
	public Log(Long logNumber, String category) {
		this.logNumber = logNumber;
		this.category = category;
		this.stringProperties = new ArrayList<String>();
		this.integerProperies = new ArrayList<Integer>();
		this.dateProperies = new ArrayList<Date>();
	}
	
	public Long getLogNumber() {
		return logNumber;
	}	
	
	public String getDescription() {
		return description;
	}	
	public void setDescription(String description) {
		this.description = description;
	}	
	
	public String getCategory() {
		return category;
	}
	
	public String getStatus() {
		return status;
	}	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public List<String> getStringProperties() {
		return stringProperties;
	}
	
	public List<Integer> getIntegerProperies() {
		return integerProperies;
	}
	
	public List<Date> getDateProperies() {
		return dateProperies;
	}
}
