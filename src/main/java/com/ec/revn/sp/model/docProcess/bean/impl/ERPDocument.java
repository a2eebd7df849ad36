/*
 * Implements I_ERPDocument as a value object: the constructor stores eight fields, and each
 * interface getter returns one of them unchanged. There are no setters, although the fields are
 * package-private and so can be reached from the same package. The Column enum lists far more
 * column names than the object holds.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import com.ec.revn.sp.model.docProcess.bean.I_ERPDocument;

import java.sql.Date;

public class ERPDocument implements I_ERPDocument
{
  String contractId;

  String extDocKey;

  String precedingDocKey;

  String contractDocId;

  String statusCode;

  String documentNumber;

  Date daytime;

  String user;

  /**
   * The argument order differs from the field declaration order: contractDocId comes second,
   * extDocKey third, and precedingDocKey and user last. Because most arguments are Strings,
   * swapping two of them still compiles and silently stores values in the wrong fields.
   */
  public ERPDocument(String contractId, String contractDocId,
      String extDocKey, String documentNumber, Date daytime,
      String statusCode, String precedingDocKey, String user)
  {
    this.contractId = contractId;
    this.contractDocId = contractDocId;
    this.extDocKey = extDocKey;
    this.documentNumber = documentNumber;
    this.daytime = daytime;
    this.statusCode = statusCode;
    this.precedingDocKey = precedingDocKey;
    this.user = user;
  }

  public String getContractId()
  {
    return contractId;
  }

  public String getContractDocId()
  {
    return contractDocId;
  }

  public String getUser()
  {
    return user;
  }

  public Date getDaytime()
  {
    return daytime;
  }

  public String getStatusCode()
  {
    return statusCode;
  }

  public String getExtDocKey()
  {
    return extDocKey;
  }

  public String getDocumentNumber()
  {
    return documentNumber;
  }

  /**
   * The interface name getPrecedingDocumentKey maps to the field precedingDocKey.
   */
  public String getPrecedingDocumentKey()
  {
    return precedingDocKey;
  }

  /**
   * Only CONTRACT_ID, DAYTIME, EXT_DOC_KEY, CONTRACT_DOC_ID, DOCUMENT_NUMBER,
   * PRECEDING_DOCUMENT_KEY and STATUS_CODE correspond to fields held here, and there is no
   * constant for user. Ordinals follow declaration order, so inserting a constant shifts every
   * later ordinal.
   */
  public enum Column
  {
    CONTRACT_ID, CONTRACT_CODE, DAYTIME, DOCUMENT_KEY, EXT_DOC_KEY, CONTRACT_DOC_ID, CONTRACT_DOC_CODE, DOCUMENT_TYPE, CONTRACT_NAME, PRECEDING_DOCUMENT_KEY, REVERSAL_CODE, DOC_TEMPLATE_ID, DOC_TEMPLATE_CODE, INV_DOC_TEMPLATE_ID, INV_DOC_TEMPLATE_CODE, DOC_TEMPLATE_NAME, INV_DOC_TEMPLATE_NAME, CUR_DOC_TEMPLATE_NAME, PERFORM_CALC_IND, REVERSAL_DATE, TRANSFER_DATE, BOOKING_DATE, REV_ACCRUAL_DATE, SET_TO_BOOKED_DATE, ACTUAL_REVERSAL_DATE, DOCUMENT_NUMBER, BOOK_DOCUMENT_IND, ERP_DOCUMENT_IND, DOCUMENT_LEVEL_CODE, STATUS_CODE, REFERENCE, CONTRACT_REFERENCE, OUR_CONTACT, OUR_CONTACT_PHONE, YOUR_CONTACT, AMOUNT_IN_WORDS_IND, AMOUNT_IN_WORDS, CONTRACT_AREA_ID, CONTRACT_AREA_CODE, CONTRACT_GROUP_ID, CONTRACT_GROUP_CODE, CONTRACT_TERM_CODE, OWNER_COMPANY_ID, OWNER_COMPANY_CODE, BOOKING_CURRENCY_ID, BOOKING_CURRENCY_CODE, MEMO_CURRENCY_ID, MEMO_CURRENCY_CODE, PRICE_BASIS, DOC_BOOKING_VALUE, DOC_BOOKING_VAT, DOC_BOOKING_TOTAL, DOC_MEMO_VALUE, DOC_MEMO_VAT, DOC_MEMO_TOTAL, DOC_DATE_CALENDAR_COLL_ID, DOC_DATE_CALENDAR_COLL_CODE, DOC_DATE_TERM_ID, DOC_DATE_TERM_CODE, DOC_RECEIVED_BASE_CODE, DOC_RECEIVED_TERM_CODE, DOC_RECEIVED_TERM_ID, DOC_REC_CALENDAR_COLL_ID, DOC_REC_CALENDAR_COLL_CODE, DEBIT_CREDIT_IND, USE_CURRENCY_100_IND, PAYMENT_TERM_ID, PAYMENT_TERM_CODE, PAYMENT_TERM_NAME, PAYMENT_DUE_BASE_DATE, PAY_DATE, PAY_TERM_DAYS, PAYMENT_CALENDAR_COLL_ID, PAYMENT_CALENDAR_COLL_CODE, PAYMENT_TERM_BASE_CODE, FINANCIAL_CODE, SEND_UNIT_PRICE_IND, FIN_INTERFACE_FILE, BOOKING_PERIOD, TAXABLE_IND, BANK_DETAILS_LEVEL_CODE, INT_BASE_AMOUNT_SRC, DOCUMENT_CONCEPT, DOCUMENT_RECEIVED_DATE, DOC_RECEIVED_BASE_DATE, DOC_NUMBER_FORMAT_ACCRUAL, DOC_NUMBER_FORMAT_FINAL, DOC_SEQUENCE_ACCRUAL_ID, DOC_SEQUENCE_ACCRUAL_CODE, DOC_SEQUENCE_FINAL_ID, DOC_SEQUENCE_FINAL_CODE, DOC_GROUP_TOTAL, DOC_GROUP_VALUE, DOC_GROUP_VAT, DOC_LOCAL_TOTAL, DOC_LOCAL_VALUE, DOC_LOCAL_VAT, REVERSAL_IND, PAYMENT_SCHEME_ID, PAYMENT_SCHEME_CODE, ACTION_CODE, ERP_FEEDBACK_DATE, ERP_FEEDBACK_ERROR_MESS, ERP_FEEDBACK_REF, ERP_FEEDBACK_STATUS, SYSTEM_ACTION_CODE, USER_ACTION_CODE, COMMENTS, VALUE_1, VALUE_2, VALUE_3, VALUE_4, VALUE_5, VALUE_6, VALUE_7, VALUE_8, VALUE_9, VALUE_10, TEXT_1, TEXT_2, TEXT_3, TEXT_4, TEXT_5, TEXT_6, TEXT_7, TEXT_8, TEXT_9, TEXT_10, DATE_1, DATE_2, DATE_3, DATE_4, DATE_5, DATE_6, DATE_7, DATE_8, DATE_9, DATE_10, REF_OBJECT_ID_1, REF_OBJECT_ID_2, REF_OBJECT_ID_3, REF_OBJECT_ID_4, REF_OBJECT_ID_5;
  }
}
