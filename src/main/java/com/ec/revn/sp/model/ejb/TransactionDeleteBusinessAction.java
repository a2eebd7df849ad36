/*
 * Deletes each transaction whose object is marked remove in the submitted event XML. execute reads
 * the OBJECT_ID and TRANSACTION_KEY properties of each such object and calls
 * EcDp_Transaction.Deltransaction with them, reusing one prepared call for all objects. init must
 * have stored the event first. An SQL failure stops the loop with status 2 and the driver message,
 * and an XML serialization failure gives status 2 with the stack trace text. The statement is
 * cleaned up in every case.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TransactionDeleteBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger
			.getLogger(TransactionDeleteBusinessAction.class);
	protected UserEvent ue = null;
	/**
	 * Replaced by a new response on each execute call, so it reflects only the latest run.
	 */
	private UserEventResponse response = null;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		response = new UserEventResponse();
		CallableStatement csStr = null;
		try {
			response.setStatusCode(0);
			Document document = ue.getDocument();
			LOG.debug("ssk \n" + XMLFormatHelper.toXml(document));
			// With no object marked remove the loop does nothing, and the response keeps status 0.
			List list = document.selectNodes("/data/object[@status = 'remove']");
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();

				// Both properties are read from every removed object, and their values go to the
				// procedure unchanged.
				String objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
				String transactionKey = ((Element)object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]")).attributeValue("datavalue");
				
								if (LOG.isDebugEnabled()){
									LOG.debug("objectId: "+objectId);
									LOG.debug("transactionKey: "+transactionKey);
								}

				// Prepared on the first removed object and reused for the rest, so the call is
				// prepared at most once per execute.
				if (csStr == null)
					csStr = conn.prepareCall("{call EcDp_Transaction.Deltransaction(?,?)}");

				csStr.setString(1, objectId);
				csStr.setString(2, transactionKey);

				csStr.execute();

				response.setStatusCode(0);

			}

		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			if (LOG.isDebugEnabled())
				e.printStackTrace();
		} catch (IOException e) {
			response.setStatusCode(2);
			response.setText(ExceptionHelper.getExceptionStackTraceString(e
					.getStackTrace()));
			if (LOG.isDebugEnabled())
				e.printStackTrace();
		} finally {
			// Clean up the statement
			ConnectionFactory.cleanUp(csStr, null);
		}
		return response;

	}

	/**
	 * With debug logging on, the document is serialized up front, and a failure there aborts
	 * creation of the action.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
