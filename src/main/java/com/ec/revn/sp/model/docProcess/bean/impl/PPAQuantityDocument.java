/*
 * Subclass of PPADocument with no added state. The full constructor forwards all thirteen
 * arguments unchanged, and the no-argument constructor leaves every inherited field null.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public class PPAQuantityDocument extends PPADocument
{
  public PPAQuantityDocument(String docStatus, String contractId, Date daytime, Date periodFromDate, 
                             Date periodToDate, String currAction, String contractDocId, 
                             Date documentDate, String precDocKey, String deliveryPointId,
                             String customerId, String sourceNodeId, String user)
  {
    super(docStatus, contractId, daytime, periodFromDate, periodToDate, currAction,
          contractDocId, documentDate, precDocKey, deliveryPointId, customerId,
          sourceNodeId, user);
  }
  
  public PPAQuantityDocument() {}


}
