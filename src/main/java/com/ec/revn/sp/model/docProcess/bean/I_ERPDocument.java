/*
 * Read-only view of an ERP document's contract, user, daytime, keys, number, template id and
 * status code.
 */
package com.ec.revn.sp.model.docProcess.bean;

import java.sql.Date;

public interface I_ERPDocument
{

  public String getContractId();


  public String getUser();


  public Date getDaytime();


  public String getExtDocKey();


  public String getPrecedingDocumentKey();


  public String getDocumentNumber();


  public String getContractDocId();


  public String getStatusCode();
}
