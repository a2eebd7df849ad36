/*
 * Extends Document with a period start date, a period end date and a delivery point. The
 * constructor forwards the shared fields to Document, moving user ahead of customerId and
 * sourceNodeId, and then sets its own three fields.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public class PeriodDocument extends Document
{
  Date periodFromDate; 
	
  Date periodToDate;

  String deliveryPointId;

  public PeriodDocument(String docStatus, String contractId, Date daytime, Date periodFromDate,
                        Date periodToDate, String currAction, String contractDocId, Date documentDate,
                        String precDocKey, String deliveryPointId, String customerId, 
                        String sourceNodeId, String user)
  {  
    super(docStatus, contractId, daytime, currAction, contractDocId, 
          documentDate, precDocKey, user, customerId, sourceNodeId);        
    // Either date may be null, and the class stores whatever it receives without comparing the two
    // dates.
    this.periodFromDate = periodFromDate;
    this.periodToDate = periodToDate;
    this.deliveryPointId = deliveryPointId;    
  }

  
  public PeriodDocument() {}


	public Date getPeriodFromDate() {
		return periodFromDate;
	}

  public void setPeriodFromDate(Date periodFromDate)
  {
    this.periodFromDate = periodFromDate;
  }


	public Date getPeriodToDate() {
		return periodToDate;
	}

	public void setPeriodToDate(Date periodToDate) {
		this.periodToDate = periodToDate;
	}

	public String getDeliveryPointId() {
		return deliveryPointId;
	}

	public void setDeliveryPointId(String deliveryPointId) {
		this.deliveryPointId = deliveryPointId;
	}

  /**
   * DOC_SETUP_ID and BUSINESS_UNIT_CODE, among others, have no field in this class, and only the
   * declaration order fixes each ordinal.
   */
  public enum Column
  {
    DOC_STATUS, PROCESSING_PERIOD, PERIOD_START_DATE, PERIOD_END_DATE, CONTRACT_ID,
    CONTRACT_CODE, CONTRACT_NAME, DOC_SETUP_ID, FINANCIAL_CODE,
    CONTRACT_AREA_CODE, BUSINESS_UNIT_CODE, PRICING_CURRENCY_ID, DOC_DATE,
    ACTION, PREC_DOC_KEY, DELIVERY_POINT_ID, CUSTOMER_ID, SOURCE_NODE_ID
  }
}
