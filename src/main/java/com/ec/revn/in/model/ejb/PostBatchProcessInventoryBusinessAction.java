/*
 * Checks production for each inventory that the base class hands to executeForInventory, by
 * calling a stored procedure with the inventory id and period. A failure is recorded in the error
 * collector and sets status 1. Returning false reports that this inventory failed.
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

public class PostBatchProcessInventoryBusinessAction extends BatchProcessInventoryBusinessActionBase {
	
	private static final Logger LOG = Logger.getLogger(PostBatchProcessInventoryBusinessAction.class);
	
	@Override
    protected boolean executeForInventory(Connection conn, UserEventResponse response, BusinessActionErrorMessageCollector errorCollector, String id, String code, String period) {
		
		 CallableStatement cstmt = null;
		 String user = getUser();			

			if (super.isdebug)
				LOG.debug("Checking inventory "+id);
			
				
				try {
					cstmt = conn.prepareCall("{call EcDp_Inventory.CheckProduction(?, ?)}");
					cstmt.setString(1, id);
					// The period string is converted by DateHelper; if it cannot be parsed, the
					// ParseException branch records the failure instead of calling the procedure.
					cstmt.setDate(2, DateHelper.toDate(period));	
					cstmt.execute();
					return true;
				} catch (SQLException ex) {
					// Each message is prefixed with the inventory's id and code, so a batch's
					// errors can be told apart.
					errorCollector.collectSqlExceptionFromOracle(getErrorMessagePrefix(id, code), ex);
					response.setStatusCode(1);
					return false;
				} catch (ParseException e) {
					errorCollector.collectException(getErrorMessagePrefix(id, code), e);
					response.setStatusCode(1);
					return false;
				} finally {
					ConnectionFactory.cleanUp(null, cstmt, null);
				}
	}
}
