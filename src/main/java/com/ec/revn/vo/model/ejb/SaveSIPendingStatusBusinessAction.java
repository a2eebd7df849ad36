package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Applies status changes and removals to pending stream item rows, as flagged in the request
 * document. A parent pending row is removed once it has no items left for its period.
 */
public class SaveSIPendingStatusBusinessAction implements BusinessAction {
	
	private Logger log = Logger.getLogger(SaveSIPendingStatusBusinessAction.class);
	protected UserEvent ue = null;
	/**
	 * Expects a document of the following form:
	 *
	 *<Document>
   		<data>
      		<object status="modify/remove">// modify or remove
			<property name="STIM_PENDING_NO" status="datatype" datavalue="" />
			<property name="DAYTIME" status="datatype" datavalue="" />
			<property name="STATUS_CODE" status="datatype" datavalue="" /> // modify only
			<property name="PERIOD" status="datatype" datavalue="" />
			</object>
   		</data>
   	</Document>
	
	 *
	 */
	

	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		// Items match on pending number, period and month. TRUNC(daytime,'MM') yields the first of
		// the month at midnight, so the request DAYTIME must be exactly that instant. It then
		// matches every item in that month, and any other day or time matches none.
		String sqlModify = "UPDATE stim_pending_item SET status_code = ? WHERE stim_pending_no = ? "+ 
											"AND TRUNC(daytime,'MM') = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND period = ?";
		String sqlRemoveItem = "DELETE FROM stim_pending_item WHERE stim_pending_no = ? "+ 
		"AND TRUNC(daytime,'MM') = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND period= ?";
		// The parent row is keyed by pending number and period only, without a month.
		String sqlRemoveMain = "DELETE FROM stim_pending WHERE stim_pending_no = ? AND period = ?";
		
		//Count how many pending items remain after the delete
		String sqlCountItems = "SELECT Count(*) FROM stim_pending_item WHERE stim_pending_no = ? AND period = ?";
		
		int res;

		
		String stimPendingNo = null;
		String dayTime = null;
		String statusCode;
		String period = null;
		
		PreparedStatement pstm = null;
		ResultSet rset = null;
		UserEventResponse response = new UserEventResponse();
		Document document = ue.getDocument();
		
		//Get all the rows marked with modified flag
		List modifyList = document.selectNodes("/data/object[@status = 'modify']");
		//Get all the rows marked with removed flag
		List removeList = document.selectNodes("/data/object[@status = 'remove']");
		
		try
		{
			Iterator iter = modifyList.iterator();
			while(iter.hasNext())
			{
				// STIM_PENDING_NO, DAYTIME, STATUS_CODE and PERIOD must all be present on each
				// modified object.
				Element Object = (Element) iter.next();
				//Get the primary key for the STIM_PENDING table
			    stimPendingNo = ((Element)Object.selectSingleNode("property[@name=\"STIM_PENDING_NO\"]")).attributeValue("datavalue");
			    //Get the primary key for the STIM_PENDING_ITEM table
			    dayTime = ((Element)Object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
			    //Get updated status code
			    statusCode = ((Element)Object.selectSingleNode("property[@name=\"STATUS_CODE\"]")).attributeValue("datavalue");
			    //Get period
			    period = ((Element)Object.selectSingleNode("property[@name=\"PERIOD\"]")).attributeValue("datavalue");

			    log.debug("Preparing status code update. New Status Code: "+statusCode+" for Pending_no: "+stimPendingNo+" and Daytime: " +dayTime);
			    
			    //Execute the SQL statement to update
			    pstm = conn.prepareStatement(sqlModify);
				pstm.setString(1, statusCode);
				// STIM_PENDING_NO must parse as an int.
				pstm.setInt(2,Integer.parseInt(stimPendingNo));
				pstm.setString(3, dayTime);
				pstm.setString(4, period);
				// Zero matched rows is not treated as an error; only the count is logged.
				res = pstm.executeUpdate();
				ConnectionFactory.cleanUp(pstm, null);
				log.debug(res+" record(s) updated.");
			}
			
			//Iterate the rows marked for delete
			Iterator iter1 = removeList.iterator();
			while(iter1.hasNext())
			{
				Element Object = (Element) iter1.next();
				//Get the primary key for the STIM_PENDING table
			    stimPendingNo = ((Element)Object.selectSingleNode("property[@name=\"STIM_PENDING_NO\"]")).attributeValue("datavalue");
			    //Get the primary key for the STIM_PENDING_ITEM table
			    dayTime = ((Element)Object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
			    //Get period
			    period= ((Element)Object.selectSingleNode("property[@name=\"PERIOD\"]")).attributeValue("datavalue");
			    
			    log.debug("Preparing stim pending delete. Pending_no: "+stimPendingNo+" and Daytime: " + dayTime+ " and Period: " + period);
				
				//Execute the SQL statement to delete the row
				pstm = conn.prepareStatement(sqlRemoveItem);
				pstm.setInt(1,Integer.parseInt(stimPendingNo));
			    pstm.setString(2, dayTime);
			    pstm.setString(3, period);

			    res = pstm.executeUpdate();
			    ConnectionFactory.cleanUp(pstm, null);
			    log.debug(res+" record(s) deleted.");
			    // -1 marks "no count read", so only a real count of 0 removes the parent. COUNT(*)
			    // returns exactly one row.
			    int itemCount=-1;
			    
			    //Count the number of items that remain for the specified stim_pending_no
			    //If 0 then we know that this stim_pending_no should be removed as well
			    pstm = conn.prepareStatement(sqlCountItems);
			    pstm.setInt(1,Integer.parseInt(stimPendingNo));
			    pstm.setString(2, period);
			    rset = pstm.executeQuery();
			    while ( rset.next() ){itemCount = rset.getInt(1);}
			    ConnectionFactory.cleanUp(pstm, rset);
			    
				// The count covers all months for this number and period, not just the month
				// deleted. The parent goes only when none of them remain.
				if(itemCount==0){
					//Delete the parent record as well
					log.debug("No more pending stream items for config change with stim_pending_no: "+stimPendingNo+ " Deleting parent record.");
					pstm = conn.prepareStatement(sqlRemoveMain);
					pstm.setInt(1,Integer.parseInt(stimPendingNo));
					pstm.setString(2, period);
					res = pstm.executeUpdate();
				    ConnectionFactory.cleanUp(pstm, null);
				    log.debug(res+" record(s) deleted.");
				}
			}
			
			// Status 0 is set only after every statement succeeds. An SQLException skips the
			// remaining objects, and statements already run in this call are not reversed here.
			response.setStatusCode(0);
		}
		catch (SQLException e)
		{
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
		}
		finally
		{
			ConnectionFactory.cleanUp(pstm, rset);
		}
		return response;
	}
	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;	
	}
	
}
