/*
 * Resets the stored calculation method of stream item values to null after checking that the
 * current method is OW or EK, and cascades each change. execute(Connection) wraps
 * execute(Document, Connection) and turns any exception into status 2, while init stores the event
 * and logs the document XML at debug level. The document method chooses a path by the presence of
 * /request/obj. One path walks the stream items of the listed forecast members and also posts each
 * member's net quantities, while the other handles one object whose TYPE picks the day, month or
 * forecast month tables. Both paths compare the current method with the original one to decide on
 * an extra EK step.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Business action for resetting calculation method.
 * <p>
 * When /request/obj is present, the calc method is reset for the stream items of the forecast
 * members listed in OW_MEMBER_NO (OBJECT_ID being the forecast id), followed by a post update
 * of the net quantities for each member.
 * <p>
 * Otherwise these parameters are used: 
 * <ul>
 * <li> TYPE (DAILY_LIST_OVERVIEW | DAILY_STREAM_OVERVIEW | MONTHLY_LIST_OVERVIEW | MONTHLY_STREAM_OVERVIEW | FCST_MONTHLY_QUERY)
 * <li> OBJECT_ID (Stream Item ID)
 * <li> DAYTIME
 * <li> FORECAST_ID (forecast id for FCST_MONTHLY_QUERY)
 * </ul>
 * Updates the stim_day_value table for the daily types, the stim_mth_value table for the monthly types
 * and the stim_fcst_mth_value table for FCST_MONTHLY_QUERY. 
 * 
 * <p> Script logic:
 * <li> The current calc method must be OW or EK
 * <li> If the original calc method is SK, calc method is first set to EK and split share is recalculated
 * <li> Calc method column = null
 *  where object_id = OBJECT_ID and daytime = DAYTIME ;
 * <li> The change is cascaded
 *
 */
public class ResetCalcMethodBusinessAction implements BusinessAction  {

	/**
	 * Status text to return to the caller
	 */
	String status_text = "";

	private static final Logger LOG = Logger.getLogger(ResetCalcMethodBusinessAction.class);
			
	/**
	 *  User event object
	 */
	protected UserEvent ue = null;
	
	/**
	 * Execute business action
	 * @param document Document to work with
	 * @param conn Connection to use
	 * @return The document
	 * @throws Exception
	 */
	public Object execute(Document document, Connection conn) throws Exception {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
		PreparedStatement pstmt4 = null;

		// The three current-method queries fall back to the version or forecast attribute when the
		// stored calc_method is null, so oldCalcMethod is the method in effect for that row.
		String sqlCMDay = "SELECT nvl(calc_method,ec_stream_item_version.calc_method(object_id,daytime,'<=')) calc_method FROM stim_day_value WHERE object_id = ? AND daytime = ?";
		String sqlCMMth = "SELECT nvl(calc_method,ec_stream_item_version.calc_method(object_id,daytime,'<=')) calc_method FROM stim_mth_value WHERE object_id = ? AND daytime = ?";
		String sqlCMFcstMth = "SELECT nvl(calc_method,ecdp_revn_forecast.getStreamItemAttribute(forecast_id,object_id,daytime,'CALC_METHOD')) FROM stim_fcst_mth_value WHERE object_id = ? AND daytime = ? AND forecast_id = ?";
		// The two original-method queries read only the stream item version or forecast attribute,
		// never the value tables, and an SK result here triggers the EK step.
		String sqlOriginalCalcMethod = "SELECT ec_stream_item_version.calc_method(?,?,'<=') FROM dual";
		String sqlFcstOriginalCalcMethod = "SELECT Ecdp_Revn_Forecast.getStreamItemAttribute(?, ?, ?, 'CALC_METHOD') FROM dual";

		String sqlDay = "UPDATE stim_day_value " +
						"SET calc_method = ? " +
						" WHERE object_id = ? " +
						"		 AND daytime = ? ";
		
		String sqlMth = "UPDATE stim_mth_value " +
						"SET calc_method = ? " +
						" WHERE object_id = ? " +
						"		 AND daytime = ? ";
		
		String sqlFcstMth = "UPDATE stim_fcst_mth_value " +
							"SET calc_method = ? " +
							" WHERE object_id = ? " +
							"       AND daytime = ? " +
							" AND forecast_id = ? ";
		
		// Split share is recomputed by database functions, and these updates run only on the SK
		// path, right after the method is set to EK.
		String sqlUpdSplitDay = "UPDATE stim_day_value " +
								"SET split_share = EcDp_Stream_Item.GetSplitShareDay(object_id, daytime) " +
								" WHERE object_id = ? " +
							    "		 AND daytime = ? ";
		
		String sqlUpdSplitMth = "UPDATE stim_mth_value " +
								"SET split_share = EcDp_Stream_Item.GetSplitShareMth(object_id, daytime) " +
								" WHERE object_id = ? " +
								"		 AND daytime = ? ";
		
		String sqlUpdSplitFcstMth = "UPDATE stim_fcst_mth_value " +
									"SET split_share = EcDp_Revn_Forecast.GetSplitShareMth(forecast_id, object_id, daytime) " +
									" WHERE object_id = ? " +
									"       AND daytime = ? " +
									" AND forecast_id = ? ";

		Node obj=document.selectSingleNode("/request/obj");
		
		// One cascade process instance serves every stream item handled in this call.
		CascadeProcess cascadeProcess = new CascadeProcess(conn);
		String userId = ECSessionContext.getUserId(ue.getUserPrincipal());

		if(obj!=null){
			// CurrentRowNum must exist, but it is only logged.
			String rowNum = document.selectSingleNode("/request/CurrentRowNum").getStringValue();
			String members = document.selectSingleNode("/request/OW_MEMBER_NO").getStringValue();
			LOG.debug("/request/CurrentRowNum: "+rowNum);
				
			// An empty OW_MEMBER_NO means nothing is queried or updated, and the document comes
			// back as it was.
			if(!"".equals(members)){
				LOG.debug("Members: "+members);
				String fcst_id=document.selectSingleNode("/request/OBJECT_ID").getStringValue();	
				LOG.debug("FCST ID /request/OBJECT_ID: "+fcst_id);
				String daytimeStr=document.selectSingleNode("/request/DAYTIME").getStringValue();
				java.sql.Date daytime = DateHelper.toDate(daytimeStr);
				LOG.debug("DAYTIME /request/DAYTIME: "+daytimeStr);
				PreparedStatement stmt = null;
        ResultSet sirset = null;
				
				// One bind placeholder per member number in the comma separated list
				String[] memberList = members.split(",");
				// For OW_MEMBER_NO "3, 5", the split gives ["3", " 5"] and the placeholders become
				// "?, ?"; the trimmed values 3 and 5 then bind to parameters 2 and 3, after the
				// forecast id.
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < memberList.length; i++) {
					placeholders.append(i == 0 ? "?" : ", ?");
				}
				
				String sql = "SELECT stream_item_id, fm.member_no"
								+ " FROM fcst_member fm"
								+ " WHERE fm.object_id = ?"
								+ " AND fm.member_no IN ("+placeholders+")";
	
				
				try
				{
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, fcst_id);
					for (int i = 0; i < memberList.length; i++) {
						stmt.setString(i + 2, memberList[i].trim());
					}
	        sirset = stmt.executeQuery();
	        ResultSet rset = null;
					
					CallableStatement cstmtUpdate = null;
					
					String period = "";
					
					// Each member row is handled fully, including its cascade and net quantity
					// post update, before the next row; an exception stops the loop and leaves the
					// later rows unprocessed.
					while(sirset.next())
					{
						String stream_item_id = sirset.getString(1);
						int member_no = sirset.getInt(2);
						LOG.debug("Stream Item: "+stream_item_id);
						try{
							// Statements are prepared again for every stream item, and the
							// forecast id is bound to each one, because the cleanups below close
							// them on every pass.
							pstmt2 = conn.prepareStatement(sqlCMFcstMth);
							pstmt2.setString(3,fcst_id);
							pstmt3 = conn.prepareStatement(sqlUpdSplitFcstMth);
							pstmt3.setString(3,fcst_id);
							pstmt = conn.prepareStatement(sqlFcstMth);
							pstmt.setString(4,fcst_id);	
							period = "FCST_MTH";	
							
							pstmt4 = conn.prepareStatement(sqlFcstOriginalCalcMethod);
							pstmt4.setString(1, fcst_id);
							pstmt4.setString(2, stream_item_id);
							pstmt4.setDate(3, daytime);
							// An empty result leaves newCalcMethod empty, and the EK step is then
							// skipped.
							rset = pstmt4.executeQuery();
							
							String newCalcMethod = "";
							if(rset.next()) {
								newCalcMethod = rset.getString(1);
							}
							ConnectionFactory.cleanUp(pstmt4, rset);
										
							pstmt2.setString(1, stream_item_id);
							pstmt2.setDate(2, daytime);
							rset = pstmt2.executeQuery();
							
							String oldCalcMethod = "";
							// If no value row exists for this stream item, date and forecast, the
							// whole request is aborted.
							if(!rset.next()) {
								ConnectionFactory.cleanUp(pstmt2, rset);
								throw new SQLException("Could not find old calc method");
							}
							else {
								oldCalcMethod = rset.getString(1);
							}
							
							ConnectionFactory.cleanUp(pstmt2, rset);
							
							// For example, a current method of SK is rejected here, while a
							// current method of OW with an original method of SK goes through EK
							// and a split share recalculation before being cleared.
							if(!("OW".equals(oldCalcMethod) || "EK".equals(oldCalcMethod))) {
								throw new SQLException("Old calc method must be OW or EK to be able to reset calc method");
							}
							
							if ("SK".equals(newCalcMethod)) {
								pstmt.setString(1, "EK");
								pstmt.setString(2, stream_item_id);
								pstmt.setDate(3, daytime);
								pstmt.execute();
								
								pstmt3.setString(1, stream_item_id);
								pstmt3.setDate(2, daytime);
								pstmt3.execute();
								ConnectionFactory.cleanUp(pstmt3, null);
							}
							// Setting the method to NULL is the reset itself, and the EK write
							// before it lets the split share be recalculated while the method is
							// EK.
							pstmt.setNull(1, Types.VARCHAR);
							pstmt.setString(2, stream_item_id);
							pstmt.setDate(3, daytime);
							pstmt.execute();
							ConnectionFactory.cleanUp(pstmt, null);						
							////cascade
							Daytime cascadeDaytime = new Daytime(daytime, PeriodType.parse(period));
							// The cascade uses the FCST_MTH period set above and the member's
							// stream item.
							cascadeProcess.process(new CascadeJob(cascadeDaytime, userId, fcst_id, stream_item_id));	
							
							// The post update takes the member number from the query row, the raw
							// DAYTIME text and INTERNAL as its fourth argument.
							cstmtUpdate = conn.prepareCall("{call EcDp_Revn_Forecast.postUpdNetQtyMember(?, ?, ?, ?)}");
							LOG.debug("Executing: " + "{call EcDp_Revn_Forecast.postUpdNetQtyMember("+fcst_id+", "+member_no+", "+daytimeStr+", INTERNAL)}");
							cstmtUpdate.setString(1, fcst_id);
							cstmtUpdate.setInt(2, member_no);
							cstmtUpdate.setString(3, daytimeStr);
							cstmtUpdate.setString(4, "INTERNAL");
							cstmtUpdate.execute();      
						}
						finally
						{						
							// This cleanup runs on every exit from the row, including the thrown
							// exceptions, so statements the earlier cleanups did not reach are
							// also released.
							ConnectionFactory.cleanUp(pstmt4, rset);
							ConnectionFactory.cleanUp(pstmt2, rset);
							ConnectionFactory.cleanUp(pstmt3, null);
							ConnectionFactory.cleanUp(pstmt, null);
							ConnectionFactory.cleanUp(cstmtUpdate, null);
						}
					}	
				}
				catch(SQLException e)
				{
					throw e;
				}
				finally
				{						
					// The member query and its result set are released after the last row or on
					// the first failure.
					ConnectionFactory.cleanUp(stmt, sirset);
				}			 	
			}
		}
		else{
			ResultSet rset = null;
			try {			
				String type=document.selectSingleNode("/request/TYPE").getStringValue();
				String object_id=document.selectSingleNode("/request/OBJECT_ID").getStringValue();
				String daytimeStr=document.selectSingleNode("/request/DAYTIME").getStringValue();
				
				java.sql.Date daytime = DateHelper.toDate(daytimeStr);
				
				String forecast_id="";
				// FORECAST_ID is optional. When absent it stays empty, which selects the
				// non-forecast original-method query below and is passed empty to the cascade job.
				if(document.selectSingleNode("/request/FORECAST_ID") != null) {
					forecast_id = document.selectSingleNode("/request/FORECAST_ID").getStringValue();
				}
		
				if (LOG.isDebugEnabled()) {
					LOG.debug("Type: "+type);
					LOG.debug("Object_id: "+object_id);
					LOG.debug("Daytime: "+daytimeStr);
					LOG.debug("Forecast_id: "+forecast_id);				
				}
				
				String period = "";
				
				// TYPE chooses which three statements and which period name are used; for
				// FCST_MONTHLY_QUERY the forecast id is bound now, at the last parameter of each
				// statement.
				if("DAILY_LIST_OVERVIEW".equals(type) || "DAILY_STREAM_OVERVIEW".equals(type))
				{	
					pstmt2 = conn.prepareStatement(sqlCMDay);
					pstmt3 = conn.prepareStatement(sqlUpdSplitDay);
					pstmt = conn.prepareStatement(sqlDay);	
					period = "DAY";	
				}
				else if("MONTHLY_LIST_OVERVIEW".equals(type) || "MONTHLY_STREAM_OVERVIEW".equals(type))
				{	
					pstmt2 = conn.prepareStatement(sqlCMMth);
					pstmt3 = conn.prepareStatement(sqlUpdSplitMth);
					pstmt = conn.prepareStatement(sqlMth);	
					period = "MTH";
				}
				else if("FCST_MONTHLY_QUERY".equals(type))
				{			
					pstmt2 = conn.prepareStatement(sqlCMFcstMth);
					pstmt2.setString(3,forecast_id);
					pstmt3 = conn.prepareStatement(sqlUpdSplitFcstMth);
					pstmt3.setString(3,forecast_id);
					pstmt = conn.prepareStatement(sqlFcstMth);
					pstmt.setString(4,forecast_id);
					period = "FCST_MTH";			
				}
				
				// Find original calc method
				if(!"".equals(forecast_id)) {
					pstmt4 = conn.prepareStatement(sqlFcstOriginalCalcMethod);
					pstmt4.setString(1, forecast_id);
					pstmt4.setString(2, object_id);
					pstmt4.setDate(3, daytime);
				}
				else {
					pstmt4 = conn.prepareStatement(sqlOriginalCalcMethod);
					pstmt4.setString(1, object_id);
					pstmt4.setDate(2, daytime);
				}
				
				rset = pstmt4.executeQuery();
				
				String newCalcMethod = "";
				if(rset.next()) {
					newCalcMethod = rset.getString(1);
				}
				ConnectionFactory.cleanUp(pstmt4, rset);
				
								
				pstmt2.setString(1, object_id);
				pstmt2.setDate(2, daytime);
				rset = pstmt2.executeQuery();
				
				String oldCalcMethod = "";
				if(!rset.next()) {
					ConnectionFactory.cleanUp(pstmt2, rset);
					throw new SQLException("Could not find old calc method");
				}
				else {
					oldCalcMethod = rset.getString(1);
				}
				
				ConnectionFactory.cleanUp(pstmt2, rset);
				
				// Same rule as on the member path: only a current method of OW or EK may be reset.
				if(!("OW".equals(oldCalcMethod) || "EK".equals(oldCalcMethod))) {
					throw new SQLException("Old calc method must be OW or EK to be able to reset calc method");
				}
				
				if ("SK".equals(newCalcMethod)) {
					pstmt.setString(1, "EK");
					pstmt.setString(2, object_id);
					pstmt.setDate(3, daytime);
					pstmt.execute();
					
					pstmt3.setString(1, object_id);
					pstmt3.setDate(2, daytime);
					pstmt3.execute();
					ConnectionFactory.cleanUp(pstmt3, null);
				}
				pstmt.setNull(1, Types.VARCHAR);
				pstmt.setString(2, object_id);
				pstmt.setDate(3, daytime);
				pstmt.execute();
				ConnectionFactory.cleanUp(pstmt, null);	
				
				////cascade
				Daytime cascadeDaytime = new Daytime(daytime, PeriodType.parse(period));
				// The cascade daytime pairs the request date with the period chosen by TYPE.
				cascadeProcess.process(new CascadeJob(cascadeDaytime, userId, forecast_id, object_id));	
			} 
			catch (SQLException e){
				throw e;
			}
			finally{
				ConnectionFactory.cleanUp(pstmt4, rset);
				ConnectionFactory.cleanUp(pstmt2, rset);
				ConnectionFactory.cleanUp(pstmt3, null);
				ConnectionFactory.cleanUp(pstmt, null);			
			}			
		}			
		return document;
	}

	/**
	 * Execute business action
	 * @param conn Connection to use
	 * @return User event response to return to caller
	 * @throws BusinessActionExecuteException
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {	
			// On success, status_text is sent as the response text.
			ue.setDocument((Document) execute(ue.getDocument(), conn));
			response.setStatusCode(0);    	    		
	       	response.setText(this.status_text);

		} catch (Exception e) {
			LOG.warn("Reset calc method failed");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
		}
		return response;
	}
	
	/**
	 * Initiate business action
	 * @param userEvent User event to work on
	 * @throws UnableToMakeBusinessAction
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if(LOG.isDebugEnabled()){
			try{						
				// The XML is formatted only when debug logging is on, and an IOException here
				// fails init.
				LOG.debug("xml  = \n" +XMLFormatHelper.toXml(ue.getDocument()));					
			}catch(IOException e){
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
