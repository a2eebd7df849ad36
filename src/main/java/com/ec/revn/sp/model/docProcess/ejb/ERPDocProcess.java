/*
 * Runs ERP document generation as a business action. init stores the user event. execute reads
 * OBJECT_ID from it, resolves that object's business unit, contract area and contract, and calls
 * createERPDocument. That method reads a cursor of ERP documents from a stored procedure and hands
 * each row to a DocProcessTransaction bean found through JNDI. It collects the returned process
 * objects in items, then writes one summary row to revn_log. The log item number returned by each
 * transaction is passed into the next call, and logSummary uses it to choose between insert and
 * update.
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
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.docProcess.bean.I_ERPDocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.I_ERPDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.ERPDocument;
import com.ec.revn.sp.model.docProcess.util.SQLFactory;

import java.io.IOException;
import java.rmi.RemoteException;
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

public class ERPDocProcess extends AbstractBusinessAction {

	/**
	 * Set by init and read by execute, so init must run first or execute throws a
	 * NullPointerException.
	 */
	private UserEvent arguments = null;
	
	/**
	 * Filled by execute from the array returned by SQLFactory.getNavClassId. createERPDocument
	 * binds a null or empty value as SQL NULL.
	 */
	private String businessUnitId =  null;
	private String contractAreaId = null;
	private String type = null;
	private String contractId = null;
	
	/**
	 * Remains null until put or setProcessObjects runs. Both summary methods treat null as a run
	 * with no documents.
	 */
	private ArrayList<I_ERPDocProcessObj> items;
	/**
	 * -1 means no log row is known yet. logSummary inserts a row while this is 0 or below, and
	 * updates row logItemNo otherwise.
	 */
	int logItemNo = -1;
	
	public ERPDocProcess() {
		super();
	}
	
	//process
	public Object execute (Connection conn)
	throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();
		// Status 0 is returned even when SQL errors happen below, because they are only printed.
		response.setStatusCode(0);
		
		try {
			
			Map parameters = arguments.getParmeters();
			
			String objectId = null;
			// A missing OBJECT_ID yields null, which is passed on to getNavClassId unchanged.
			objectId = (String) getArg(parameters, ERPDocProcess.Parameter.OBJECT_ID);
			
			// The returned array is indexed by each navClass constant's pos().
			String [] tmp = SQLFactory.getNavClassId(conn, objectId);
			businessUnitId = tmp[SQLFactory.navClass.BUSINESS_UNIT.pos()];
			contractAreaId = tmp[SQLFactory.navClass.CONTRACT_AREA.pos()];
			contractId = tmp[SQLFactory.navClass.CONTRACT.pos() ];
			
			createERPDocument(conn);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return response;
	}
	

	/**
	 * Does a fresh JNDI lookup on each call. A naming failure is wrapped in
	 * BusinessActionExecuteException.
	 */
	private DocProcessTransaction getTransactionBean()
	throws BusinessActionExecuteException {
		DocProcessTransaction docProcessTransaction;
		try {
			InitialContext initialContext = new InitialContext();
			docProcessTransaction = (DocProcessTransaction) initialContext
			.lookup(DocProcessTransaction.JNDI_GLOBAL_NAME);
			log.debug("New transaction object successfully created");
		} catch (NamingException ex) {
			throw new BusinessActionExecuteException("Failed to create a new transaction (stateless session bean). Something is wrong with the context.", ex);
		}
		return docProcessTransaction;
	}

	private void createERPDocument (Connection conn)
	{
		CallableStatement cstmt = null;
		ResultSet rs = null;
		// The nav id is built before the call, then evaluated through SQL by resolveNavId for the
		// summary.
		String navId = SQLFactory.getNavId("ERP", businessUnitId, contractAreaId, contractId);
		
		try {
			//call procedure
			cstmt = conn.prepareCall("begin ecdp_document_gen.q_ERPDocumentProcess(?,?,?,?); end;");
			// Position 1 is the output ref cursor. The three input positions and their null types
			// come from SQLFactory.EnumDocCreateQuery.
			cstmt.registerOutParameter (1, oracle.jdbc.OracleTypes.CURSOR);
			
			// Empty strings are bound as typed NULLs, not as ''.
			if(contractId != null && !"".equals(contractId)) {
				cstmt.setString (SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), contractId);
			} else {
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT.type());
			}
			
			if( contractAreaId != null && !"".equals(contractAreaId)) {
				cstmt.setString (SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), contractAreaId);
			} else {
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.pos(), SQLFactory.EnumDocCreateQuery.CONTRACT_AREA.type());
			}
			
			if( businessUnitId != null && !"".equals(businessUnitId)) {
				cstmt.setString (SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), businessUnitId);
			} else {
				cstmt.setNull(SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.pos(), SQLFactory.EnumDocCreateQuery.BUSINESS_UNIT.type());
			}
			
			rs = cstmt.executeQuery();
			
			// Rows are read from the cursor in out parameter 1, which replaces the reference
			// returned by executeQuery.
			rs = (ResultSet) cstmt.getObject (1);

			while (rs.next()) {
				// Each row's columns are read by the names of the ERPDocument.Column constants.
				// Each record is tagged with the current session user id.
				I_ERPDocument rec =
				new ERPDocument(
						rs.getString( ERPDocument.Column.CONTRACT_ID.toString() ),
						rs.getString( ERPDocument.Column.CONTRACT_DOC_ID.toString() ),
						rs.getString( ERPDocument.Column.EXT_DOC_KEY.toString() ),
						rs.getString( ERPDocument.Column.DOCUMENT_NUMBER.toString() ),
						rs.getDate( ERPDocument.Column.DAYTIME.toString() ),
						rs.getString( ERPDocument.Column.STATUS_CODE.toString() ),
						rs.getString( ERPDocument.Column.PRECEDING_DOCUMENT_KEY.toString() ),
						ECSessionContext.getUserId()
						);
				
				DocProcessTransaction transaction = null;
				transaction = getTransactionBean();
				I_ERPDocProcessObj item = (I_ERPDocProcessObj) transaction.newTransaction(rec, logItemNo, navId, "ERP_DG");
				// Passing the returned number into the next newTransaction call and into
				// logSummary makes them use the log row the transaction reported.
				logItemNo = item.getLogItemNo(); //get the logItemNo when callback
				
				put (item);
				
			} //end while
			
			// Runs once after the loop, including when the cursor is empty. If items was never
			// set, the summary reads "No documents to process" with status SUCCESS.
			logSummary(conn, 
					this.resolveNavId(conn, navId), 
					getProcessMsg(),
					"ERP_DG", 
					getProcessStatus());
			
		} catch (SQLException e) {
			// A failure on any row leaves the loop and skips the summary. Each exception is only
			// printed.
			e.printStackTrace();
		} catch (BusinessActionExecuteException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			// Hands the statement and cursor to ConnectionFactory.cleanUp on every path.
			ConnectionFactory.cleanUp (cstmt, rs);
		}
		
	}
	
	
	/**
	 * Creates the list lazily, so a run without rows leaves items null.
	 */
	private void put (I_ERPDocProcessObj item) {
		if (items == null) {
			items = new ArrayList<I_ERPDocProcessObj>();
		}
		items.add (item);	
	}
	
	/**
	 * Counts items by run status. For example, three SUCCESS and one ERROR give "successfully
	 * [3/4] Ignored [0/4] Failure [1/4] ". WARNING items are counted but not reported, and any
	 * other status adds only to the total.
	 */
	private String getProcessMsg() {
		int total = 0;
		int warning = 0;
		int success = 0;
		int ignore = 0;
		int error = 0;
		
		String result = "";

		if (items == null) {
			result = "No documents to process";
		} else {
			Iterator<I_ERPDocProcessObj> it = items.iterator();
			while (it.hasNext()) {
				I_ERPDocProcessObj obj = it.next();
				if (DocProcessObj.RunStatus.ERROR.toString().equals(obj.getRunStatus())) {
					error++;
				} else if (DocProcessObj.RunStatus.WARNING.toString().equals(obj.getRunStatus())) {
					warning++;
				} else if (DocProcessObj.RunStatus.SUCCESS.toString().equals(obj.getRunStatus())) {
					success++;
				} else if (DocProcessObj.RunStatus.IGNORE.toString().equals(obj.getRunStatus())){
					ignore++;
				}
				
				total++;
			}
			
			result  = "successfully ["+success+"/"+total+"] ";
			result += "Ignored ["+ignore+"/"+total+"] ";
			result += "Failure ["+error+"/"+total+"] ";
		}
		
		return result;
	}
	
	/**
	 * Returns ERROR if any item has an ERROR run status, and otherwise SUCCESS; a later item
	 * cannot reset ERROR. A non-null but empty list returns the empty string.
	 */
	private String getProcessStatus() {
		String result = "";
		if (items == null) {
			result = "SUCCESS";
		} else {
			Iterator<I_ERPDocProcessObj> it = items.iterator();
			while (it.hasNext()) {
				I_ERPDocProcessObj obj = it.next();
				if (DocProcessObj.RunStatus.ERROR.toString().equals(obj.getRunStatus())) {
					result = "ERROR";
				} else if (!"ERROR".equals(result)) {
					result = "SUCCESS";
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The map is looked up by the enum constant's name.
	 */
	private Object getArg(Map <String, String> values, ERPDocProcess.Parameter key) {
		return values.get(key.toString());
	}

	enum Parameter {
		OBJECT_ID
	}
	
	/**
	 * Binding positions and types for the revn_log insert. The NAV_ID position receives the
	 * summary text and binds it to the description column.
	 */
	enum logParmeter {
		LOG_ITEM_NO  (1, Types.INTEGER),
		LOG_TYPE     (2, Types.VARCHAR),
		DAYTIME      (3, Types.DATE),
		STATUS_TEXT  (4, Types.VARCHAR),
		NAV_ID       (5, Types.VARCHAR),;
		
		private int position;
		private int type;
		
		logParmeter(int position, int type) {
			this.position = position;
			this.type = type;
		}
		
		public int pos() {
			return position;
		}
		
		public int type() {
			return type;
		}
	}
	
	/**
	 * Insert branch: log_no is NULL, category is type, daytime is now, status is runStatus and
	 * description is the summary. Update branch: only the description of row logItemNo changes, so
	 * runStatus is not written there.
	 */
	private void logSummary(Connection conn, String navId, String message, String type, String runStatus) {
		PreparedStatement pstmt = null;
		// This string must match the 'YYYY-MM-DD"T"HH24:MI:SS' mask used by to_date in the insert.
		String date = DateHelper.getNow();
		// For example, navId "X" and message "m" give "X / m". A null navId leaves only the
		// message.
		String summary = (navId != null) ? (navId + " / " + message) : (message);
		String sql;
		String updSql;
		
		//need to replace "&" to "[and]"
		summary = summary.replace("&", "[and]");
		
		// immediate log
		sql = "insert into revn_log "
			+ " (log_no, category, daytime, status, description) values "
			+ "(?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)";
		updSql = "update revn_log set description = ? where log_no = " + this.logItemNo;
		try {
			if(this.logItemNo <= 0) {
				pstmt = conn.prepareStatement(sql);
				pstmt.setNull(logParmeter.LOG_ITEM_NO.pos(), logParmeter.LOG_ITEM_NO.type());
				pstmt.setString(logParmeter.LOG_TYPE.pos(), type);
				pstmt.setString(logParmeter.DAYTIME.pos(), date);
				pstmt.setString(logParmeter.STATUS_TEXT.pos(), runStatus);
				pstmt.setString(logParmeter.NAV_ID.pos(), summary);
				
			} else {
				pstmt = conn.prepareStatement(updSql);
				pstmt.setString(1, summary);
			}
			
			pstmt.executeUpdate();
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(pstmt,null);
		}
	}
	
	/**
	 * Evaluates navId as a SQL expression against dual and returns the first column of the first
	 * row. Returns null when there is no row or the query fails.
	 */
	private String resolveNavId(Connection conn, String navId) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String result = null;
		try {
			sql = "select " + navId + " from dual";
			pstmt = conn.prepareCall(sql);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				result = rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		
		return result;
	}
	
	/**
	 * Replaces the collected list. Items added by put afterwards join this list and are counted by
	 * both summary methods.
	 */
	public void setProcessObjects (ArrayList<I_ERPDocProcessObj> items) {
		this.items = items;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
	    super.init(userEvent);
        // Keeps the event for execute and logs its document as XML at debug level. A formatting
        // failure is only printed.
        arguments = userEvent;
        try {
            cat.debug(XMLFormatHelper.toXml(userEvent.getDocument()));
        } catch (IOException e) {
            e.printStackTrace();
	    }
    }
}
