/*
 * Copies a changed target code onto an object relation for each object in the submitted event XML.
 * execute walks every /data/object element and collects three property values by their name
 * attribute. When the TO_OBJECT_CODE property is marked modify, it calls the stored procedure
 * Ecdp_Objects.SetObjRelAttrText with the attribute ALLOC_STREAM_ITEM_CODE. init must run first
 * because execute reads the event that init stores. Any exception stops the loop and returns
 * status 2 with an ERR-00001 text; otherwise the status is 0.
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SourceSplitBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger
			.getLogger(SourceSplitBusinessAction.class);
	/**
	 * Holds the event handed over by init. It is null until init runs, so calling execute earlier
	 * ends in the status 2 path.
	 */
	protected UserEvent ue = null;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		if (LOG.isDebugEnabled())
			LOG.debug("Running SourceSplitBusinessAction.execute()");
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		try {
			Document document = ue.getDocument();
			List list = document.selectNodes("/data/object");
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();

				// process object properties
				String rel_object_id = "";
				// Stays empty unless the TO_OBJECT_CODE property carries status modify, and that
				// is the only thing that gates the procedure call below.
				String to_object_code = "";
				String start_date = "";
				for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
					Element prop = (Element) pIt.next();
					if ("REL_OBJECT_ID".equals(prop.attributeValue("name"))) {
						rel_object_id = prop.attributeValue("datavalue");
					} else if ("TO_OBJECT_CODE".equals(prop
							.attributeValue("name")) && "modify".equals(prop.attributeValue("status"))) {
						to_object_code = prop.attributeValue("datavalue");
					} else if ("START_DATE".equals(prop.attributeValue("name"))) {
						start_date = prop.attributeValue("datavalue");
					}
				}

				// Objects whose target code was not modified are skipped, so an unchanged row
				// writes nothing. rel_object_id and start_date can still be empty here if their
				// properties were absent.
				if (!"".equals(to_object_code)) {
					String sql = "{call Ecdp_Objects.SetObjRelAttrText(?, ?, 'ALLOC_STREAM_ITEM_CODE', ?)}";
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Executing SQL: " + sql);
						LOG.debug("Param1: " + rel_object_id);
						LOG.debug("Param2: " + start_date);
						LOG.debug("Param3: " + to_object_code);
					}
					// A new statement is prepared and closed for each qualifying object. The
					// finally block covers a statement left open when an exception interrupts the
					// loop.
					cstmt = conn.prepareCall(sql);
					cstmt.setString(1, rel_object_id);
					cstmt.setDate(2, DateHelper.toDate(start_date));
					cstmt.setString(3, to_object_code);
					cstmt.execute();
					cstmt.close();
				}
			}
			response.setStatusCode(0);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.warn(e.getMessage());
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (Exception e) {
					LOG.warn(e.getMessage());
				}
			}
		}

		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}
}
