/*
 * Abstract base that holds the fields shared by processed documents: contract, action, template,
 * preceding key, user, status, customer, source node and dates. The full constructor sets every
 * field except documentKey, which is assigned only through setDocumentKey. The no-argument
 * constructor leaves every field null.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public abstract class Document
{
  /**
   * Fields are package-private, so subclasses and other code in this package read and write them
   * directly, bypassing the accessors.
   */
  String contractId;
    
  String currAction;
  
  String contractDocId;
  
  String precDocKey;
    
  String user;
  
  String documentKey;
  
  String docStatus;

  String customerId;
  
  String sourceNodeId;
  
  Date daytime;
  
  Date documentDate;
   
  
  public Document(String docStatus, String contractId, Date daytime, String currAction, String contractDocId, 
                  Date documentDate, String precDocKey, String user, String customerId, String sourceNodeId)
  {
    this.docStatus = docStatus;
    this.contractId = contractId;
    this.customerId = customerId;
    this.daytime = daytime;
    this.currAction = currAction;
    this.contractDocId = contractDocId;
    this.documentDate = documentDate;
    this.precDocKey = precDocKey;
    this.user = user;
    this.sourceNodeId = sourceNodeId;
  }
  
  
  /**
   * PeriodDocument's no-argument constructor, and through it the PPA subclasses, reach this
   * constructor, so their fields stay null until set.
   */
  public Document() {}

  
  public String getCustomerId()
  {
    return customerId;
  }


  public String getContractId()
  {
    return contractId;
  }


	public String getCurrAction() {	
		return currAction;
	}

	public String getContractDocId() {
		return contractDocId;
	}
	
	public String getPrecDocKey() {
		return precDocKey;
	}
	
	public String getUser() {
		return user;
	}

	
  public void setUser(String user)
  {
    this.user = user;
  }

	
	public String getDocumentKey() {
		return documentKey;
	}


  public Date getDaytime()
  {
    return daytime;
  }


  public Date getDocumentDate()
  {
    return documentDate;
  }


  public void setContractId(String contractId)
  {
    this.contractId = contractId;
  }  

  
  public void setDocumentKey(String docKey)
  {
    this.documentKey = docKey; 
  }


  public String getDocStatus()
  {
    return docStatus;
  }


  public String getSourceNodeId()
  {
    return sourceNodeId;
  }  
}
