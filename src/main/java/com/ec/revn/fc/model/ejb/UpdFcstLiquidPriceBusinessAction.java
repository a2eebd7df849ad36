/*
 * Sends each object marked modify in the event document to a stored procedure together with its
 * base price, differential and forex. An empty value goes to the database as SQL NULL, not as
 * zero. Parsed values are held as doubles, with NaN standing for a value that was not given, and
 * the binding step turns NaN into NULL. init must be called first to supply the event. An SQL
 * failure ends the loop and is reported through status code 2.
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

/**
 * This Business Action will call the stored procedure to update fullChain
 * Liquid Revenue Calculation data grid with the
 * new Base Price, Differential and Forex.
 */

public class UpdFcstLiquidPriceBusinessAction implements BusinessAction {

	private Logger log = Logger.getLogger(UpdFcstLiquidPriceBusinessAction.class);
	
	protected UserEvent ue = null;	

    public Object execute(Connection conn) throws BusinessActionExecuteException {

    	UserEventResponse response = new UserEventResponse();
    	// Initializing
        Document document	=	ue.getDocument();
        // select modify object
        List objList	=	document.selectNodes("/data/object[@status = 'modify']");
        Iterator iter	=	null;
		Element object	=	null;
		CallableStatement cstmtUpdate 	=	null;
		PreparedStatement pstm 			= 	null;

		try {
			// update the Revenue.
			iter	=	objList.iterator();
			while( iter.hasNext() ) {
				// NaN marks a value that was left empty
				double basePrice = Double.NaN;
				double differential = Double.NaN;
				double forex = Double.NaN;
				
				object		=	(Element)iter.next();
				// retrive all properties
				if(((Element)object.selectSingleNode("property[@name=\"FOREX\"]")).attributeValue("datavalue").trim().length()>0)
					forex = Double.parseDouble(((Element)object.selectSingleNode("property[@name=\"FOREX\"]")).attributeValue("datavalue"));
				
				if(((Element)object.selectSingleNode("property[@name=\"BASE_PRICE\"]")).attributeValue("datavalue").trim().length()>0)
					basePrice = Double.parseDouble(((Element)object.selectSingleNode("property[@name=\"BASE_PRICE\"]")).attributeValue("datavalue"));
				
				if(((Element)object.selectSingleNode("property[@name=\"DIFFERENTIAL\"]")).attributeValue("datavalue").trim().length()>0)
					differential = Double.parseDouble(((Element)object.selectSingleNode("property[@name=\"DIFFERENTIAL\"]")).attributeValue("datavalue"));
				
				long memberNo = Long.parseLong((((Element) object
						.selectSingleNode("property[@name=\"MEMBER_NO\"]"))
  					    .attributeValue("datavalue")));
  				String dayTime =  ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
  				
  				
  				// format the SQL query
  				ConnectionFactory.cleanUp(cstmtUpdate, null);
  				// The parameters are the member number, then DAYTIME converted by to_date with a
  				// year-month-day, literal T, 24-hour time mask, then base price, differential and
  				// forex in that order. This differs from the order in which the values are read
  				// above.
  				cstmtUpdate	=	conn.prepareCall("{call EcDp_Revn_Forecast.updFcstLiquidPrices(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?)}");
  				cstmtUpdate.setDouble(1, memberNo);
  				cstmtUpdate.setString(2, dayTime);
  				// Example: a blank BASE_PRICE and a DIFFERENTIAL of 1.5 bind NULL as parameter 3
  				// and 1.5 as parameter 4.
  				if (Double.isNaN(basePrice)) {cstmtUpdate.setNull(3,java.sql.Types.DOUBLE); }else {cstmtUpdate.setDouble(3,basePrice);}
  				if (Double.isNaN(differential)) {cstmtUpdate.setNull(4,java.sql.Types.DOUBLE);}else {cstmtUpdate.setDouble(4,differential);}
  				if (Double.isNaN(forex)) {cstmtUpdate.setNull(5,java.sql.Types.DOUBLE);}else {cstmtUpdate.setDouble(5,forex);}
  				
  				log.debug("memberNo: " + memberNo);
  				log.debug("dayTime: " + dayTime);
  				log.debug("basePrice: " + basePrice);
  				log.debug("differential: " + differential);
  				log.debug("forex: " + forex);
  				
  				cstmtUpdate.execute();
				
			}
			response.setStatusCode(0);
		} catch (SQLException e) {
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		finally {
    		ConnectionFactory.cleanUp(pstm, null);
    		ConnectionFactory.cleanUp(cstmtUpdate, null);
    	}
        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
    }
}
