/*
 * Abstract base that holds the four identifiers a document calculation works from: document key,
 * daytime, contract ID and contract document ID. The constructor sets all four once, and protected
 * getters read them.
 */
package com.ec.revn.sp.model.calculation;

public abstract class CalculateObject {
	
	/**
	 * These empty-string defaults are always overwritten by the constructor, so a null argument
	 * leaves the field null.
	 */
	protected String contractID = "";
	protected String contractDocID = "";
	protected String documentKey = "";
	protected java.sql.Date daytime;
	
	protected CalculateObject(String _documentKey, java.sql.Date _daytime ,String _contractID, String _contractDocID) {
		this.documentKey = _documentKey;
		this.daytime = _daytime;
		this.contractID = _contractID;
		this.contractDocID = _contractDocID;
	}
	
	protected String getDocumentKey() {
		return this.documentKey;
	}
	
	protected java.sql.Date getDaytime() {
		return this.daytime;
	}
	
	protected String getContractID() {
		return this.contractID;
	}
	
	protected String getContractDocID() {
		return this.contractDocID;
	}

}
