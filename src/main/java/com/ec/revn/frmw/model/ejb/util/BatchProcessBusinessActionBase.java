package com.ec.revn.frmw.model.ejb.util;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.frmw.entity.ecClass.RawClassData;

import java.sql.Connection;
import java.util.List;

/**
 * This class is a basis for any business action that want to execute a 
 * operation for all items(Nodes). Subclasses implement the per-item method,
 * which returns false to stop the loop.
 *
 */
public abstract class BatchProcessBusinessActionBase extends BusinessActionBase{
	
	/**
	 * Executes executeForObject on all RawClassDatas found from getItems function
	 * @param conn the connection
	 * @param response the response
	 * @param errorCollector the error collector
	 */
	@Override
	protected void execute(Connection conn, UserEventResponse response, BusinessActionErrorMessageCollector errorCollector) throws Exception {
		// By default, getItems returns one item per /data/object element.
		List<RawClassData> objects = getItems(conn, errorCollector);
		for (RawClassData obj : objects) {
			// Items after the first false are not processed. An exception stops the loop and is
			// reported by BusinessActionBase.execute with status 2.
			if (!executeForObject(obj, conn, response, errorCollector)) {
				break;
			}
		}
	}

	/**
	 * This method will be executed on all "node"(RawClassData) objects found from getItems function
	 * @param currentObject the current object
	 * @param conn the connection
	 * @param response the response
	 * @param errorCollector the error collector
	 * @return false, if execution should stop
	 */
	protected abstract boolean executeForObject(RawClassData currentObject,
			Connection conn, UserEventResponse response, BusinessActionErrorMessageCollector errorCollector) throws Exception;
}
