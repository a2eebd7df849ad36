/*
 * Calls updateFcstGSalesPrices once for each /data/object flagged modify, passing the object's
 * MEMBER_NO and its DAYTIME text. init must store the event first. For each object, the previous
 * callable is released and a new one is prepared. The first SQLException skips the remaining
 * objects and returns status 2 with the message. Otherwise the status is 0, including when no
 * object is modified.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdFcstGSalesPriceBusinessAction implements BusinessAction
{
	private Logger log = Logger.getLogger(UpdFcstGSalesPriceBusinessAction.class);

	protected UserEvent ue = null;
	
	public Object execute(Connection conn) throws BusinessActionExecuteException 
	{
		UserEventResponse response = new UserEventResponse();
		Document document = this.ue.getDocument();
		List objList = document.selectNodes("/data/object[@status = 'modify']");					
		PreparedStatement  pstm = null;
		CallableStatement cstmtUpdate = null;
		
		try{
			for (Iterator iter = objList.iterator(); iter.hasNext();){
				Element object = (Element) iter.next();
				// The member number must be present and numeric; it is parsed as a long and then
				// sent with setDouble, e.g. 9 becomes 9.0.
				long memberNo = Long.parseLong(((Element) object.selectSingleNode("property[@name=\"MEMBER_NO\"]")).attributeValue("datavalue"));		
				String dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
				
				// Releases the previous object's callable before preparing the next; it is null on
				// the first pass.
				ConnectionFactory.cleanUp(cstmtUpdate, null);
				cstmtUpdate = conn.prepareCall("{call EcDp_Revn_Forecast.updateFcstGSalesPrices(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");

				cstmtUpdate.setDouble(1, memberNo);
				cstmtUpdate.setString(2, dayTime);

				log.debug("memberNo: " + memberNo);
				log.debug("dayTime: " + dayTime);
				
				// Objects already processed before a failing call are not undone here.
				cstmtUpdate.execute();
			}			
			response.setStatusCode(0);
		}catch(SQLException e){
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}finally{
			ConnectionFactory.cleanUp(pstm, null);
			ConnectionFactory.cleanUp(cstmtUpdate, null);
		}

		return response;
	}
    
   	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
   	{
   		this.ue = userEvent;
   	}
}
