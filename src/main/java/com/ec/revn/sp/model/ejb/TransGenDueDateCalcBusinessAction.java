/*
 * Runs the due date calculation for one batch object at a time inside the batch processing base
 * class. executeForObject reads four configuration arguments and rejects the object if any of them
 * is null. Otherwise it passes them to generateDueDate, which resolves the contract document id
 * from the document key and hands everything to DueDateCalc.executeCalc. Failures are logged,
 * passed to the error collector and set the response status to 2 with a false return instead of
 * propagating.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.model.ejb.util.BatchProcessBusinessActionBase;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;
import com.ec.revn.sp.model.calculation.DueDateCalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class TransGenDueDateCalcBusinessAction extends
		BatchProcessBusinessActionBase {

	protected final Logger log = Logger.getLogger(this.getClass());

	protected boolean executeForObject(RawClassData obj, Connection conn,
			UserEventResponse response,
			BusinessActionErrorMessageCollector errorCollector)
			throws Exception {
		// Set to 0 up front; only the catch block below switches it to 2.
		response.setStatusCode(0);
		try {
			String contractId = getConfigArgument("CONTRACT_ID", obj);
			String documentKey = getConfigArgument("DOCUMENT_KEY", obj);
			String daytime = getConfigArgument("DAYTIME", obj);
			String documentDate = getConfigArgument("DOCUMENT_DATE", obj);
			log.debug("contractId: " + contractId);
			log.debug("documentKey: " + documentKey);
			log.debug("daytime: " + daytime);
			log.debug("documentDate: " + documentDate);
			// The missing-parameter exception is thrown inside the try, so it lands in the catch
			// below and is reported like any other failure, with a false return.
			if(contractId == null || documentKey == null || daytime == null || documentDate == null){
				throw new BusinessActionExecuteException("Cannot run calculation as one or more mandatory parameters are null.");
			}else{
				generateDueDate(conn,contractId,documentKey,daytime, documentDate);
				return true;
			}			
		} catch (Exception e) {
			log.error(e.toString(), e);
			errorCollector.collectException(e);
			response.setStatusCode(2);
			return false;
		}
		
	}

	
	protected void generateDueDate(Connection con, String contractId,String documentKey, String daytime, String documentDate)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String contractDocID = null;
		DueDateCalc ddCalc = new DueDateCalc();
		try {
			// Evaluates ec_cont_document.contract_doc_id as a function against dual, which gives
			// one row for the given document key.
			String ecQuery = "select ec_cont_document.contract_doc_id(?) contract_doc_id from dual";
			if (log.isDebugEnabled()) {
				log.debug("Executing: " + ecQuery);
			}
			ps = con.prepareStatement(ecQuery);
			ps.setString(1, documentKey);
			rs = ps.executeQuery();
			// The loop keeps the last row's value. If no row comes back, contractDocID stays null
			// and is still passed to the calculation.
			while (rs.next()) {
				contractDocID = rs.getString("contract_doc_id");
			}
			if (log.isDebugEnabled()) {
				log.debug("ContractId: "+contractId);
				log.debug("Contract Doc: "+contractDocID);
				log.debug("DocumentKey: "+documentKey);
				log.debug("Daytime: "+daytime);
				log.debug("documentDate: "+documentDate);
			}
			ddCalc.executeCalc(con, contractId, contractDocID, documentKey, daytime, documentDate);
			
		}finally{
			// Releases only the statement and result set, because the connection belongs to the
			// batch caller.
			ConnectionFactory.cleanUp(ps, rs);
		}
	}

}
