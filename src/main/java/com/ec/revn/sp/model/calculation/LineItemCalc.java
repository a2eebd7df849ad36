/*
 * Runs the calculation engine for the calculated line items of a document, or of one transaction,
 * unless that transaction is marked as a reversal. executeCalc first reads the document's
 * contract_doc_id and the transaction's reversal indicator. It then reads a log level from a
 * customisation property and fills one UserEvent with these values. Next it loops over the
 * matching cont_line_item rows in SORT_ORDER. For each row that has all three keys, it creates a
 * CalcAction, initialises it with the shared event and executes it on the caller's connection.
 * Only one statement and result set is open at a time, and each is cleaned up before the next
 * query.
 */
package com.ec.revn.sp.model.calculation;

import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;


/**
 * Holds no state except its logger, since executeCalc works only on local variables and the
 * connection it is given.
 */
public class LineItemCalc {
	final protected Logger log = Logger.getLogger(this.getClass());
    
	/**
	 * Returns a UserEventResponse. It holds the result of the last calculation run, status 0 when
	 * the transaction is a reversal or no line item qualified, or status 2 when a step fails.
	 */
	public Object executeCalc(Connection con, String contractID, String documentKey,  String transactionKey, String daytime) {
		// initialization	
		UserEventResponse response = new UserEventResponse();
		UserEvent ue = new UserEvent();		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays empty when no cont_document row matches, and is then passed on unchanged as
		// doc_templ_id.
		String contractDocID = "";
		// Defaults to false, so a transaction with no cont_transaction row is still calculated.
		Boolean isReversal = false;
		String logLevel = "";
		Object result = null;
	
		try {
			// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
			//
			// Params received from event parameters
			//
			//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
			log.debug("Line Item Calc executing based on parameters: ");
			log.debug(" - Contract ID: " + contractID);
			log.debug(" - Document Key: " + documentKey);
			log.debug(" - Transaction Key: " + transactionKey);
			log.debug(" - Daytime: " + daytime);
			
				
			// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
			//
			// Queries
			//
			//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
						
			// Looked up contract_doc_id (corresponds to document_templ_id)
			String ecQuery = "SELECT contract_doc_id FROM cont_document WHERE document_key = ?";
			String reversalQuery = "SELECT reversal_ind FROM cont_transaction WHERE document_key = ? and transaction_key = ?";
			
			// Performs calculations based on created transactions
			String calcQuery = " SELECT transaction_key, line_item_key, calculation_id  FROM cont_line_item " +
							   " WHERE line_item_based_type IN ('CALC_VALUE','CALC_QTY_VALUE')";
			String calcKey;
			
			// A non-empty transactionKey limits the line items to that transaction, while null or
			// empty falls back to the whole document. Example: transactionKey "" and documentKey
			// "D1" give "... AND document_key = ? ORDER BY SORT_ORDER" bound to "D1".
			if (!"".equals(transactionKey) && transactionKey != null){	
				calcQuery = calcQuery +	" AND transaction_key = ?";
				calcKey = transactionKey;
			} else {
				calcQuery = calcQuery + " AND document_key = ?";
				calcKey = documentKey;
			}
			
			calcQuery = calcQuery + " ORDER BY SORT_ORDER";
			
			// Queries on EC to retrieve contract_doc_id (corresponds to document_templ_id)
			if (log.isDebugEnabled()) {
				log.debug("Executing: " + ecQuery);
			}
			ps = con.prepareStatement(ecQuery);			
			ps.setString(1, documentKey);
			rs = ps.executeQuery();			
			// If several rows match, the last one read wins.
			while (rs.next()) {
				if (log.isDebugEnabled()) {
					log.debug("resultset: " + rs.getString(1));
				}
				contractDocID = rs.getString("contract_doc_id");
			}
			ConnectionFactory.cleanUp(ps, rs);
			// Nulling the handles after each cleanup keeps the finally block from cleaning up a
			// statement that is already closed.
			ps = null;
			rs = null;
			
			// Queries on EC to retrieve reversal indicator
			if (log.isDebugEnabled()) {
				log.debug("Executing: " + reversalQuery);
			}			
			ps = con.prepareStatement(reversalQuery);			
			ps.setString(1, documentKey);
			// The transaction key is bound as given, even when it is null or empty and the line
			// item query uses the document key instead.
			ps.setString(2, transactionKey);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (log.isDebugEnabled()){
					log.debug("isReversal: " + rs.getString(1));
				}
				// Only the exact value "Y" marks a reversal, so null, "N" or any other value lets
				// the calculation run. With several rows, the last one decides.
				isReversal = "Y".equals(rs.getString("reversal_ind"));
			}
			ConnectionFactory.cleanUp(ps, rs);
			ps = null;
			rs = null;
			
			// If not a reversal, proceed and perform calculation			
			if (!isReversal) {	
				
				CustomiseView custview = null;
				custview = CustomiseMgr.getCustomiseView();			
				CustomiseProperty cp = custview.getProperty("/com/ec/revn/sp/calc/defaultvalue/loglevel");
				// The log level is the property value in effect at daytime. If getProperty returns
				// null, this call throws and the run ends with status 2.
				logLevel = cp.getValueString(DateHelper.toDate(daytime));
				
				// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
				//
				// Create user event
				//
				//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%					
				
				ue.setParameter("contract_id", contractID); 
				ue.setParameter("document_key", documentKey);  
				ue.setParameter("doc_templ_id",contractDocID); 
				ue.setParameter("startdate", daytime); 
				ue.setParameter("enddate", DateHelper.getTomorrow(daytime));
				ue.setParameter("context", "EC_REVN_LI");  
				ue.setParameter("action_instance_no", "0");
				ue.setParameter("loglevel",logLevel);
				ue.setParameter("period","DAY");
				ue.setParameter("logclass","CALC_REVN_LOG");
			 
				if (log.isDebugEnabled()) {
					log.debug("Calculation parameters:");
					log.debug(" - contract_id: " + contractID);
					log.debug(" - document_key: " + documentKey);
					log.debug(" - doc_templ_id: " + contractDocID);
					log.debug(" - startdate: " + daytime);
					log.debug(" - enddate:" + DateHelper.getTomorrow(daytime));
					log.debug(" - loglevel: " + logLevel);
					log.debug(" - logclass: " + "CALC_REVN_LOG");
				}
				
				// This baseline status is kept when the query returns no rows or every row is
				// skipped.
				response.setStatusCode(0);
											
					if (log.isDebugEnabled()) {
						log.debug("Executing: " + calcQuery);
					}
					
					ps = con.prepareStatement(calcQuery);
					ps.setString(1, calcKey);
					// The single UserEvent is reused for every row. jobid, transaction_key and
					// line_item_key are overwritten on each pass, while the other parameters stay
					// as set above.
					rs = ps.executeQuery();
					// Loop for all transactions that require calculation based on the current transaction or document key
					while (rs.next()) {
					// Amounts are calculated for the transaction and line item														
						ue.setParameter("jobid", rs.getString("calculation_id"));
						ue.setParameter("transaction_key", rs.getString("transaction_key"));
						ue.setParameter("line_item_key", rs.getString("line_item_key"));
																	
						if (log.isDebugEnabled()) {
							log.debug("Calculating transaction " 
									 + rs.getString("transaction_key") 
									 + ", "
									 + "line item "
									 + rs.getString("line_item_key")
									 + "."
									 + "Running calc action with calculation ID "
									 + rs.getString("calculation_id"));
						}
						
						// If not all values required for a calculation are present proceed to next transaction.
						if (rs.getString("calculation_id") == null || rs.getString("transaction_key") == null || rs.getString("line_item_key") == null) {
							if (log.isDebugEnabled()) {
								log.debug("Missing value for transaction_key, line_item_key or calculation_id. Can not proceed with calculating line item.");
							}
						} else {
	
							// CalcAction is loaded by name at run time. If the class is absent or
							// cannot be created, the exception goes to the catch block, the call
							// returns status 2 and later rows are not calculated.
							Class cls = Class.forName("com.ec.frmw.bs.calc.engine.CalcAction");
							Object business = cls.newInstance();							
							BusinessAction event = (BusinessAction)business;
							// A new action is created for each row, and init must come before
							// execute so the action sees this row's parameters.
							event.init(ue);
							result = event.execute(con);
							// The engine's response replaces the one built here, so the method
							// returns the response of the last line item calculated.
							response = (UserEventResponse)result;
							response.setStatusCode(((UserEventResponse)result).getStatusCode());
						}
					}		
			} else {
				if (log.isDebugEnabled()) {
					log.debug("isReversal = true. Skipping calc");
				}
				response.setStatusCode(0);
			}
		} catch (Exception e) {
			// Any failure is printed and returned as status 2 with its message; no exception
			// reaches the caller.
			e.printStackTrace();
			// The status is set on whichever response is current, which may be one that an earlier
			// line item returned.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} finally {
			// Cleans up the statement and result set that are still open, such as the line item
			// query on a normal exit.
			ConnectionFactory.cleanUp(ps, rs);			
		}
		return response;
	}
}
