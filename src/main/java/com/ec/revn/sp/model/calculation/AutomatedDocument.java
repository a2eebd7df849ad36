/*
 * Carries one document's identity from CalculateObject plus a payment term ID and a calendar
 * collection ID. Both stay null until the package-level setters assign them, and the public
 * getters read them back.
 */
package com.ec.revn.sp.model.calculation;

public class AutomatedDocument extends CalculateObject {
	
	/**
	 * Null until setPaymentTermID is called; nothing in this class assigns it otherwise.
	 */
	protected String paymentTermID = null;
	protected String calendarCollID = null;
	
	protected AutomatedDocument(String _documentKey, java.sql.Date _daytime, String _contractID, String _contractDocID) {
		super(_documentKey, _daytime, _contractID, _contractDocID);
	}
	
	protected void setPaymentTermID(String _paymentTermID) {
		this.paymentTermID = _paymentTermID;
	}

	protected void setCalendarCollID(String _calendarCollID) {
		this.calendarCollID = _calendarCollID;
	}

	public String getPaymentTermID() {
		return paymentTermID;
	}

	public String getCalendarCollID() {
		return calendarCollID;
	}
	
	
	
}
