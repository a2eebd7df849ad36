package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.entity.ecClass.ValueState;
import com.ec.revn.frmw.model.ejb.util.BatchProcessBusinessActionBase;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 
 * This business action records the filter setup parameters of the data filter
 * for the configured journal mapping version.
 * 
 */
public class GenerateClassMappingSetupBusinessAction extends BatchProcessBusinessActionBase {
	/**
	 * DAYTIME must be text in the form YYYY-MM-DD"T"HH24:MI:SS, the same form the insert uses, so
	 * both statements address the same mapping version.
	 */
	private static final String SQL_DeleteParameterSetups = "DELETE FROM DV_JOU_MAP_DATA_EXT_SETUP WHERE OBJECT_ID=? AND DAYTIME=TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
	/**
	 * Copies one setup row per parameter name of the filter. The delete runs first, so running
	 * this again replaces the rows instead of adding duplicates.
	 */
	private static final String SQL_InsertParameterSetups = 
		"INSERT INTO DV_JOU_MAP_DATA_EXT_SETUP (OBJECT_ID, DAYTIME,PARAMETER_NAME) " +
		"SELECT ? OBJECT_ID,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),PARAM_NAME FROM TV_REVN_DATA_FILTER_PARAM WHERE OBJECT_ID=?";
	private static final String AttributeName_DataFilterID = "REVN_DATA_FILTER_ID";
	private static final String ParameterName_JournalMappingID = "OBJECT_ID";
	private static final String ParameterName_JournalMappingVersion = "DAYTIME";

	@Override
	protected boolean executeForObject(RawClassData obj, Connection conn, UserEventResponse response, BusinessActionErrorMessageCollector errorCollector) throws Exception {
		// Only a modified REVN_DATA_FILTER_ID triggers the work. A missing or unchanged filter ID
		// does nothing.
		AttributeValue dataFilterID = obj.getAttributeValue(AttributeName_DataFilterID);
		// Only allow the data class to be executed when the REVN_DATA_FILTER_ID is updated.
		if(dataFilterID != null && dataFilterID.getState() == ValueState.Modified) {
			// The mapping ID and version come from the action's configuration arguments, not from
			// the row being processed.
			String journalMappingID = getConfigArgument(ParameterName_JournalMappingID);
			String journalMappingDaytime = getConfigArgument(ParameterName_JournalMappingVersion);
			PreparedStatement statement = null;
			response.setStatusCode(0);
			try {
				// Execute the delete SQL
				// Input parameter 1 : OBJECT_ID of the journal mapping (1st parameter)
				// Input parameter 2 : DAYTIME (2nd parameter)
				statement = conn.prepareStatement(SQL_DeleteParameterSetups);
				statement.setString(1, journalMappingID);
				statement.setString(2, journalMappingDaytime);
				statement.execute();
				// Closed before the variable is reused, because the finally block only sees the
				// last statement assigned.
				statement.close();
				// Execute the insert SQL
				// Input parameter 1 : OBJECT_ID of the journal mapping (1st parameter)
				// Input parameter 2 : DAYTIME (2nd parameter)
				// Input parameter 3 : OBJECT_ID of the filter (3rd parameter) 
				statement = conn.prepareStatement(SQL_InsertParameterSetups);
				statement.setString(1, journalMappingID);
				statement.setString(2, journalMappingDaytime);
				statement.setString(3, dataFilterID.getValueAsString());
				statement.execute();
				statement.close();
			}
			finally {
				// Ensure that all resources associated with this call outside of the connection has been properly cleaned up
				ConnectionFactory.cleanUp(null, statement, null);
			}
		}
		// Returns true in every case, including when the filter ID was unchanged and no SQL ran.
		return true;
	}
}
