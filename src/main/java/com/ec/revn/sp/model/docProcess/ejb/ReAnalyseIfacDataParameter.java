/*
 * Mutable holder for the contract, contract area, business unit and user ids. The re-analysis
 * beans bind these in that order as the four procedure arguments.
 */
package com.ec.revn.sp.model.docProcess.ejb;

public class ReAnalyseIfacDataParameter {
	private String contractID;
	private String contractAreaID;
	private String businessUnitID;
	private String userID;

	/**
	 * Leaves all four ids null until the setters fill them.
	 */
	public ReAnalyseIfacDataParameter() {
		super();
	}
	
	public ReAnalyseIfacDataParameter(String contractID,
			String contractAreaID, String businessUnitID, String userID) {
		super();
		this.contractID = contractID;
		this.contractAreaID = contractAreaID;
		this.businessUnitID = businessUnitID;
		this.userID = userID;
	}

	public String getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(String businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public String getContractID() {
		return contractID;
	}
	public void setContractID(String contractID) {
		this.contractID = contractID;
	}
	public String getContractAreaID() {
		return contractAreaID;
	}
	public void setContractAreaID(String contractAreaID) {
		this.contractAreaID = contractAreaID;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
}
