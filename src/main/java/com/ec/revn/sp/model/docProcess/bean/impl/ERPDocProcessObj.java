/*
 * Holder implementing I_ERPDocProcessObj. It stores a run status, log item number and
 * I_ERPDocument as given and returns them unchanged, like DocProcessObj but typed to the ERP
 * document interface.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import com.ec.revn.sp.model.docProcess.bean.I_ERPDocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.I_ERPDocument;

public class ERPDocProcessObj implements I_ERPDocProcessObj
{
  private String runStatus;

  private int logItemNo;

  private I_ERPDocument record;
  
  
  /*
   * setters of member fields
   */
  public void setRunStatus(String runStatus)
  {
    this.runStatus = runStatus;
  }


  public void setLogItemNo(int logItemNo)
  {
    this.logItemNo = logItemNo;
  }

  
  public void setERPDocument(I_ERPDocument record)
  {
    this.record = record; 
  }

  
  /*
   * getters of member fields
   */
  public I_ERPDocument getERPDocument()
  {
    return record;    
  }
  

  public int getLogItemNo()
  {
    return logItemNo;
  }


  public String getRunStatus()
  {
    return runStatus;
  }

  
  /**
   * These values are independent of the String runStatus field, and nothing here converts between
   * them.
   */
  public enum RunStatus
  {
    ERROR, WARNING, SUCCESS, IGNORE;   
  }
  
}
