/*
 * Carries one split key row and one of its split items as plain text values, filled through
 * setters and read back through getters. toString renders every field for logging. Dates and the
 * percentage are kept as strings, so no parsing or range check happens here.
 */
package com.ec.revn.sp.model.ejb;

public class SplitKeyDetails {

	private String splitKeyCode;
	private String splitKeyName;
	/**
	 * Held as text with no enforced format, so every caller must agree on the date layout.
	 */
	private String startDate;
	private String endDate;
	private String splitItemCode;
	private String splitItemName;
	/**
	 * Kept as supplied, with no parsing and no check that it falls within 0 to 100.
	 */
	private String splitPercentage;

	public String getSplitKeyCode() {
		return splitKeyCode;
	}

	public void setSplitKeyCode(String splitKeyCode) {
		this.splitKeyCode = splitKeyCode;
	}

	public String getSplitKeyName() {
		return splitKeyName;
	}

	public void setSplitKeyName(String splitKeyName) {
		this.splitKeyName = splitKeyName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getSplitItemCode() {
		return splitItemCode;
	}

	public void setSplitItemCode(String splitItemCode) {
		this.splitItemCode = splitItemCode;
	}

	public String getSplitItemName() {
		return splitItemName;
	}

	public void setSplitItemName(String splitItemName) {
		this.splitItemName = splitItemName;
	}

	public String getSplitPercentage() {
		return splitPercentage;
	}

	public void setSplitPercentage(String splitPercentage) {
		this.splitPercentage = splitPercentage;
	}

	public String toString() {
		return "SplitKeyDetails [splitKeyCode=" + splitKeyCode
				+ ", splitKeyName=" + splitKeyName + ", startDate=" + startDate
				+ ", endDate=" + endDate + ", splitItemCode=" + splitItemCode
				+ ", splitItemName=" + splitItemName + ", splitPercentage="
				+ splitPercentage + "]";
	}

}
