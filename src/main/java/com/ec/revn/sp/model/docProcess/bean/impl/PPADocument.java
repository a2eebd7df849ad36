/*
 * Period document with no fields of its own. Its full constructor passes every argument to
 * PeriodDocument in the same order, and its empty constructor leaves all fields null.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public class PPADocument extends PeriodDocument
{

  public PPADocument(String docStatus, String contractId, Date daytime, Date periodFromDate, 
                     Date periodToDate, String currAction, String contractDocId, 
                     Date documentDate, String precDocKey, String deliveryPointId,
                     String customerId, String sourceNodeId, String user)
  {
    super(docStatus, contractId, daytime, periodFromDate, periodToDate, currAction,
          contractDocId, documentDate, precDocKey, deliveryPointId, customerId,
          sourceNodeId, user);
  }
  
  public PPADocument() {}

}
