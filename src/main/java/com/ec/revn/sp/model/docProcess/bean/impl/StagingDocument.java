/*
 * A staging document built from a contract id, a contract document id, a date and a user, plus the
 * set of column names a staging document row carries.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

import java.sql.Date;

public class StagingDocument extends Document {

	/**
	 * Sets only these four inherited fields. Every other document property keeps whatever the
	 * no-argument Document constructor leaves in it.
	 */
	public StagingDocument(String contractId, String contractDocId,
			Date daytime, String user) {
		super();
		this.contractId = contractId;
		this.contractDocId = contractDocId;
		this.daytime = daytime;
		this.user = user;
	}
	
	/**
	 * The VALUE, TEXT and DATE slots run from 1 to 10, and the REF_OBJECT_ID slots run from 1 to
	 * 5.
	 */
	public enum Column {
		FT_ST_DOCUMENT_NO,
		OBJECT_ID,
		DAYTIME,
		PRODUCTION_PERIOD,
		PERIOD_START_DATE,
		PERIOD_END_DATE,
		STAGING_DOC_STATUS,
		CALCULATION_KEY,
		PRECEDING_DOCUMENT_KEY,
		CONTRACT_DOC_CODE,
		CONTRACT_DOC_ID,
		STATUS_CODE,
		SYSTEM_ACTION_CODE,
		USER_ACTION_CODE,
		VALUE_1,
		VALUE_2,
		VALUE_3,
		VALUE_4,
		VALUE_5,
		VALUE_6,
		VALUE_7,
		VALUE_8,
		VALUE_9,
		VALUE_10,
		TEXT_1,
		TEXT_2,
		TEXT_3,
		TEXT_4,
		TEXT_5,
		TEXT_6,
		TEXT_7,
		TEXT_8,
		TEXT_9,
		TEXT_10,
		DATE_1,
		DATE_2,
		DATE_3,
		DATE_4,
		DATE_5,
		DATE_6,
		DATE_7,
		DATE_8,
		DATE_9,
		DATE_10,
		REF_OBJECT_ID_1,
		REF_OBJECT_ID_2,
		REF_OBJECT_ID_3,
		REF_OBJECT_ID_4,
		REF_OBJECT_ID_5
	}
}
