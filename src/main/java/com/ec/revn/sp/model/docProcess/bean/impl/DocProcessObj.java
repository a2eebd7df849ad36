/*
 * Plain holder implementing I_DocProcessObj. The setters store a run status, log item number and
 * Document, and the getters return them as stored, with no checks.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import com.ec.revn.sp.model.docProcess.bean.I_DocProcessObj;

public class DocProcessObj implements I_DocProcessObj
{
  private String runStatus;

  private int logItemNo;

  private Document record;
  
  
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

  
  public void setDocument(Document record)
  {
    this.record = record; 
  }

  
  /*
   * getters of member fields
   */
  public Document getDocument()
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
   * runStatus is a free String, so nothing in this class ties it to these values.
   */
  public enum RunStatus
  {
    ERROR, WARNING, SUCCESS, IGNORE;   
  }
  
}
