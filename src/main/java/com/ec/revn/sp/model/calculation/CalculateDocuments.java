/*
 * Business action that recalculates every document at level OPEN, selected by the scope given in
 * the user event. init must store the UserEvent before execute runs. execute copies the parameters
 * into fields, can replace the scope with one resolved from a navigation object, and gets its
 * query from createStatement. For each returned row it then runs LineItemCalc followed by
 * DueDateCalc on the caller's connection. The fields carry the parameters from execute into
 * createStatement, and any exception ends the run with status 2.
 */
package com.ec.revn.sp.model.calculation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.docProcess.util.SQLFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is the business action for recalculating documents.
 * The calculation goes through 2 calculation steps:
 * 
 * 1. Line Item Calculation 
 * 2. Due Date Calculation
 * 
 *
 */
public class CalculateDocuments implements BusinessAction {

	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Set by init; execute dereferences it, so init must come first.
	 */
	protected UserEvent ue = null;

	/*
	 * private container for the user event input parameters
	 */
	private String businessUnitId 	=	null;
	private String contractAreaId 	=	null;
	private String contractId 		=	null;
	private String navObjectId 		=	null;
	private String daytime 			=	null;
	private String docFromDate 		=	null;
	private String docToDate 		=	null;
	/**
	 * Becomes "Y" only when both DOC_FROM_DATE and DOC_TO_DATE are non-empty. Every branch of
	 * createStatement then appends a BETWEEN filter on document_date.
	 */
	private String useDateSpan 		= 	"N"; 	
	
	
	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 * @description
	 * Executes the document calculations as configured in the 
	 * payment term / document level code.      
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		// The map comes from the stored event through its method getParmeters, as that method is
		// named.
		Map parameters = this.ue.getParmeters();
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		//get input parameters, if any 
		try {
			// A missing parameter becomes "", so later tests compare against "". A value that is
			// not a String fails the cast, and the catch below turns that into status 2.
			this.businessUnitId 	= 	(parameters.get("BUSINESS_UNIT_ID") 	== null ? "" : (String)parameters.get("BUSINESS_UNIT_ID"));
			this.contractAreaId 	= 	(parameters.get("CONTRACT_AREA_ID") 	== null ? "" : (String)parameters.get("CONTRACT_AREA_ID"));
			this.contractId 		= 	(parameters.get("CONTRACT_ID") 			== null ? "" : (String)parameters.get("CONTRACT_ID"));
			this.daytime 			= 	(parameters.get("DAYTIME") 				== null ? "" : (String)parameters.get("DAYTIME"));
			this.docFromDate 		= 	(parameters.get("DOC_FROM_DATE") 		== null ? "" : (String)parameters.get("DOC_FROM_DATE"));
			this.docToDate   		= 	(parameters.get("DOC_TO_DATE") 			== null ? "" : (String)parameters.get("DOC_TO_DATE"));
			this.navObjectId 		= 	(parameters.get("NAV_OBJECT_ID") 		== null ? "" : (String)parameters.get("NAV_OBJECT_ID"));
			
			//resolve any given navigation object
			if (this.navObjectId != null && !"".equals(this.navObjectId)) {
				// A navigation object overrides all three scope IDs with the values SQLFactory
				// returns, indexed by the navClass positions. An explicit CONTRACT_ID is therefore
				// replaced.
				String tmp[] = SQLFactory.getNavClassId(conn, this.navObjectId);
				this.businessUnitId = tmp[SQLFactory.navClass.BUSINESS_UNIT.pos()];
				this.contractAreaId = tmp[SQLFactory.navClass.CONTRACT_AREA.pos()];
				this.contractId   = tmp[SQLFactory.navClass.CONTRACT.pos()];

				if (this.log.isDebugEnabled())
					this.log.debug("Nav Object resolved ba/ca/co: " + this.businessUnitId + "/" + this.contractAreaId + "/" + this.contractId);		
			}
			
			if (this.log.isDebugEnabled()) {
				this.log.debug("businessUnitId: " + this.businessUnitId);
				this.log.debug("contractAreaId: " + this.contractAreaId);
				this.log.debug("contractId: " + this.contractId);
				this.log.debug("daytime: " + this.daytime);
				this.log.debug("docFromDate: " + this.docFromDate);
				this.log.debug("docToDate: " + this.docToDate);
				this.log.debug("navObjectId: " + this.navObjectId);
			}

			// Example: with DOC_FROM_DATE given and DOC_TO_DATE empty, useDateSpan stays "N" and
			// no date filter is applied.
			if (!"".equals(this.docFromDate) && !"".equals(this.docToDate)) {
				this.useDateSpan = "Y";
			}

			//create statement
			pstmt = createStatement(conn);

			// Scope errors, such as a missing daytime, are thrown while the statement is built,
			// before any document is touched.
			rs = pstmt.executeQuery();
			
			//loop all documents resolved by the sql statement
			//and run the Line Item and Due Date Calculation for each
			while (rs.next()) {
				String docKey = rs.getString("document_key");
			    String contractDocId = rs.getString("contract_doc_id");
			    // The calculators take dates as strings, so the SQL date becomes an ISO date
			    // string.
			    String docDate = DateHelper.toIsoDate(rs.getDate("document_date"));
			    
			    this.log.debug("Executing Line Item Calc User action for document " + docKey);
			    
			    //Line Item Calculation
			    LineItemCalc liCalc = new LineItemCalc();
				// The contract ID comes from the request or the navigation object, not from the
				// row. It is empty when neither supplied one, for example in a contract-area or
				// business-unit run.
				liCalc.executeCalc(conn, this.contractId, docKey, null, docDate);
			    
			    this.log.debug("Executing Due Date Calc User action for document " + docKey);

			    //Due Date Calculation
			    DueDateCalc ddCalc = new DueDateCalc();
			    // daytime selects the contract document and payment term versions, while docDate
			    // fixes the calculation day.
			    ddCalc.executeCalc(conn, this.contractId, contractDocId, docKey, this.daytime, docDate);

			}
			
			// Status 0 reflects only that no exception was thrown here; the responses returned by
			// the two calculators are not read.
			response.setStatusCode(0);
			
		} catch (Exception e) {
			// The first exception stops the loop. Documents already processed keep whatever the
			// calculators did on the connection.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} finally {
			// Closes the statement and result set only; the connection belongs to the caller.
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		
		return (Object)response;
	}
	

	/**
	 * creates the prepared statement selecting the open documents to calculate
	 * @throws SQLException
	 * @throws ParseException
	 * @throws Exception
	 */
	private PreparedStatement createStatement (Connection conn) 
		throws SQLException, ParseException, Exception {
		PreparedStatement pstmt = null;
		
		// Only documents at level OPEN are candidates, whichever scope applies below.
		String sql 		= 	" SELECT d.document_key, d.contract_doc_id, d.document_date " +
							"   FROM dv_cont_document d " +
							"  WHERE d.document_level_code = 'OPEN' ";

		// Scope precedence is contract, then contract area, then business unit, then none; the
		// first non-empty ID wins.
		if (!"".equals(this.contractId) && this.contractId != null) {
			// Every scoped branch needs daytime, because it picks which contract versions are
			// valid.
			if ("".equals(this.daytime) || this.daytime == null)
				throw new Exception("Can not calculate documents based on contract " 
						+ this.contractId + ". Daytime argument is missing.");
			
			
			// A contract version qualifies when it starts on or before daytime and ends after it.
			// With a null end_date, nvl yields daytime + 1, which exceeds daytime, so open-ended
			// versions pass.
			sql += 			" AND d.object_id IN " 
							+ "   (SELECT c.object_id " 
							+ "      FROM ov_contract c " 
		                    + "     WHERE c.object_id = ? " 
		                    + "       AND c.daytime <= ? " 
		                    + "       AND nvl(c.end_date, ? + 1) > ? " 
		                    + ")";


			// Appended after the subquery, so its two placeholders are numbered 5 and 6.
			if ("Y".equals(this.useDateSpan))
				sql += " AND d.document_date BETWEEN ? AND ? ";
			
			if (this.log.isDebugEnabled())
				this.log.debug("Contract argument set: " + this.contractId + " Preparing sql: " + sql );
			
			pstmt = conn.prepareStatement(sql);
			// Bind order follows the placeholders: 1 is the contract, 2 the start comparison, 3
			// the nvl default and 4 the end comparison.
			pstmt.setString(1, this.contractId);
			pstmt.setDate(2, DateHelper.toDate(this.daytime));
			pstmt.setDate(3, DateHelper.toDate(this.daytime));
			pstmt.setDate(4, DateHelper.toDate(this.daytime));
			
			if ("Y".equals(this.useDateSpan)) {
				pstmt.setDate(5, DateHelper.toDate(this.docFromDate));
				pstmt.setDate(6, DateHelper.toDate(this.docToDate));
			}
			
		} else if (!"".equals(this.contractAreaId) && this.contractAreaId != null) {
			if ("".equals(this.daytime) || this.daytime == null)
				throw new Exception("Can not calculate documents based on contract area " 
						+ this.contractAreaId + ". Daytime argument is missing.");
			
			// The same validity window as the contract branch, but matched on contract area
			// instead of object ID.
			sql += 			" AND d.object_id IN " 
							+ "   (SELECT c.object_id " 
							+ "      FROM ov_contract c " 
		                    + "     WHERE c.contract_area_id = ? " 
		                    + "       AND c.daytime <= ? " 
		                    + "       AND nvl(c.end_date, ? + 1) > ? " 
		                    + ")";

			if ("Y".equals(this.useDateSpan))
				sql += " AND d.document_date BETWEEN ? AND ? ";

			if (this.log.isDebugEnabled())
				this.log.debug("Contract Area argument set: " + this.contractAreaId + " Preparing sql: " + sql );
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, this.contractAreaId);
			pstmt.setDate(2, DateHelper.toDate(this.daytime));
			pstmt.setDate(3, DateHelper.toDate(this.daytime));
			pstmt.setDate(4, DateHelper.toDate(this.daytime));
			
			if ("Y".equals(this.useDateSpan)) {
				pstmt.setDate(5, DateHelper.toDate(this.docFromDate));
				pstmt.setDate(6, DateHelper.toDate(this.docToDate));
			}
			
		} else if (!"".equals(this.businessUnitId) && this.businessUnitId != null) {
			if ("".equals(this.daytime) || this.daytime == null)
				throw new Exception("Can not calculate documents based on business unit " 
						+ this.businessUnitId + ". Daytime argument is missing.");
			
			// Joins each contract to its contract area and requires both versions to be valid at
			// daytime before matching the business unit.
			sql += 			" AND d.object_id IN " 
							+ "   (SELECT c.object_id " 
							+ "      FROM ov_contract c, ov_contract_area ca " 
		                    + "     WHERE c.contract_area_id = ca.object_id " 
		                    + "       AND c.daytime <= ? " 
		                    + "       AND nvl(c.end_date, ? + 1) > ? " 
		                    + "       AND ca.daytime <= ? " 
		                    + "       AND nvl(ca.end_date, ? + 1) > ? " 
		                    + "       AND ca.business_unit_id = ?) ";

			if ("Y".equals(this.useDateSpan))
				sql += " AND d.document_date BETWEEN ? AND ? ";
			
			if (this.log.isDebugEnabled())
				this.log.debug("Business Unit argument set: " + this.businessUnitId + " Preparing sql: " + sql );
				
			pstmt = conn.prepareStatement(sql);
			// The six daytime binds come first because the business unit placeholder is the last
			// one in the subquery. That puts it at 7 and the date span at 8 and 9.
			pstmt.setDate(1, DateHelper.toDate(this.daytime));
			pstmt.setDate(2, DateHelper.toDate(this.daytime));
			pstmt.setDate(3, DateHelper.toDate(this.daytime));
			pstmt.setDate(4, DateHelper.toDate(this.daytime));
			pstmt.setDate(5, DateHelper.toDate(this.daytime));
			pstmt.setDate(6, DateHelper.toDate(this.daytime));
			pstmt.setString(7, this.businessUnitId);
			
			if ("Y".equals(this.useDateSpan)) {
				pstmt.setDate(8, DateHelper.toDate(this.docFromDate));
				pstmt.setDate(9, DateHelper.toDate(this.docToDate));
			}
			
		} else {
			// With no scope, all OPEN documents are selected and daytime is not required.
			if ("Y".equals(this.useDateSpan))
				sql += " AND d.document_date BETWEEN ? AND ? ";

			if (this.log.isDebugEnabled())
				this.log.debug("No arguments set. Preparing sql: " + sql );

			pstmt = conn.prepareStatement(sql);

			if ("Y".equals(this.useDateSpan)) {
				pstmt.setDate(1, DateHelper.toDate(this.docFromDate));
				pstmt.setDate(2, DateHelper.toDate(this.docToDate));
			}
			
		}
		
		// The caller owns the statement and closes it through cleanUp.
		return pstmt;
	}


	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Keeps the event for execute, which reads its parameters.
		this.ue = userEvent;
		if (this.log.isDebugEnabled()) {
			try {
				// The XML is formatted only at debug level, so the IOException path can only occur
				// with debug logging on.
				this.log.debug("Recieved xml for CalculateDocuments: \n"
						+ XMLFormatHelper.toXml(this.ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}

	}
}
