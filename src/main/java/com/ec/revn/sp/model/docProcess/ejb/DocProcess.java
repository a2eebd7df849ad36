/*
 * Runs one document-processing request against the database and the document transaction beans.
 * execute reads the request parameters from the event stored by init, so init must come first. It
 * resolves the business unit, contract area and contract ids from the object id and then, by
 * process code and type, calls the period, cargo or PPA price method. The period and cargo methods
 * read candidate rows from an Oracle stored procedure's result cursor and hand each row to a
 * transaction bean looked up through JNDI; the PPA price method builds one record without a query.
 * The results collect in items, while logItemNo and fatal are shared across all calls and drive
 * the revn_log summaries written after each step and at the end.
 */
package com.ec.revn.sp.model.docProcess.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.sp.model.docProcess.bean.I_DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.CargoDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.Document;
import com.ec.revn.sp.model.docProcess.bean.impl.PPAPriceDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.PPAQuantityDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.PeriodDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.StagingDocument;
import com.ec.revn.sp.model.docProcess.util.SQLFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

public class DocProcess extends AbstractBusinessAction {

	private static Logger log = Logger.getLogger(DocProcess.class.getName());
	/**
	 * JNDI names for the transaction beans; getTransactionBean looks one up anew on every call.
	 */
	private static final String DocProcessTransactionEjbName = DocProcessTransaction.JNDI_APP_NAME;
	private static final String ReAnalyseIfacSalesDataTransactionEjbName = ReAnalyseIfacPeriodDataTransaction.JNDI_APP_NAME;
	private static final String ReAnalyseIfacCargoDataTransactionEjbName = ReAnalyseIfacCargoDataTransaction.JNDI_APP_NAME; 
	
	/**
	 * Set by init; execute reads its parameter map, so calling execute before init dereferences
	 * null.
	 */
	private UserEvent arguments = null;
	/**
	 * These three ids come from getNavClassId in execute; the query methods bind a null or empty
	 * value as SQL NULL rather than as an empty string.
	 */
	private String businessUnitId = null;
	private String contractAreaId = null;
	private String type = null;
	private String contractId = null;
	/**
	 * Chooses the STANDARD or PPA_PRICE branch in execute and is also one input of the nav id.
	 */
	private String docProcessCode = null;
	/**
	 * The date strings are required only for PPA_PRICE (see validateArguments) and are parsed with
	 * DateHelper.toDate in createPPAPriceDocument.
	 */
	private String docProcessStartDate = null;
	private String docProcessEndDate = null;
	private String docListCode = null;
	/**
	 * Created lazily by put, so null means no document reached a transaction; getProcessMsg and
	 * getProcessStatus treat null differently from an empty list.
	 */
	private ArrayList<I_DocProcessObj> items;
	/**
	 * -1 means no revn_log row has been numbered yet; each transaction receives the current value
	 * and returns the one to pass on, and logSummary inserts while it is at or below zero and
	 * updates that row afterwards.
	 */
	private int logItemNo = -1;
	/**
	 * Holds only the most recent error message; each later failure overwrites it.
	 */
	private String fatal = null;
	
	/**
	 * Not a plain id: resolveNavId places it in a select list, so it must be a SQL expression.
	 */
	private String navId = null;
	private String logLevel;
	
	UserEventResponse response;
	
	public Object execute(Connection conn)
			throws BusinessActionExecuteException {

		// A new response is made per call and returned with status 0 even after a caught error;
		// failures surface through the revn_log entries instead.
		response = new UserEventResponse();
		response.setStatusCode(0);
		
		try {
			logLevel = SQLFactory.getSystemLogLevel(conn);
			
			// Keys are the names of the Parameter constants, as getArg shows.
			Map parameters = arguments.getParmeters();
            String objectId = null;
            
            /*PARAMETER*/
            type 			= (String)getArg(parameters, Parameter.TYPE);
            objectId 		= (String)getArg(parameters, Parameter.OBJECT_ID);
            docProcessCode 	= (String)getArg(parameters, Parameter.DOC_PROCESS_CODE);
            docProcessStartDate = (String)getArg(parameters, Parameter.DOC_PROCESS_FROM_DATE);
            docProcessEndDate 	= (String)getArg(parameters, Parameter.DOC_PROCESS_TO_DATE);
            docListCode 	= (String)getArg(parameters, Parameter.DOCUMENT_LIST_CODE);
            // A failed check throws IllegalArgumentException, which the catch below stores in
            // fatal, so no document method runs but the final summary is still written.
            validateArguments();

            /*NAVCLASSID - IDS*/
            String[] tmp = SQLFactory.getNavClassId(conn, objectId);
            // The returned array is indexed by the navClass positions, so its order must match
            // that enum.
            businessUnitId  = tmp[SQLFactory.navClass.BUSINESS_UNIT.pos()];
            contractAreaId  = tmp[SQLFactory.navClass.CONTRACT_AREA.pos()];
            contractId  	= tmp[SQLFactory.navClass.CONTRACT.pos()];
     
            /*NAV ID*/
            navId 			= SQLFactory.getNavId(docProcessCode, businessUnitId, contractAreaId, contractId);
            
			//STANDARD
			if("STANDARD".equals(docProcessCode)){
				// Dispatch: STANDARD with CARGO runs cargo, with PERIOD runs period, with null or
				// empty type runs both; any other type does nothing. PPA_PRICE with CARGO or
				// PERIOD builds a price document under that log type; other codes do nothing.
				if("CARGO".equals(type)){
					createCargoDocument(conn, "CARGO_DG");
				}else if("PERIOD".equals(type)){
					createPeriodDocument(conn, "PERIOD_DG");
				}else if("".equals(type) || type == null){
                    // Period runs first, and the logItemNo it ends with is passed into the cargo
                    // run, so both can write to the same revn_log row.
                    createPeriodDocument(conn, "PERIOD_DG");
                    createCargoDocument(conn, "CARGO_DG");
				}
			}
			//PPA_PRICE
			else if("PPA_PRICE".equals(docProcessCode)){
				if("CARGO".equals(type)){
					createPPAPriceDocument(conn, "CARGO_DG");
				}else if("PERIOD".equals(type)){
					createPPAPriceDocument(conn, "PERIOD_DG");
				}
			}
			
		}catch(SQLException e){
			// Covers failures from reading the log level or the nav class ids; the document
			// methods catch their own errors.
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}catch(IllegalArgumentException e){
				log.fatal(e.getMessage());
				fatal = e.getMessage();
		}finally{
			//SUMMARY
			logSummary(conn, resolveNavId(conn, navId), getProcessMsg(), type + "_DG", getProcessStatus());
		}
		
		// The finally above has already written the overall summary, with log type equal to the
		// type parameter plus "_DG".
		return response;
	}

    /**
     * Creates a context, looks up and casts the bean, and always closes the context; a
     * NamingException becomes a BusinessActionExecuteException, which the callers' catch blocks
     * record in fatal.
     */
    private IDocumentProcessWorkItem getTransactionBean(String name)
			throws BusinessActionExecuteException {
		InitialContext initialContext = null;
		try {
			initialContext = new InitialContext();
			IDocumentProcessWorkItem workItem = (IDocumentProcessWorkItem) initialContext.lookup(name);
			
			log.debug("New transaction object successfully created");
			return workItem;

		} catch (NamingException ex) {
			throw new BusinessActionExecuteException(
					"Failed to create a new transaction (stateless session bean). Something is wrong with the context.",
					ex);
		} finally {
			// The context is closed even after a failed lookup; a close failure is only logged at
			// debug level so it cannot replace the result or the original exception.
			if (initialContext != null) {
				try {
					initialContext.close();
				} catch (NamingException ex) {
					log.debug(ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Refreshes the interface period data through a transaction bean, then calls the period
	 * procedure and turns each cursor row into a PeriodDocument run through its own transaction.
	 * An exception stops the loop but keeps the items already added, and the finally writes a
	 * summary under logType.
	 */
	private void createPeriodDocument(Connection conn, String logType){
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		Document rec;
		I_DocProcessObj item = null;
		IDocumentProcessWorkItem reanalyseIfacDataTransaction;
		
		try{
            /*MAKE SURE THAT I_IFAC_PERIOD_DATA is up to date*/
            reanalyseIfacDataTransaction = getTransactionBean(ReAnalyseIfacSalesDataTransactionEjbName);
            // Runs with the current logItemNo, but its return value is discarded, so logItemNo is
            // not advanced by this step.
            reanalyseIfacDataTransaction.newTransaction(new ReAnalyseIfacDataParameter(contractId, contractAreaId, businessUnitId,ECSessionContext.getUserId()), logItemNo, navId, logType);

            // Five placeholders: position 1 is the OUT cursor and the other four take the ids and
            // list code at the positions given by EnumDocCreateQuery.
            cstmt = conn.prepareCall("begin ecdp_document_gen.q_PeriodDocumentProcess(?,?,?,?,?); end;");
            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			
            // Null and empty strings are both sent as a typed SQL NULL, so the procedure never
            // receives an empty string for these filters.
            if(contractId != null && !"".equals(contractId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), contractId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT.type());
			
			if(contractAreaId != null && !"".equals(contractAreaId))
	            cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), contractAreaId);
			else
	            cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.type());
			
			if(businessUnitId != null && !"".equals(businessUnitId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), businessUnitId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.type());
				
			if(docListCode != null && !"".equals(docListCode))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.pos(), docListCode);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.pos(), SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.type());
			
			// The rows are read from the cursor returned in OUT parameter 1, which replaces the
			// reference from executeQuery.
			rs = cstmt.executeQuery();
			rs = (ResultSet) cstmt.getObject(1);
			
			while(rs.next()){
				item = null;
				
	            rec = new PeriodDocument(
	            		rs.getString(PeriodDocument.Column.DOC_STATUS.toString()),
	            		rs.getString(PeriodDocument.Column.CONTRACT_ID.toString()),
	            		rs.getDate(PeriodDocument.Column.PROCESSING_PERIOD.toString()),
	            		rs.getDate(PeriodDocument.Column.PERIOD_START_DATE.toString()),
	            		rs.getDate(PeriodDocument.Column.PERIOD_END_DATE.toString()),
	            		rs.getString(PeriodDocument.Column.ACTION.toString()),
	            		rs.getString(PeriodDocument.Column.DOC_SETUP_ID.toString()),
	            		rs.getDate(PeriodDocument.Column.DOC_DATE.toString()),
	            		rs.getString(PeriodDocument.Column.PREC_DOC_KEY.toString()),
	            		rs.getString(PeriodDocument.Column.DELIVERY_POINT_ID.toString()),
	            		rs.getString(PeriodDocument.Column.CUSTOMER_ID.toString()),
	            		rs.getString(PeriodDocument.Column.SOURCE_NODE_ID.toString()),
	            		ECSessionContext.getUserId()
					);
		        
		        // A fresh bean is looked up for each row, so every document runs in its own
		        // transaction.
		        IDocumentProcessWorkItem transaction = getTransactionBean(DocProcessTransactionEjbName);
				item = (I_DocProcessObj) transaction.newTransaction(rec, logItemNo, navId, logType);
				// Chains the log number: if the first row returns 42, the second row's transaction
				// receives 42 and the summary then updates row 42.
				logItemNo = item.getLogItemNo();
				
				put(item);
			}
		}catch(Exception e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{
			// The counts cover every item gathered so far in this execute, so in the empty-type
			// STANDARD case the cargo summary also counts the period documents.
			logSummary(conn, resolveNavId(conn, navId), getProcessMsg(), logType, getProcessStatus());
			ConnectionFactory.cleanUp(cstmt, rs);
		}
	}
	
	
	/**
	 * Works like createPeriodDocument but calls the PPA period procedure with four placeholders
	 * (cursor plus the three ids, no document list code), skips the refresh step, and reads the
	 * rows by PeriodDocument column names into PPAQuantityDocument records.
	 */
	private void createPPAQtyDocument(Connection conn, String logType){
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		Document rec;
		I_DocProcessObj item = null;
		
		try{
			cstmt = conn.prepareCall("begin ecdp_document_gen.q_PeriodDocumentProcessPPA(?,?,?,?); end;");
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			
            if(contractId != null && !"".equals(contractId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), contractId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT.type());	
			
			if(contractAreaId != null && !"".equals(contractAreaId))
	            cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), contractAreaId);
			else
	            cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.type());
			
			if(businessUnitId != null && !"".equals(businessUnitId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), businessUnitId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.type());
				
			
			rs = cstmt.executeQuery();				
			rs = (ResultSet) cstmt.getObject(1);
			
			while(rs.next()){
				
				item = null;
				
	            rec = new PPAQuantityDocument(
	            		rs.getString(PeriodDocument.Column.DOC_STATUS.toString()),
	            		rs.getString(PeriodDocument.Column.CONTRACT_ID.toString()),
	            		rs.getDate(PeriodDocument.Column.PROCESSING_PERIOD.toString()),
	            		rs.getDate(PeriodDocument.Column.PERIOD_START_DATE.toString()),
	            		rs.getDate(PeriodDocument.Column.PERIOD_END_DATE.toString()),
	            		rs.getString(PeriodDocument.Column.ACTION.toString()),
	            		rs.getString(PeriodDocument.Column.DOC_SETUP_ID.toString()),
	            		rs.getDate(PeriodDocument.Column.DOC_DATE.toString()),
	            		rs.getString(PeriodDocument.Column.PREC_DOC_KEY.toString()),
	            		rs.getString(PeriodDocument.Column.DELIVERY_POINT_ID.toString()),
	            		rs.getString(PeriodDocument.Column.CUSTOMER_ID.toString()),
	            		rs.getString(PeriodDocument.Column.SOURCE_NODE_ID.toString()),
	            		ECSessionContext.getUserId()
					);
		        
		        IDocumentProcessWorkItem transaction = getTransactionBean(DocProcessTransactionEjbName);
				item = (I_DocProcessObj) transaction.newTransaction(rec, logItemNo, navId, logType);
				logItemNo = item.getLogItemNo();
				put(item);
			}
		}catch(Exception e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{
			logSummary(conn, resolveNavId(conn, navId), getProcessMsg(), logType, getProcessStatus());
			ConnectionFactory.cleanUp(cstmt, rs);
		}
	}

    /**
     * Reads staging documents from their own procedure and runs each one, built from object id,
     * contract document id and daytime, through a transaction; unlike the period and cargo methods
     * its finally only closes the statement and writes no summary.
     */
    private void createStagingDocument(Connection conn, String logType){

        CallableStatement cstmt = null;
        ResultSet rs = null;
        Document rec;
        I_DocProcessObj item = null;

        try{
            cstmt = conn.prepareCall("begin EcDp_Staging_Document.q_StagingDocuments(?,?,?,?); end;");
            cstmt.registerOutParameter(1, OracleTypes.CURSOR);

            if(contractId != null && !"".equals(contractId))
                cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), contractId);
            else
                cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT.type());

            if(contractAreaId != null && !"".equals(contractAreaId))
                cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), contractAreaId);
            else
                cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.type());

            if(businessUnitId != null && !"".equals(businessUnitId))
                cstmt.setString(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), businessUnitId);
            else
                cstmt.setNull(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.type());


            rs = cstmt.executeQuery();
            rs = (ResultSet) cstmt.getObject(1);

            while(rs.next()){

                item = null;

                rec = new StagingDocument (
                        rs.getString(StagingDocument.Column.OBJECT_ID.toString()),
                        rs.getString(StagingDocument.Column.CONTRACT_DOC_ID.toString()),
                        rs.getDate(StagingDocument.Column.DAYTIME.toString()),
                        ECSessionContext.getUserId()
                );

                IDocumentProcessWorkItem transaction = getTransactionBean(DocProcessTransactionEjbName);
                item = (I_DocProcessObj) transaction.newTransaction(rec, logItemNo, navId, logType);
                logItemNo = item.getLogItemNo();
                put(item);
            }
        }catch(Exception e){
            log.fatal(e.getMessage());
            fatal = e.getMessage();
        }finally{
            ConnectionFactory.cleanUp(cstmt, rs);
        }
    }

	
	/**
	 * Mirrors createPeriodDocument for cargo: refresh the interface cargo data, query the cargo
	 * procedure with the same four filters, and run each row as a CargoDocument.
	 */
	private void createCargoDocument(Connection conn, String logType){
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		Document rec;
		I_DocProcessObj item;
		IDocumentProcessWorkItem reanalyseIfacDataTransaction;
		// This local navId hides the field; it is built from the same four values execute used, so
		// both give the same expression.
		String navId = SQLFactory.getNavId(docProcessCode, businessUnitId, contractAreaId, contractId);
		
		try{
			/*MAKE SURE THAT I_IFAC_CARGO_DATA is up to date*/
			reanalyseIfacDataTransaction = getTransactionBean(ReAnalyseIfacCargoDataTransactionEjbName);
			reanalyseIfacDataTransaction.newTransaction(new ReAnalyseIfacDataParameter(contractId, contractAreaId, businessUnitId,ECSessionContext.getUserId()), logItemNo, navId, logType);
			
            cstmt = conn.prepareCall("begin ecdp_document_gen.q_CargoDocumentProcess(?,?,?,?,?); end;");
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			
            if(contractId != null && !"".equals(contractId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), contractId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT.type());
			
			if(contractAreaId != null && !"".equals(contractAreaId))
	            cstmt.setString(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), contractAreaId);
			else
	            cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.type());
			
			if(businessUnitId != null && !"".equals(businessUnitId))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), businessUnitId);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.type());
				
			if(docListCode != null && !"".equals(docListCode))
				cstmt.setString(SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.pos(), docListCode);
			else
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.pos(), SQLFactory.EnumDocCreateQuery.DOCUMENT_LIST_CODE.type());
			
			rs = cstmt.executeQuery();
			rs = (ResultSet) cstmt.getObject(1);
						
			while(rs.next()){
	            // Cargo rows carry cargo and parcel numbers, a daytime, generated and preceding
	            // document keys and a loading port instead of period dates.
	            rec = new CargoDocument(
	            		rs.getString(CargoDocument.Column.DOC_STATUS.toString()),
	            		rs.getString(CargoDocument.Column.CONTRACT_ID.toString()),
	            		rs.getString(CargoDocument.Column.CARGO_NO.toString()),
	            		rs.getString(CargoDocument.Column.PARCEL_NO.toString()),
	            		rs.getDate(CargoDocument.Column.DAYTIME.toString()),
	            		rs.getString(CargoDocument.Column.ACTION.toString()),
	            		rs.getString(CargoDocument.Column.SAVED_DOC_SETUP_ID.toString()),
	            		rs.getDate(CargoDocument.Column.DOC_DATE.toString()),
	            		rs.getString(CargoDocument.Column.GEN_DOC_KEY.toString()),
	            		rs.getString(CargoDocument.Column.PREC_DOC_KEY.toString()),
	            		rs.getString(CargoDocument.Column.LOADING_PORT_ID.toString()),
	            		rs.getString(CargoDocument.Column.CUSTOMER_ID.toString()),
	            		rs.getString(CargoDocument.Column.SOURCE_NODE_ID.toString()),
	            		ECSessionContext.getUserId()
					);

		        IDocumentProcessWorkItem transaction = getTransactionBean(DocProcessTransactionEjbName);
		        item = (I_DocProcessObj) transaction.newTransaction(rec, logItemNo, navId, logType);
				logItemNo = item.getLogItemNo();
				put(item);
			}
		}catch(Exception e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{
			logSummary(conn, resolveNavId(conn, navId), getProcessMsg(), logType, getProcessStatus());
			ConnectionFactory.cleanUp(cstmt, rs);
		}
	}
	
	
	/**
	 * Builds a single PPAPriceDocument from the contract id, the user and the parsed date range,
	 * and runs it through one transaction. logType only labels the log entry; the record is
	 * identical for CARGO_DG and PERIOD_DG.
	 */
	private void createPPAPriceDocument(Connection conn, String logType){
		
		String navId = SQLFactory.getNavId(docProcessCode, businessUnitId, contractAreaId, contractId);
		Document rec = null;
		I_DocProcessObj item = null;
		IDocumentProcessWorkItem transaction = null;
		
		log.debug("logType: " + logType);
		try{
			rec = new PPAPriceDocument();
			
			rec.setContractId(contractId);
			rec.setUser(ECSessionContext.getUserId());
			((PPAPriceDocument)rec).setPeriodFromDate(DateHelper.toDate(docProcessStartDate));
			((PPAPriceDocument)rec).setPeriodToDate(DateHelper.toDate(docProcessEndDate));
	        
			transaction = getTransactionBean(DocProcessTransactionEjbName);
			item = (I_DocProcessObj) transaction.newTransaction(rec, logItemNo, navId, logType);
			logItemNo = item.getLogItemNo();
			
			put(item);
			
		}catch(Exception e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{
			logSummary(conn, resolveNavId(conn, navId), getProcessMsg(), logType, getProcessStatus());
		}
	}
	
	/**
	 * Creates the list on first use, so items stays null until at least one transaction has
	 * returned.
	 */
	private void put(I_DocProcessObj item){
		if(items == null)
			items = new ArrayList<I_DocProcessObj>();
		
		items.add(item);
	}
	
	/**
	 * With items null, returns fatal if set or else "No documents processed". Otherwise counts run
	 * statuses, e.g. three SUCCESS, one IGNORE and one ERROR give "successfully [3/5] Ignored
	 * [1/5] Failure [1/5] "; WARNING and unknown statuses only add to the total, and fatal is not
	 * shown.
	 */
	private String getProcessMsg(){
		int total = 0;
		int warning = 0;
		int success = 0;
		int ignore = 0;
		int error = 0;
			
		String result = "";
		
		if(items == null){
			result = ((fatal != null && !"".equals(fatal)) ? fatal : "No documents processed");
		}else{
		
			Iterator<I_DocProcessObj> it = items.iterator();
			
			while(it.hasNext()){
				I_DocProcessObj obj = it.next();
				
				if(DocProcessObj.RunStatus.ERROR.toString().equals(obj.getRunStatus())){
					error++;
				}else if(DocProcessObj.RunStatus.WARNING.toString().equals(obj.getRunStatus())){
					warning++;
				}else if(DocProcessObj.RunStatus.SUCCESS.toString().equals(obj.getRunStatus())){
					success++;
				}else if(DocProcessObj.RunStatus.IGNORE.toString().equals(obj.getRunStatus())){
					ignore++;
				}
				
				total++;
			}
			result = "successfully [" + success + "/" + total + "] ";
			result += "Ignored [" + ignore + "/" + total + "] ";
			result += "Failure [" + error + "/" + total + "] ";
		}
		
		return result;
	}
	
	/**
	 * With items null, returns "Success" unless fatal is set, then "ERROR". Otherwise one ERROR
	 * item makes the result "ERROR" and it stays so, e.g. SUCCESS, ERROR, WARNING gives "ERROR";
	 * an empty list returns "" and fatal is ignored.
	 */
	private String getProcessStatus(){
	
		String result = "";
		
		if(items == null){
			if(fatal == null || "".equals(fatal)){
				result = "Success";
			}else{
				result = "ERROR";
			}
		}else{
		
			Iterator<I_DocProcessObj> it = items.iterator();
			
			while(it.hasNext()){
				I_DocProcessObj obj = it.next();
				
				if(DocProcessObj.RunStatus.ERROR.toString().equals(obj.getRunStatus()))
					result = "ERROR";
				else if(!"ERROR".equals(result))
					result = "Success";
			}

		}
		
		return result;
	}
	
	/**
	 * Looks the value up by the constant's name, e.g. Parameter.TYPE reads key "TYPE"; a missing
	 * key gives null.
	 */
	private Object getArg(Map<String,String> values, Parameter key){
		
		return values.get(key.toString());
    }
	
	enum Parameter {
        OBJECT_ID,
        TYPE,
        DOC_PROCESS_CODE,
        DOC_PROCESS_FROM_DATE,
        DOC_PROCESS_TO_DATE,
        DOCUMENT_LIST_CODE,
        DOCUMENT_KEY
    }
	
	/***** SUMMARY **************************************/
	enum logParmeter {
		
		/**
		 * Placeholder positions and SQL types for the insert in logSummary; position 5 is the
		 * description column, which receives the summary text.
		 */
		LOG_ITEM_NO (1, Types.INTEGER),
		LOG_TYPE (2, Types.VARCHAR),
		DAYTIME (3, Types.DATE),
		STATUS_TEXT (4, Types.VARCHAR),
		NAV_ID (5, Types.VARCHAR)
		;
		
		private int position;
		private int type;
	
		logParmeter(int position, int type){
			this.position = position;
			this.type = type;
		}
		
		public int pos(){
			return this.position;
		}
		
		public int type(){
			return this.type;
		}
	}

	/**
	 * Builds "navId / message", or only message when the nav id resolved to null, replaces each
	 * "&" with "[and]" and cuts the text to 2000 characters. It inserts a new row while logItemNo
	 * is at or below zero, otherwise rewrites only the description of that row. Errors go to fatal
	 * and do not propagate.
	 */
	private void logSummary(Connection conn, String navId, String message, String type, String runStatus){
		
		PreparedStatement pstmt = null;
		
		try{
			// The value must match the to_date mask in the insert, a date and time joined by a
			// literal T.
			String date = DateHelper.getNow();
			String summary = (navId != null ? navId + " / " + message : message);
			summary = summary.replace("&","[and]");
			summary = summary.length() > 2000 ? summary.substring(0,2000) : summary;
			
			String sql = "insert into revn_log "
				+ " (log_no, category, daytime, status, description)"
				+ " values (?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)";
			
			//AGGREGATED
			String updSql = "update revn_log set description = ? where log_no = " + logItemNo; 
			
			// The insert binds log_no as NULL and sets category, time and status; the update
			// leaves category and status as they were.
			if(logItemNo <= 0){	
				pstmt = conn.prepareStatement(sql);
				pstmt.setNull(logParmeter.LOG_ITEM_NO.pos(), logParmeter.LOG_ITEM_NO.type());
				pstmt.setString(logParmeter.LOG_TYPE.pos(), type);
				pstmt.setString(logParmeter.DAYTIME.pos(), date);
				pstmt.setString(logParmeter.STATUS_TEXT.pos(), runStatus);
				pstmt.setString(logParmeter.NAV_ID.pos(), summary);
			}else{
				pstmt = conn.prepareStatement(updSql);
				pstmt.setString(1, summary);
			}
		
			pstmt.executeUpdate();
		}catch(SQLException e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}catch(Exception e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{		
			// Only a statement is open here, so no result set is passed.
			ConnectionFactory.cleanUp(pstmt, null);
		}
		
		return;
	}
	
	/**
	 * Evaluates the nav id expression with "select <expr> from dual" and returns the first column
	 * of the first row. On an SQLException it records fatal and returns null, and logSummary then
	 * writes the message without the prefix.
	 */
	private String resolveNavId(Connection conn, String navId){
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String result = null;
		
		try{
			sql = "select " + navId + " from dual";
			pstmt = conn.prepareCall(sql);
			rs = pstmt.executeQuery();
			
			if(rs.next()){
				result = rs.getString(1);
			}
		}catch(SQLException e){
			log.fatal(e.getMessage());
			fatal = e.getMessage();
		}finally{
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		
		return result;
	}
	
	/*SETTERS**********************/
	public void setProcessObjects(ArrayList<I_DocProcessObj> items){
		// Replaces the collected list; later put calls append to the new list and the summaries
		// count its contents.
		this.items = items;
	}
	
	/**
	 * Checks only for PPA_PRICE: both dates must be non-null and non-empty, start date first;
	 * other codes pass without checks.
	 */
	private void validateArguments() throws IllegalArgumentException{
		
		if("PPA_PRICE".equals(docProcessCode)){
			if("".equals(docProcessStartDate) || docProcessStartDate == null){
				throw new IllegalArgumentException("Process start date is missing");
			}
			if("".equals(docProcessEndDate) || docProcessEndDate == null){
				throw new IllegalArgumentException("Process end date is missing");
			}
		}
		
	}
	
	/**
	 * Stores the event so execute can read its parameters; this must happen before execute.
	 */
	@Override
	public void init(UserEvent userEvent)
	throws UnableToMakeBusinessAction {
		super.init(userEvent);
		
		arguments = userEvent;
	}
}
