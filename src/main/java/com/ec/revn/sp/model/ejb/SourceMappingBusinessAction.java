/*
 * Handles one source-mapping row at a time for a batch business action, choosing the work by the
 * row's ACTION value. Every action first turns the SRC_DATA_TYPE display text into a code. The
 * actions then insert COST_MAPPING_SRC_SETUP rows that point at an object list, fill object lists
 * through EcDp_RR_Revn_Mapping procedures, add journal mapping source setup rows, or create a new
 * OV_OBJECT_LIST row before filling it. The private helpers pick the procedure from an "All" or
 * "MISSING" indicator and a flag saying whether the list value is a code. An SQLException in the
 * main method sets status 2 and returns false, while most helper failures surface as an
 * IllegalStateException.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.model.ejb.util.BatchProcessBusinessActionBase;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;
import com.ec.revn.frmw.model.ejb.util.DbHelper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SourceMappingBusinessAction extends BatchProcessBusinessActionBase {
	

	private final static Logger LOG = Logger.getLogger(SourceMappingBusinessAction.class);
	
	
	/**
	 * Ten parameters. SRC_CODE is resolved through ecdp_objects.getobjcode and falls back to the
	 * raw value, so the same value is bound to 6 and 7. DAYTIME must be a string such as
	 * "YYYY-MM-DD" followed by "T" and "HH:MI:SS".
	 */
	private final String sql = " INSERT INTO COST_MAPPING_SRC_SETUP" +
							   " (OBJECT_ID, DAYTIME," +
							   "SRC_TYPE,OBJECT_TYPE,OPERATOR,SRC_CODE,GROUP_NO,COMMENTS,CREATED_BY) " +
							   " VALUES(?,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,nvl(ecdp_objects.getobjcode(?),?),?,?,?)";

	/**
	 * Returns true unless an SQLException is caught here, so a row with no action still returns
	 * true after setting status 2. An IllegalStateException from the helpers is not caught and
	 * leaves the method.
	 */
	@Override
	protected boolean executeForObject(RawClassData obj, Connection conn, UserEventResponse response,
			BusinessActionErrorMessageCollector errorCollector) throws Exception {
		CallableStatement cstmtUpdate = null;
		PreparedStatement pstmt = null;
		String indicator = null;
		// Resolved once per row and written as CREATED_BY by every insert and procedure call
		// below.
		final String user = ECSessionContext.getUserId(this.getUserEvent().getUserPrincipal());
		boolean successed = true;
		try
		{	
			AttributeValue srcDataType = obj.getAttributeValue("SRC_DATA_TYPE");
			
			AttributeValue srcobjMap = obj.getAttributeValue("SRC_OBJ_MAP");
			
			AttributeValue status = obj.getAttributeValue("STATUS");
			
			AttributeValue action = obj.getAttributeValue("ACTION");
			
			AttributeValue srcObjLisT = obj.getAttributeValue("SRC_OBJ_LIST");
			
			AttributeValue srcObjLisTPop = obj.getAttributeValue("SRC_OBJ_LIST_POPUP");
			
			AttributeValue objectId = obj.getAttributeValue("OBJECT_ID");
			
			AttributeValue daytime = obj.getAttributeValue("DAYTIME");
			
			AttributeValue journalEntryKeys = obj.getAttributeValue("JOURNAL_ENTRY_KEYS");
			
			// The source type code is looked up from its display text before the action is
			// checked. The action fails if the lookup throws.
			final String srcType = this.getSrcTypeCodeFromCodeText(srcDataType.getValueAsString(), conn);
			final String comments = "Inserted By Variance handling Source Mapping Business Action."+
					"Java";
			
			// A null action still returns true, with only the status and text set.
			if(action == null){
				response.setStatusCode(2);
				response.setText("There is no action on the selected row. Choose an action or a row with a recommened action.");
			}else if(status != null){
				
				// Runs only when STATUS is present; with a null STATUS, no action runs and the
				// response is left as it is. The checks are separate ifs, but each compares the
				// same value to a different string, so at most one branch runs.
				if(action != null && action.getValueAsString().equalsIgnoreCase("USE_LIST")){
					String sql = null;
					sql = " INSERT INTO COST_MAPPING_SRC_SETUP" +
							" (OBJECT_ID, DAYTIME,SRC_TYPE,OBJECT_TYPE,OPERATOR,SRC_CODE,GROUP_NO,COMMENTS,CREATED_BY) " +
							" VALUES(?,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,nvl(ecdp_objects.getobjcode(?),?),?,?,?)";
					
					// Binds OBJECT_TYPE "OBJECT_LIST", OPERATOR "IN" and GROUP_NO 1, and passes
					// the list value twice so SRC_CODE falls back to it when getobjcode returns
					// null.
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, objectId.getValueAsString());
					pstmt.setString(2, daytime.getValueAsString());
					pstmt.setString(3, srcType);
					pstmt.setString(4, "OBJECT_LIST");
					pstmt.setString(5, "IN");
					pstmt.setString(6, srcObjLisT.getValueAsString());
					pstmt.setString(7, srcObjLisT.getValueAsString());
					pstmt.setBigDecimal(8, new BigDecimal(1));
					pstmt.setString(9, comments);
					pstmt.setString(10, user);
					
					pstmt.execute();
					pstmt.close();
					// Closed here and set to null, so the finally block is handed null rather than
					// an already closed statement.
					pstmt = null;
					response.setStatusCode(0);
					response.setText(srcObjLisTPop.getValue()+" is added in Data mapping source set up");
				}
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("USE_LIST_ADD_ALL")){
					indicator="All";
					// The list is filled first, with every code ("All"), and the list value is
					// passed as given ("N"); only then is the mapping row inserted.
					this.addSrcCodesToObjectList(srcObjLisT.getValueAsString(),
							 srcType, srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
							 journalEntryKeys.getValueAsString(), indicator, conn, "N");
					
					// Add source list to the mapping screen
						pstmt = conn.prepareStatement(sql);
						// The statement just prepared uses the sql field, because the local sql
						// variables are declared only inside other branches; its ten parameters
						// match those of USE_LIST.
						pstmt.setString(1, objectId.getValueAsString());
						pstmt.setString(2, daytime.getValueAsString());
						pstmt.setString(3, srcType);
						pstmt.setString(4, "OBJECT_LIST");
						pstmt.setString(5, "IN");
						pstmt.setString(6, srcObjLisT.getValueAsString());
						pstmt.setString(7, srcObjLisT.getValueAsString());
						pstmt.setBigDecimal(8, new BigDecimal(1));
						pstmt.setString(9, comments);
						pstmt.setString(10, user);
						
						
						
						
					//Executes the prepared statement		
						pstmt.execute();
						pstmt.close();
						pstmt = null;
						
					response.setStatusCode(0);
					response.setText(srcObjLisT.getValue()+" is added "+" in Data mapping source set up" +
							" and added all values");
				}
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("USE_LIST_ADD_MISSING")){
					indicator="MISSING";
					
					// Unlike the ADD_ALL variant, this branch only fills the list and does not
					// insert a mapping row.
					this.addSrcCodesToObjectList(srcObjLisT.getValueAsString(),
							 srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
							 journalEntryKeys.getValueAsString(), indicator, conn, "N");
					
					response.setStatusCode(0);
					response.setText("All missing values is added to object list "+srcObjLisTPop.getValue());
				}
				
				
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("ADD_ALL")){
					indicator="All";
					// Adds the codes directly as journal mapping source rows instead of going
					// through an object list; the helper receives the comments and the user.
					this.addSrcCodesAsObjectInJournalMappingSrcSetUp(srcObjLisT.getValueAsString(),
							 srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
							 journalEntryKeys.getValueAsString(), indicator, conn, comments, user);
					
					response.setText("Added all values in Data mapping source set up as object");
				}
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("ADD_MISSING")){
					indicator="MISSING";
					
					this.addSrcCodesAsObjectInJournalMappingSrcSetUp(srcObjLisT.getValueAsString(),
							 srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
							 journalEntryKeys.getValueAsString(), indicator, conn, comments, user);
					
					response.setText("Added missing values in Data mapping source set up as object");
				}
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("NEW_LIST_ADD_ALL")){
					indicator="All";
					// Here the value typed in the source object list field is used as the code of
					// the new list.
					if (srcObjLisT == null)
					{
						response.setStatusCode(2);
						response.setText("Write in a code in the source object list field to use when generating the new record");
					}
					else
					{
						// Creates the list, then fills it with "Y", so the procedure resolves the
						// code to an object id in the database through object_id_by_uk.
						this.CreateNewObjectList(srcObjLisT.getValueAsString(),srcType, srcobjMap.getValueAsString(),
								 daytime.getValueAsString(), objectId.getValueAsString(), indicator, conn,
								 comments, user);
						
						  addSrcCodesToObjectList(srcObjLisT.getValueAsString(),
									 srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
									 journalEntryKeys.getValueAsString(), indicator, conn, "Y");
							
									
									
							// This insert has nine parameters: SRC_CODE takes the list code
							// directly, with no getobjcode lookup.
							String sql = null;
							sql = " INSERT INTO COST_MAPPING_SRC_SETUP" +
									" (OBJECT_ID, DAYTIME,SRC_TYPE,OBJECT_TYPE,OPERATOR,SRC_CODE,GROUP_NO,COMMENTS,CREATED_BY) " +
									" VALUES(?,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?,?,?,?)";
							
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, objectId.getValueAsString());
							pstmt.setString(2, daytime.getValueAsString());
							pstmt.setString(3, srcType);
							pstmt.setString(4, "OBJECT_LIST");
							pstmt.setString(5, "IN");
							pstmt.setString(6, srcObjLisT.getValueAsString());							
							pstmt.setBigDecimal(7, new BigDecimal(1));
							pstmt.setString(8, comments);
							pstmt.setString(9, user);							
							
							pstmt.execute();
							pstmt.close();
							pstmt = null;
						
						response.setStatusCode(0);
						response.setText("Added all values in the new list: "+srcObjLisT.getValue());
					}
				}
				
				
				if(action != null && action.getValueAsString().equalsIgnoreCase("NEW_LIST_ADD_MISSING")){
					indicator="MISSING";
					// This branch uses the popup attribute as the new list code everywhere: for
					// creation, filling and the mapping row.
					if (srcObjLisTPop == null)
					{
						response.setStatusCode(2);
						response.setText("Write in a code in the source object list field to use when generating the new record");
					}
					else
					{
					this.CreateNewObjectList(srcObjLisTPop.getValueAsString(),
							srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(),
							objectId.getValueAsString(), indicator, conn, comments, user);
					
					 addSrcCodesToObjectList(srcObjLisTPop.getValueAsString(),
								 srcType,srcobjMap.getValueAsString(), daytime.getValueAsString(), objectId.getValueAsString(), 
								 journalEntryKeys.getValueAsString(), indicator, conn, "Y");
				
					

				String sql = null;
				sql = " INSERT INTO COST_MAPPING_SRC_SETUP" +
						" (OBJECT_ID, DAYTIME,SRC_TYPE,OBJECT_TYPE,OPERATOR,SRC_CODE,GROUP_NO,COMMENTS,CREATED_BY) " +
						" VALUES(?,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?,?,?,?)";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, objectId.getValueAsString());
				pstmt.setString(2, daytime.getValueAsString());
				pstmt.setString(3, srcType);
				pstmt.setString(4, "OBJECT_LIST");
				pstmt.setString(5, "IN");
				pstmt.setString(6, srcObjLisTPop.getValueAsString());							
				pstmt.setBigDecimal(7, new BigDecimal(1));
				pstmt.setString(8, comments);
				pstmt.setString(9, user);							
				
				pstmt.execute();
				pstmt.close();
				pstmt = null;
					
					response.setStatusCode(0);
					response.setText("Added missing values in the new list: "+srcObjLisTPop.getValue());
					}
				}
			}
		}catch (final SQLException e) {
        	// Logs the error, sets status 2 with the database message, and returns false; the
        	// finally block still runs before the return.
        	LOG.fatal(e.getMessage());
        	response.setStatusCode(2);
        	response.setText(e.getMessage());
        	successed = false;
        	return successed;
        }finally {
        	ConnectionFactory.cleanUp(null, pstmt, null);
		}
		return successed;
	}
	
	
	/**
	 * Picks the procedure by indicator, ignoring case, so the callers' "All" matches "ALL". For
	 * example, "MISSING" with isCode "Y" calls InsNewInObjectListSetUpMissing, with the first
	 * argument wrapped in object_id_by_uk. "All" with "N" calls InsNewInObjectListSetUpAll, with
	 * the list value bound as it is.
	 */
	private void addSrcCodesToObjectList(final String srcObjList,  
							final String srcType,final String srcobjMap,final String daytime, final String journalMappingid,
							final String journalEntryKeys, final String indicator,final Connection conn, final String isCode){
		
		String sql = null;
		
		if(indicator.equalsIgnoreCase("MISSING")){
			
			if (isCode.equalsIgnoreCase("Y"))
			{
				sql = "{call EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpMissing(ec_object_list.object_id_by_uk(?),?,?,?,?,?)}";
			}
			else
			{
				sql = "{call EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpMissing(?,?,?,?,?,?)}";
			}
		}
		else if(indicator.equalsIgnoreCase("ALL")){
			if (isCode.equalsIgnoreCase("Y"))
			{
				sql = "{call EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpAll(ec_object_list.object_id_by_uk(?),?,?,?,?,?)}";
			}
			else
			{
				sql = "{call EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpAll(?,?,?,?,?,?)}";
			}
		}
		
		PreparedStatement  pstmtObjectList = null;
		
		try{
				
				pstmtObjectList = conn.prepareCall(sql);
				// The parameter order is list, daytime, source object map, source type, journal
				// mapping id (the row's OBJECT_ID), journal entry keys.
				pstmtObjectList.setString(1, srcObjList);
				// An unparseable daytime fails the action and the procedure is not called.
				pstmtObjectList.setDate(2, DateHelper.toDate(daytime));
				pstmtObjectList.setString(3, srcobjMap);
				pstmtObjectList.setString(4, srcType);
				pstmtObjectList.setString(5, journalMappingid);
				pstmtObjectList.setString(6, journalEntryKeys);
				pstmtObjectList.execute();	
			
		} catch (final SQLException e) {
        	LOG.fatal(e.getMessage());
        	// Wrapped as unchecked, so it escapes the SQLException handler in executeForObject and
        	// propagates to that method's caller.
        	throw new IllegalStateException(e.getMessage(), e);
        } catch (final ParseException e) {
        	LOG.fatal(e.getMessage());
        	throw new IllegalStateException(e.getMessage(), e);
        } finally {
        	ConnectionFactory.cleanUp(pstmtObjectList, null);
		}
	
	}
	
	/**
	 * Chooses AddNewJrnlMapSrcSetupForMiss or AddNewJrnlMapSrcSetupForAll by indicator. It binds
	 * seven parameters, starting with the parsed daytime and ending with the journal entry keys.
	 */
	private void addSrcCodesAsObjectInJournalMappingSrcSetUp(final String srcObjList,  
			final String srcType,final String srcobjMap,final String daytime, final String journalMappingid,
			final String journalEntryKeys, final String indicator,final Connection conn,
			String comments, String user){
		
		String sql = null;
		
		if(indicator.equalsIgnoreCase("MISSING")){
			
			
				sql = "{call EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForMiss(?,?,?,?,?,?,?)}";
			
		}
		else if(indicator.equalsIgnoreCase("ALL")){
			
				sql = "{call EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForAll(?,?,?,?,?,?,?)}";
			
		}
		
		PreparedStatement  pstmtObjectList = null;
		
		try{
				
				pstmtObjectList = conn.prepareCall(sql);
				// A daytime that DateHelper cannot parse raises a ParseException, which is
				// rethrown as an IllegalStateException before any procedure call.
				pstmtObjectList.setDate(1, DateHelper.toDate(daytime));
				pstmtObjectList.setString(2, srcobjMap);
				pstmtObjectList.setString(3, srcType);
				pstmtObjectList.setString(4, journalMappingid);
				pstmtObjectList.setString(5, comments);
				pstmtObjectList.setString(6, user);
				pstmtObjectList.setString(7, journalEntryKeys);
				pstmtObjectList.execute();	
			
		} catch (final SQLException e) {
        	LOG.fatal(e.getMessage());
        	throw new IllegalStateException(e.getMessage(), e);
        } catch (final ParseException e) {
        	LOG.fatal(e.getMessage());
        	throw new IllegalStateException(e.getMessage(), e);
        } finally {
        	ConnectionFactory.cleanUp(pstmtObjectList, null);
		}
	
	}
	
	/**
	 * Inserts a new object list whose CODE and NAME are both the given list value, with its start
	 * date parsed by TO_DATE from the daytime string and its generic class name set to the source
	 * type code.
	 */
	private void CreateNewObjectList(final String srcObjList, 
			final String srcType,final String srcobjMap,final String daytime, final String journalMappingid,
			final String indicator,final Connection conn, String comments ,String user){
		
		
			String sql = null;
			
			sql = "INSERT INTO OV_OBJECT_LIST (CODE, NAME, OBJECT_START_DATE, GENERIC_CLASS_NAME,CREATED_BY) VALUES (?, ?,TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?)";
		
			PreparedStatement  pstmtObjectList = null;
			
			try{
					
					pstmtObjectList = conn.prepareCall(sql);
					pstmtObjectList.setString(1, srcObjList);
					pstmtObjectList.setString(2, srcObjList);
					pstmtObjectList.setString(3, daytime);
					pstmtObjectList.setString(4, srcType);
					pstmtObjectList.setString(5, user);
					pstmtObjectList.execute();	
				
			} catch (final SQLException e) {
	        	// The error is only logged, not rethrown, so the callers go on to fill the list
	        	// and insert the mapping row even when the list was not created.
	        	LOG.fatal(e.getMessage());
	        } finally {
	        	ConnectionFactory.cleanUp(pstmtObjectList, null);
	        	
			}
		}
		
		

		/**
		 * Converts display text to its code in the COST_MAPPING_SRC_TYPE code set. On any failure
		 * it throws an unchecked exception.
		 */
		private String getSrcTypeCodeFromCodeText(final String srcDataType, final Connection conn){
			String ecCode = null;
			try {
				// Calls the database function ECDP_REVN_COMMON.CODE with the display text and the
				// code set name, and casts its result to String.
				ecCode = (String) DbHelper.callFunction(conn,"ECDP_REVN_COMMON.CODE",srcDataType,"COST_MAPPING_SRC_TYPE");
			} catch (NamingException e) {
				throw new IllegalStateException(e.getMessage(), e);
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			return ecCode;
		} 
	
	
	
}
