/*
 * Contract for a processing record that carries one Document together with its run status and log
 * item number, each set and read independently.
 */
package com.ec.revn.sp.model.docProcess.bean;

import com.ec.revn.sp.model.docProcess.bean.impl.Document;

public interface I_DocProcessObj
{
  /*
   * setters of member fields
   */
  public void setRunStatus(String runStatus);
  public void setLogItemNo(int logItemNo);
  public void setDocument(Document doc);

  /*
   * getters of member fields
   */
  public Document getDocument();
  public int getLogItemNo();    
  public String getRunStatus();
}
