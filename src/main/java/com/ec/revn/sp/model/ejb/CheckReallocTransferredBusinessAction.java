/*
 * Blocks booking of a contract document while a transfer reallocation of it is still pending. init
 * stores the user event, and execute walks each modified object in its XML. For each object it
 * splits the id into object, transaction and reallocation keys. When SET_TO_NEXT_IND is being set
 * to Y, it asks the database for the reallocation's level code. For a TRANSFER level it looks for
 * booked, non-zero distribution lines of the transaction's document or its child documents that
 * have no financial interface file yet, and one such row turns the response into an error naming
 * that document.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/*-
 * ******
 * CheckReallocTransferredBusinessAction:
 *
 * User not allowed to book relocation and Document unless reallocation of Contract is Transferred.
 *
 * *******
 */
public class CheckReallocTransferredBusinessAction implements
		BusinessAction {
	/** log4j logging. */
	private static final Logger LOG = Logger
	.getLogger(CheckReallocTransferredBusinessAction.class);

	/**
	 * Set by init; execute reads its document, so init must run first.
	 */
	protected UserEvent ue = null;
	

	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#execute(java.sql.Connection)
	 */
	@SuppressWarnings("unchecked")
	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		
		try {
			Document document = ue.getDocument();
			List list = document
					.selectNodes("/data/object[@status = 'modify']");
			// Declared outside the loop, so an object lacking id keeps the previous object's
			// values; the SET_TO_NEXT_IND values are reset for each object.
			String trans_id = "";
			String reallocation = "";
			String id = "";
			String object_id = "";
			String set_to_next = "";
			String set_to_next_status = "";	
			String document_id = "";		

			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Element object = (Element) iter.next();
				set_to_next = "";
				set_to_next_status = "";
				
				for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
					Element prop = (Element) pIt.next();
					
					// Read SET_TO_NEXT_IND property
					if ("SET_TO_NEXT_IND".equals(prop.attributeValue("name"))) {
						set_to_next = prop.attributeValue("datavalue");
						set_to_next_status = prop.attributeValue("status");
					}else{				
					
					// Read id property
						if ("id".equals(prop.getName())) {
							id = prop.getText();
						}
					}
				}
				
				// The id is expected as three keys joined by '$', so "A$B$C" gives object_id "A",
				// trans_id "B" and reallocation "C". With fewer than two '$', indexOf returns -1
				// and substring throws; that exception leaves execute, which catches only
				// SQLException and GenericException.
				int i = id.indexOf("$");
				object_id = id.substring(0,i);
				id = id.substring(i+1);
				
				i = id.indexOf("$");
				trans_id = id.substring(0,i);
				reallocation = id.substring(i+1);
				
				if(LOG.isDebugEnabled()) LOG.debug("OBJECT_ID: "+object_id);
				if(LOG.isDebugEnabled()) LOG.debug("TRANSACTION_KEY: "+trans_id);
				if(LOG.isDebugEnabled()) LOG.debug("REALLOCATION: "+reallocation);		
				if(LOG.isDebugEnabled()) LOG.debug("SET_TO_NEXT_IND: "+set_to_next);		
			
				// Only when modifying SET_TO_NEXT_IND = Y
				if("modify".equals(set_to_next_status) && "Y".equals(set_to_next)) {		
					// For a TRANSFER reallocation, throw error if a booked document has not been transferred yet
					String reallocLevelCode = getReallocLevelCode(object_id, trans_id, reallocation, con);
					// The level code is compared ignoring case, so "transfer" also matches; any
					// other value, or null, skips the document check.
					if ("TRANSFER".equalsIgnoreCase(reallocLevelCode)) {
						// trans_id is bound twice so the query matches both the transaction's own
						// document and documents whose parent is that document. Master documents
						// are excluded, and only lines of this reallocation number that are
						// flagged for booking, have a non-zero value and have no financial
						// interface file count as not yet transferred.
						String sql = "select doc.document_key from cont_transaction trans, cont_document doc, cont_li_dist_mth_booked li_dist " + 
						"where (doc.document_key= ec_cont_transaction.document_key(?) " +
						"or doc.parent_document_key=ec_cont_transaction.document_key(?)) " +
						"and doc.document_type not like 'MASTER%' " + 
						"and doc.document_key = trans.document_key " + 
						"and doc.document_key = li_dist.document_key " + 
						"and li_dist.realloc_no = ? " +
						"and ec_cont_trans_realloc.realloc_level_code(trans.transaction_key, li_dist.realloc_no) = 'TRANSFER' " +
						"and doc.book_document_ind = 'Y' " +
						"and li_dist.fin_interface_file is null " +
						"and li_dist.booking_value <> 0";
						
						if(LOG.isDebugEnabled()) LOG.debug("About to execute: " + sql);						
						PreparedStatement ps = con.prepareStatement(sql);
						try {
						ps.setString(1, trans_id);
						ps.setString(2, trans_id);
						ps.setString(3, reallocation);
						ResultSet rs	= ps.executeQuery();									
	
						// Only the first matching row is read; one pending document is enough to
						// refuse the booking.
						if(rs.next()){
							document_id = rs.getString(1);
							// Closed here because the throw skips the close below and the catch
							// does not close it.
							rs.close();
							// The throw leaves the inner try, so the finally below still closes
							// the statement before the GenericException catch builds the status 2
							// response.
							throw new GenericException("Cannot book " + document_id + "-"+ trans_id + "-relloacation " + reallocation  + ". It has not yet been transferred.");
						}
						rs.close();
						} finally {
							ps.close();
						}
					}				
				}			
			}			
			// Reached only when no modified object raised an error; status 0 reports success.
			response.setStatusCode(0);
		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		}catch(GenericException e){
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());	
		}	
		
		return response;
	}

	/* (non-Javadoc)
	 * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		
	}	
	
		
	/**
	 * Returns the level code that the database function computes for a transaction key and
	 * reallocation number. The query reads from dual, so it yields one row, and the result is null
	 * when the function returns null.
	 */
	private String getReallocLevelCode(String object_id,String transaction_id, String reallocation,Connection con) throws SQLException{
		String retValue 		= null;

		String sql = "SELECT ec_cont_trans_realloc.realloc_level_code(?,?) FROM dual";
		if(LOG.isDebugEnabled()) LOG.debug("About to execute: "+sql);		
		PreparedStatement ps = con.prepareStatement(sql);
		try {
		ps.setString(1, transaction_id);
		ps.setString(2, reallocation);
		ResultSet rs	= ps.executeQuery();
		rs.next();
		
		retValue = rs.getString(1);
		
		rs.close();
		
		} finally {
			ps.close();
		}
		if(LOG.isDebugEnabled()) LOG.debug("Status: " + retValue);
		return retValue;
	}

}
