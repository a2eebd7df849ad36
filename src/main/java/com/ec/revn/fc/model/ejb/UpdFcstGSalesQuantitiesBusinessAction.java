/*
 * Calls updateFcstGSalesQuantities for each /data/object flagged modify that has a usable STATUS,
 * passing MEMBER_NO and DAYTIME. init must store the event first. The callable is prepared and
 * bound for every object, even one whose call is then skipped. The first SQLException stops the
 * loop and returns status 2 with the message. Otherwise the status is 0.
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

public class UpdFcstGSalesQuantitiesBusinessAction implements BusinessAction
{
	private Logger log = Logger.getLogger(UpdFcstGSalesQuantitiesBusinessAction.class);

	protected UserEvent ue = null;
	
	@Override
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
				long memberNo = Long.parseLong(((Element) object.selectSingleNode("property[@name=\"MEMBER_NO\"]")).attributeValue("datavalue"));		
				String dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
				// The STATUS property element must exist or this line throws; only its datavalue
				// may be missing, and a missing datavalue skips the call.
				String status = ((Element) object.selectSingleNode("property[@name=\"STATUS\"]")).attributeValue("datavalue");
				
				// Releases the previous object's callable, whether or not it was executed; it is
				// null on the first pass.
				ConnectionFactory.cleanUp(cstmtUpdate, null);
				cstmtUpdate = conn.prepareCall("{call EcDp_Revn_Forecast.updateFcstGSalesQuantities(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");

				// The long member number is bound with setDouble, so 5 is sent as 5.0.
				cstmtUpdate.setDouble(1, memberNo);
				cstmtUpdate.setString(2, dayTime);

				log.debug("memberNo: " + memberNo);
				log.debug("dayTime: " + dayTime);
				
				//Quantities are NOT updated when the status is missing or "Adjustment"
				if(status != null && !status.equals("Adjustment")) {
					cstmtUpdate.execute();
				}
			}			
			// Status 0 is returned even when every object was skipped because of its status.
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
    
	@Override
   	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
   	{
   		this.ue = userEvent;
   	}
}
