/*
 * Calculates one document's due date by handing it to a calculation engine loaded by class name.
 * executeCalc first runs a single query that returns the payment term, calendar collection,
 * payment term method, calculation ID and document level code. It skips documents that are not at
 * level OPEN, then reads a log level from a customise property at docDate and packs everything
 * into a UserEvent. Only when the payment term method is CALC_RULE does it call init and execute
 * on the engine, using the caller's connection, and return the engine's response.
 */
package com.ec.revn.sp.model.calculation;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DueDateCalc {

	protected final Logger log = Logger.getLogger(this.getClass());
	/**
	 * daytime selects the contract document and payment term versions through the '<=' lookups;
	 * docDate sets the one-day calculation window.
	 */
	public Object executeCalc(Connection con, String contractID,
							  String contractDocID, String documentKey,
							  String daytime, String docDate) {

		// The status starts at 0, which a skipped calculation keeps. Every caught exception
		// returns this response with status 2 and the exception message.
		UserEventResponse response = new UserEventResponse();
		// Built here only to carry parameters into the engine's init.
		UserEvent ue = new UserEvent();
		PreparedStatement ps = null;
		ResultSet rs = null;

		String ecQuery = null;
		String paymentTermID = null;
		String paymentTermMethod = null;
		String calendarCollectionID = null;
		String calculationID = null;
		String documentLevelCode = null;
		String logLevel = null;
		
		Object business = null;
		Object result = null; 
		
		response.setStatusCode(0);
		
		try {
			
			//add log statements for debug
			if (this.log.isDebugEnabled()){
				this.log.debug("ContractId: " + contractID);
				this.log.debug("ContractDocId: " + contractDocID);
				this.log.debug("DocumentKey: " + documentKey);
				this.log.debug("Daytime: " + daytime);
				this.log.debug("docDate: " + docDate);
			}
			
			// The payment term ID call appears three times because the method and calculation ID
			// are looked up from that payment term. The query has eleven placeholders.
			ecQuery = " SELECT ec_contract_doc_version.payment_term_id(?,?,'<=') payment_term_id, "+
	       					"       ec_contract_doc_version.payment_calendar_coll_id(?,?,'<=') payment_calendar_coll_id, "+
	       					"       ec_payment_term_version.payment_term_method(ec_contract_doc_version.payment_term_id(?,?,'<='),?,'<=') payment_term_method, "+
	       					"       ec_payment_term_version.calculation_id(ec_contract_doc_version.payment_term_id(?,?,'<='),?,'<=') calculation_id, "+
	       					"       ec_cont_document.document_level_code(?) as document_level_code "+
	         				" FROM DUAL";
				
			if (this.log.isDebugEnabled())
				this.log.debug("Executing: " + ecQuery);
				
			ps = con.prepareStatement(ecQuery);
			// Binds run in pairs of contractDocID and daytime at 1-2, 3-4, 5-6 and 8-9. Binds 7
			// and 10 give daytime for the payment term version, and 11 is the document key.
			ps.setString(1, contractDocID);
			ps.setDate(2, DateHelper.toDate(daytime));
			ps.setString(3, contractDocID);
			ps.setDate(4, DateHelper.toDate(daytime));
			ps.setString(5, contractDocID);
			ps.setDate(6, DateHelper.toDate(daytime));
			ps.setDate(7, DateHelper.toDate(daytime));
			ps.setString(8, contractDocID);
			ps.setDate(9, DateHelper.toDate(daytime));
			ps.setDate(10, DateHelper.toDate(daytime));
			ps.setString(11, documentKey);

			rs = ps.executeQuery();
			// A query on DUAL yields one row; if none came back, every value would stay null.
			while (rs.next()) {

				// populate the rest of variables from result set
				 
				if (this.log.isDebugEnabled())
					this.log.debug("Resultset: "
							+ rs.getString(1));
							
				paymentTermID = rs.getString("payment_term_id");
				calendarCollectionID = rs.getString("payment_calendar_coll_id");
				paymentTermMethod = rs.getString("payment_term_method");
				calculationID = rs.getString("calculation_id");
				documentLevelCode = rs.getString("document_level_code");
				
			}

			//do not calculate due date if document level code is different than OPEN
			
			if (!"OPEN".equalsIgnoreCase(documentLevelCode)) {
				
				if (this.log.isDebugEnabled())
					this.log.debug("No due date re-calculation on level" + documentLevelCode + ", returning.");
				
				// A null level also fails the OPEN test, so the method returns status 0 without
				// calculating.
				return response;
			}
						
			// get custom view
			CustomiseView custview = CustomiseMgr.getCustomiseView();
			// get the property
			CustomiseProperty cp  = custview.getProperty("/com/ec/revn/sp/calc/defaultvalue/loglevel");

			// get the value of the property as a string
			logLevel = cp.getValueString(DateHelper.toDate(docDate));

			// startdate is docDate, enddate is the following day and period is DAY, so the engine
			// covers exactly one day.
			ue.setParameter("contract_id", contractID);
			ue.setParameter("contract_doc_id", contractDocID);
			ue.setParameter("document_key",  documentKey);
			ue.setParameter("payment_term_id", paymentTermID); 
			ue.setParameter("calendar_collection_id", calendarCollectionID);
			ue.setParameter("startdate", docDate); 
			ue.setParameter("enddate", DateHelper.getTomorrow(docDate));
			ue.setParameter("context", "EC_REVN_DD");
			ue.setParameter("jobid", calculationID);
			ue.setParameter("action_instance_no", "0");
			ue.setParameter("loglevel", logLevel);
			ue.setParameter("period", "DAY");
			ue.setParameter("logclass", "CALC_REVN_LOG");
			
			if (this.log.isDebugEnabled()){
				this.log.debug("The following user event parameters where added for calculation purposes:");
				this.log.debug("contractID: " + contractID);
				this.log.debug("contractDocID: " + contractDocID);
				this.log.debug("docKey: " + documentKey);
				this.log.debug("payment_term_id: " + paymentTermID); 
				this.log.debug("calendar_collection_id: " + calendarCollectionID);
				this.log.debug("date: " + docDate); 
				this.log.debug("enddate: " + DateHelper.getTomorrow(docDate));
				this.log.debug("context: EC_REVN_DD");
				this.log.debug("jobid: " + calculationID);
				this.log.debug("action_instance_no: 0");
				this.log.debug("loglevel: " + logLevel);
				this.log.debug("period: DAY");
				this.log.debug("logclass: CALC_REVN_LOG");
			}
			
			// only if payment_term_method = CALC_RULE need to calculate the
			// due date
			
			if (paymentTermMethod != null
					&& paymentTermMethod.compareTo("CALC_RULE") == 0) {

				// Any other method, including null, skips the engine and leaves status 0.
				if (this.log.isDebugEnabled())
					this.log.debug("Payment term is CALC_RULE. Initiating the due date calculation");
					
				// The engine class is loaded by name at runtime. If it is absent, the
				// ReflectiveOperationException is caught and status 2 is returned.
				Class cls = Class.forName("com.ec.frmw.bs.calc.engine.CalcAction");
				// A loaded class that is not a BusinessAction raises a ClassCastException, which
				// none of the catches below handle.
				business = cls.newInstance();
				BusinessAction event = (BusinessAction) business;
				// init receives the populated event and must run before execute.
				event.init(ue);

				// The engine works on the caller's connection.
				result = event.execute(con);
				// The engine's result must be a UserEventResponse, and it replaces the response
				// that is returned.
				response = (UserEventResponse) result;
				response.setStatusCode(((UserEventResponse) result)
						.getStatusCode());
			}

		} catch (ParseException e) {
			// Only the listed checked exceptions are turned into status 2; runtime exceptions pass
			// to the caller.
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (SQLException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (IOException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (ReflectiveOperationException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (UnableToMakeBusinessAction e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (ExecutionException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (NamingException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} catch (FinderException e) {
			this.log.warn("Executing DueDateCalc", e);
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} finally {
			// Also runs on the early return for non-OPEN documents, so the statement is always
			// closed.
			ConnectionFactory.cleanUp(ps, rs);
		}
		
		return response;
		
}	
	


}
