package com.ec.revn.sp.model.docProcess.bean;

/**
 * Pairs an I_ERPDocument with the run status and log item number of its processing.
 */
public interface I_ERPDocProcessObj
{
  /*
   * setters of member fields
   */
  public void setRunStatus(String runStatus);
  public void setLogItemNo(int logItemNo);
  public void setERPDocument(I_ERPDocument erpDoc);

  /*
   * getters of member fields
   */
  public I_ERPDocument getERPDocument();
  public int getLogItemNo();    
  public String getRunStatus();
}
