/*
 * Adds a cargo number, parcel number, generated document key and loading port to the common
 * Document fields. The constructor hands the shared fields to Document in that class's own
 * argument order.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public class CargoDocument extends Document
{
  String cargoNo;

	String parcelNo;

	/**
	 * qtyType and allocNo are not set by the constructor, so they stay null and 0 unless code in
	 * this package assigns them.
	 */
	String qtyType;

  String genDocKey;
	
	String loadingPortId;
	
	int allocNo;


  public CargoDocument(String docStatus, String contractId, String cargoNo, String parcelNo, Date daytime, 
                       String currAction, String contractDocId, Date documentDate, String genDocKey,
                       String precDocKey, String loadingPortId, String customerId, String sourceNodeId, String user)
  {
    // Arguments are reordered here, because Document takes user before customerId and
    // sourceNodeId.
    super(docStatus, contractId, daytime, currAction, contractDocId, documentDate, precDocKey, user, customerId, sourceNodeId);    
    this.cargoNo = cargoNo;
    this.parcelNo = parcelNo;
    this.genDocKey = genDocKey;
    this.loadingPortId = loadingPortId;
  }

	public String getParcelNo() {
		return parcelNo;
	}

	public void setParcelNo(String parcelNo) {
		this.parcelNo = parcelNo;
	}

	public String getCargoNo() {
		return cargoNo;
	}

	/**
	 * The parameter is named cargoName but is stored as the cargo number.
	 */
	public void setCargoNo(String cargoName) {
		this.cargoNo = cargoName;
	}


  public String getGenDocKey()
  {
    return genDocKey;
  }


  public enum Column
  {
    DAYTIME, CONTRACT_ID, CONTRACT_CODE, CONTRACT_NAME, CARGO_NO, PARCEL_NO, COMMENTS, SAVED_DOC_SETUP_ID,
    FINANCIAL_CODE, CONTRACT_AREA_CODE, PRICING_CURRENCY_ID, DOC_DATE, DOC_STATUS, GEN_DOC_KEY,
    ACTION, PREC_DOC_KEY, LOADING_PORT_ID, CUSTOMER_ID, SOURCE_NODE_ID 
  } 
    
    public String getLoadingPortId() {
  		return loadingPortId;
  	}

  	public void setLoadingPortId(String loadingPortId) {
  		this.loadingPortId = loadingPortId;
  	}
}
