/*
 * Deletes price revisions for every object marked status 'remove' by calling
 * EcDp_Price.DeletePriceRevision with each object's OBJECT_ID and parsed DAYTIME. One callable
 * statement is prepared once, rebound for every object and closed in finally. The first SQL or
 * parse error stops the loop, so later objects are not processed, and this method issues no
 * rollback for calls already executed.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeletePriceRevisionBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(DeletePriceRevisionBusinessAction.class);

	protected UserEvent ue = null;

	@SuppressWarnings("rawtypes")
	public Object execute(Connection con)
			throws BusinessActionExecuteException {
		
		/*
		 * Each removed object carries its OBJECT_ID and DAYTIME in property nodes.
		 */
		
		UserEventResponse response = new UserEventResponse();
		// Prepared once outside the loop; each iteration overwrites both parameters before
		// execute.
		CallableStatement cstmt = null;
		try {
		
			Document document = ue.getDocument();
			
			cstmt = con
					.prepareCall("{call EcDp_Price.DeletePriceRevision(?, ?)}");
			
			List list = document.selectNodes("/data/object[@status = 'remove']");
			String object_id = ""; 
			String daytimeString = "";
			for (Iterator iter = list.iterator(); iter.hasNext();) {

				// Root element for removal
				Element object = (Element) iter.next();
				// Reset per object so a missing property sends an empty string instead of the
				// previous object's value.
				object_id = "";
				daytimeString = "";
				

				// Mapping for variables
				for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
					Element prop = (Element) pIt.next();


					// Properties are matched by their name attribute; if a name repeats, the later
					// element's datavalue wins.
					if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
						object_id = prop.attributeValue("datavalue");
					} else if ("DAYTIME".equals(prop.attributeValue("name"))) {
						daytimeString = prop.attributeValue("datavalue");
						

					}
				}
				
				// A DAYTIME that fails to parse raises ParseException, which ends the whole loop
				// with status 2.
				java.sql.Date daytime = DateHelper.toDate(daytimeString);

				if (LOG.isDebugEnabled()) {
					LOG.debug("OBJECT_ID: " + object_id);
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("DAYTIME: " + daytime.toString());
				}

				cstmt.setString(1, object_id);
				cstmt.setDate(2, daytime);
				cstmt.execute();

			}
			// Success is reported only after every listed object was processed; an empty list
			// still yields 0.
			response.setStatusCode(0);
		} catch (SQLException se) {

			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + se.getMessage());
		} catch (ParseException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		finally {
			ConnectionFactory.cleanUp(null, cstmt, null);
		}

		return response;
	}

	/**
	 * Stores the event; execute reads its document.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}

}
