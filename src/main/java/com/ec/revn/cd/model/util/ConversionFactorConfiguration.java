/*
 * Holds a dom4j element with an object id, end date and daytime as strings, filled through setters
 * after either constructor; setDaytime alone keeps the earliest value seen across calls rather
 * than the last one.
 */
package com.ec.revn.cd.model.util;

import com.ec.eccore.util.date.DateHelper;

import java.text.ParseException;

import org.dom4j.Element;

public class ConversionFactorConfiguration {
	
	public ConversionFactorConfiguration(Element object) {
		super();
		this.object = object;
	}
	
	/**
	 * Create an unintialized object
	 */
	public ConversionFactorConfiguration() {
		super();
	}
	private String objectId = null;
	private String endDate = null;
	private String daytime = null;
	Element object;
	
	/**
	 * @return the object
	 */
	public Element getObject() {
		return object;
	}
	public void setObject(Element object) {
		this.object = object;
	}
	
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getDaytime() {
		return daytime;
	}
	/** Keeps the earliest daytime that has been set */
	public void setDaytime(String daytime) {
		try {
			// The first value is stored as given, without being parsed.
			if (getDaytime() == null)
				this.daytime = daytime;
			else {
				// A later value replaces the stored one only if it is strictly earlier, so an
				// equal time keeps the current value.
				if (DateHelper.toCalendar(this.daytime).after(DateHelper.toCalendar(daytime))) {
					this.daytime = daytime;
				}
			}
		} catch (ParseException e) {
			// If either value fails to parse, the error surfaces unchecked and names the new
			// input.
			throw new IllegalArgumentException("Invalid daytime: " + daytime, e);
		}
	}
	
}
