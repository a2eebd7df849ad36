/*
 * For each object with status create in the event document, reads OBJECT_ID (the contract),
 * PRODUCTION_PERIOD and DOCUMENT_KEY, and passes them to validate. validate runs
 * ecdp_document_gen.q_ERPDocumentValidate and treats an empty returned cursor as valid. A failed
 * check throws GenericException, which stops the loop at that object. Database and date parse
 * errors arrive as IllegalArgumentException, which execute turns into status 2 with ERR-00001
 * text. validate takes its connection from the conn field, which execute sets on each call or
 * overrideConnection replaces.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * O-action checks before a new document is created so that no
 * unbooked document exists on same contract and production period
 */
public class ValidateNewERPDocumentBusinessAction implements BusinessAction {

	
	private static final Logger log = Logger
			.getLogger(ValidateNewERPDocumentBusinessAction.class.getName());

	protected UserEvent ue = null;
	
	/**
	 * Reached only through the setter and getter pairs below; validate starts from the
	 * getResultSet value and then replaces it.
	 */
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;
	private Connection conn;
	
	/**
	 * A fresh response is created on each execute, so no status carries over between calls.
	 */
	UserEventResponse response;

	/**
	 * 
	 * @param conn Connection
	 * @throws BusinessActionExecuteException
	 * @return Object
	 */
	public Object execute(final Connection conn) throws BusinessActionExecuteException {
		response = new UserEventResponse();
		
		try {
			this.conn = conn;
			Document document = ue.getDocument();
			
			// Only objects marked create are checked; with none, the response is returned with no
			// status set here.
			List list = document.selectNodes("/data/object[@status = 'create']");

			Iterator iter = list.iterator();
			while(iter.hasNext()) {
				
				// varje data-element kan innehålla en eller flera object-element
				Element object = (Element)iter.next();
				
				String contractId = null;
				String productionPeriod = null;
				String documentKey=null;

				// Each property is optional, and a missing one reaches validate as null.
				if(((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")) != null)
					contractId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
				
				if(((Element)object.selectSingleNode("property[@name=\"PRODUCTION_PERIOD\"]")) != null)
					productionPeriod = ((Element)object.selectSingleNode("property[@name=\"PRODUCTION_PERIOD\"]")).attributeValue("datavalue");
				
				if(((Element)object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]")) != null)
					documentKey = ((Element)object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]")).attributeValue("datavalue");
				
				// The first invalid object ends processing, so later objects in the list are not
				// checked.
				if (!validate(contractId, documentKey, productionPeriod))
					throw new GenericException("Unbooked document exists on same contract and production period");
			}
		} catch (IllegalArgumentException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());

		}
		return response;
	}
	
	/**
	 * Returns true only when the cursor from ecdp_document_gen.q_ERPDocumentValidate has no rows.
	 * An SQLException or ParseException is rethrown as an IllegalArgumentException.
	 */
	public boolean validate(String contractId, String documentKey, String productionPeriod) {
		
		CallableStatement cstmt = null;
		ResultSet rs = getResultSet();
		Connection c = getConnection();
		boolean valid = false;
		
		try {
			try {
			cstmt = c.prepareCall("begin ecdp_document_gen.q_ERPDocumentValidate(?,?,?,?); end;");
			cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.setString(2, contractId);
			
			// A null or empty document key is bound as SQL NULL instead of an empty string.
			if (documentKey == null || "".equals(documentKey)) {
				cstmt.setNull(3, Types.VARCHAR);
			} else {
				cstmt.setString(3, documentKey);
			}
			
			cstmt.setDate(4, DateHelper.toDate(productionPeriod));
			rs = cstmt.executeQuery();
			// The statement's own return value is discarded, and the rows come from the ref cursor
			// in out parameter 1.
			rs = (ResultSet) cstmt.getObject(1);

				if (rs.next()) { // output from cursor = empty => no unbooked doc exist
					valid = false;
				} else {
					valid = true;
				}
			} catch (SQLException e) {
				log.error("Validation of new ERP document failed", e);
				throw new IllegalArgumentException("Validation of new ERP document failed: " + e.getMessage(), e);
			} catch (ParseException e1) {
				log.error("Invalid production period: " + productionPeriod, e1);
				throw new IllegalArgumentException("Invalid production period: " + productionPeriod, e1);
			}
			} finally {
			// Close failures are only printed and do not change the returned result.
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return valid;
	}
	

	/**
	 * 
	 * @param userEvent UserEvent
	 * @throws UnableToMakeBusinessAction
	 */
	public void init(final UserEvent userEvent) throws
	UnableToMakeBusinessAction {
		ue = userEvent;
	}
	
	
	void setPreparedStatement(PreparedStatement pstmt) {
		this.pstmt = pstmt;
	}

	void setResultSet(ResultSet rs) {
		this.rs = rs;
	}

	void overrideConnection(Connection conn) {
		this.conn = conn;
	}
	
	public PreparedStatement getPreparedStatement() {
        return pstmt;
    }
	
    public ResultSet getResultSet() {
        return rs;
    }

	public Connection getConnection() {
        return conn;
    }


}
