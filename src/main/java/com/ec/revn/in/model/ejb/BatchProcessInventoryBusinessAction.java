/*
 * Processes one inventory for the batch loop in the base class by calling the database procedure
 * EcDp_Inventory.ProcessInventory with the inventory id, the period as a date and the session
 * user. The boolean it returns tells the base loop whether to go on to the next inventory, and
 * failures are recorded in the shared error collector and in the response status code.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * Implementation of business action for process inventory batch process
 * 
 * 
 */
public class BatchProcessInventoryBusinessAction extends BatchProcessInventoryBusinessActionBase {
	/** Logger for this class */
	private static final Logger	LOG	= Logger.getLogger(BatchProcessInventoryBusinessAction.class);
	

	@Override
	protected boolean executeForInventory(	Connection conn,
											UserEventResponse response,
											BusinessActionErrorMessageCollector errorCollector,
											String id,
											String code,
											String period) {
		CallableStatement cstmt = null;
		String user = getUser();
		if (isdebug) {
			LOG.debug("Processing inventory " + id);
		}
		try {
			cstmt = conn.prepareCall("{call EcDp_Inventory.ProcessInventory(?, ?, ?)}");
			cstmt.setString(1, id);
			// The period comes from the screen argument read in init; if it cannot be parsed, the
			// ParseException branch below handles it.
			cstmt.setDate(2, DateHelper.toDate(period));
			cstmt.setString(3, user);
			cstmt.execute();
			if (isdebug) {
				LOG.debug("Processing done.");
			}
			// A success leaves the status code untouched, so a 1 set by an earlier inventory in
			// the same response still stands.
			return true;
		} catch (SQLException sqlEx) {
			errorCollector.collectSqlExceptionFromOracle(getErrorMessagePrefix(id, code), sqlEx);
			// Error codes 20000 to 20002 count as failures of this inventory only: status 1, and
			// true lets the base loop carry on. Any other code sets status 2 and returns false,
			// which breaks the loop.
			if (sqlEx.getErrorCode() == 20000 || sqlEx.getErrorCode() == 20001 || sqlEx.getErrorCode() == 20002) {
				response.setStatusCode(1);
				return true; // process other inventories
			} else {
				response.setStatusCode(2);
				return false; // stop process
			}
		} catch (ParseException e) {
			errorCollector.collectException(getErrorMessagePrefix(id, code), e);
			response.setStatusCode(1);
			// A parse failure stops the batch, yet it reports status 1 rather than 2.
			return false;
		} finally {
			// Only the statement is closed here, because the caller owns the connection.
			ConnectionFactory.cleanUp(null, cstmt, null);
		}
	}

}
