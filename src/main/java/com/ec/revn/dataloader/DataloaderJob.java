package com.ec.revn.dataloader;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;

/**
 * <b>DataloaderJob</b>
 * <p><b>Description</b><br/>
 * Business action that runs the DataLoader.
 */
public class DataloaderJob extends AbstractBusinessAction {

	/**
	 * Reads the paramfile and loadid parameters from the user event and runs
	 * the DataLoader with them.
	 * 
	 * @param conn
	 *            the conn
	 * @return UserEventResponse the response to event
	 * @exception BusinessActionExecuteException
	 *                if the event throws any unexpected exceptions.
	 */
	public synchronized Object execute(Connection conn) throws BusinessActionExecuteException {
		
		DataLoader dataLoader = null;

		// Create a user Response
		UserEventResponse response = new UserEventResponse();
		// Set it to success to start..
		response.setStatusCode(0);

		log.debug("DataLoader execute() called .. inputs:(conn)");

		try {

			dataLoader = new DataLoader(conn);

			// check for null object
			if (dataLoader == null || conn == null) {
				log.error("DataLoader execute() failed .. getting Dataloader object that returned null");
			}

		} catch (Exception e) {
			log.error("Dataloader Init failed with Exception: " + e.getMessage());

			// Set status to failure.
			response.setStatusCode(2);
			e.printStackTrace();
		}

		int returnValue = 1; // initialize to failure..

		try {
			// extract parameters
			String paramfile = this.userEvent.getParameter("paramfile");
			String loadid = this.userEvent.getParameter("loadid");

			log.info("**** EXECUTE **** .. ");
			log.info("**** EXECUTE **** .. ");
			log.info("**** EXECUTE **** .. running dataloader with values: paramfile<" + paramfile + "> "
					+ "loadid<" + loadid + ">");
			// call master program
			returnValue = dataLoader.loadData(paramfile,loadid);

			log.info("**** EXECUTE **** .. finished, returning: " + returnValue);
			log.info("**** EXECUTE **** .. ");
			log.info("**** EXECUTE **** .. ");

			if (returnValue == 0) {
				response.setStatusCode(0);
				response.setText("DataLoader Job executed successfully.");
			} else if (returnValue == 1) {
				response.setStatusCode(2);
				response.setText("DataLoader Job failed.");
			}

		} catch (BusinessActionExecuteException e) {

			log.error("execute() failed with BusinessActionExecuteException: " + e.getMessage());
			response.setStatusCode(2);
			e.printStackTrace();

		} catch (Exception e) {

			log.error("execute() failed with exeption: " + e.getMessage());
			response.setStatusCode(2);
			e.printStackTrace();

		}

		log.debug("Dataloader Job executed, returning status code: " + response.getStatusCode()
				+ ", and text: " + response.getText());

		return response;

	}
}
