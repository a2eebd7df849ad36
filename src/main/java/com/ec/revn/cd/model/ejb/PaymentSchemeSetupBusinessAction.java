/*
 * Checks the payment scheme split for each /data/object whose status is create, modify or remove,
 * and never writes to the database. For each object it finds an object id and a production month,
 * taken from the decoded id element for modify and from properties otherwise. It then queries
 * dv_payment_scheme_item to require that, when SHARE items exist, their ITEM_SHARE values sum to
 * exactly 1, and that, when FRACTION items exist, their FRAC_NUM/FRAC_DENOM values sum to exactly
 * 1. The first failing object stops the loop and sets status 2 with a message; otherwise the
 * status is 0. init must run before execute.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PaymentSchemeSetupBusinessAction implements BusinessAction
{
	private static final Logger LOG = Logger.getLogger(PaymentSchemeSetupBusinessAction.class);

	protected UserEvent ue = null;
	/**
	 * Instance state that is replaced at the start of each execute call and returned at its end.
	 */
	private UserEventResponse response;

	@Override
	public Object execute(Connection con) throws BusinessActionExecuteException 
	{
		if(LOG.isDebugEnabled())
		{
			LOG.debug("Running PaymentSchemeSetupBusinessAction");
			LOG.debug("XML: "+ue.getDocument().asXML());
		}

		response = new UserEventResponse();
		// One variable holds each of the up to four statements per object in turn; each is closed
		// after use, and the finally block closes whichever statement is still referenced when an
		// exception escapes.
		PreparedStatement stmt = null;
		
        try 
        { 
            Document document = ue.getDocument();
			// The XPath only excludes an empty status; the check below narrows the set to the
			// three statuses that are validated.
			List listModify = document.selectNodes("/data/object[@status != '']");
			LOG.debug("debugging document.selectNodes(/data/object[@status != '']");
			
			Iterator iter = listModify.iterator();
			while (iter.hasNext())
			{
				
				String id = "", objectId = "", daytime = "", sql = "";
		
				Element object = (Element) iter.next();
				
				if (!object.attributeValue("status").equals("create") && !object.attributeValue("status").equals("modify") && !object.attributeValue("status").equals("remove")){
					continue;
				};
				
			    if (object.attributeValue("status").equals("modify")){
			        Element idElem = (Element)object.selectSingleNode("id");
			        id = idElem.getText();
			        LOG.debug("debugging Id: " + id);
        			// Decodes the composite id for PAYMENT_SCHEME_ITEM into key columns, from
        			// which OBJECT_ID and PROD_MTH are taken; this can raise DAOException.
        			Map<String, String> keyMap = DAOHelper.convertIDToMap("PAYMENT_SCHEME_ITEM", id);
        			objectId = keyMap.get("OBJECT_ID");
        			daytime = keyMap.get("PROD_MTH");
        			LOG.debug("debugging update");
			    }
			    else{
			    	// Create and remove elements carry the keys as property children, read through
			    	// their datavalue attribute.
			    	objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
			    	daytime = ((Element)object.selectSingleNode("property[@name=\"PROD_MTH\"]")).attributeValue("datavalue");
			    	LOG.debug("debugging create or delete");
			    }
			    
				LOG.debug("debugging objectId: " + objectId);
				LOG.debug("debugging daytime: " + daytime);
			    
				// count(*) without GROUP BY always returns exactly one row, so each count query
				// overwrites counter and the FRACTION check never reuses the SHARE count.
				int counter = 0;
				ResultSet rset;
				
				// check number of share records in DB
	            sql = "SELECT count(*) FROM dv_payment_scheme_item WHERE object_id = ? AND PROD_MTH = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND VALUE_TYPE='SHARE'";
	            stmt = con.prepareStatement(sql);
	            
	            stmt.setString(1, objectId);
	            stmt.setString(2, daytime);
	    
	            rset = stmt.executeQuery();
	            while(rset.next()) 
	            {
	            	counter = rset.getInt(1);
	            }
	            
	            rset.close();
	            stmt.close();
	            
	            // With no SHARE rows for this object and month, the sum check is skipped and the
	            // object passes.
	            if (counter > 0){
		    		// NVL turns an empty sum into 0 and ROUND keeps 9 decimals. Example: three
		    		// shares of 0.3333333333 sum to 0.9999999999, which rounds to 1.000000000, and
		    		// compareTo ignores scale, so it equals 1 and passes.
		    		sql = "SELECT ROUND(NVL(SUM(ITEM_SHARE),0),9) FROM dv_payment_scheme_item WHERE object_id = ? AND PROD_MTH = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND VALUE_TYPE='SHARE'";
		            
		            LOG.debug("Running query: " + sql + " with parameters: " + objectId + ", " + daytime);
		            stmt = con.prepareStatement(sql);

		            stmt.setString(1, objectId);
		            stmt.setString(2, daytime);
		            
		            rset = stmt.executeQuery();
		            while(rset.next())
		            {
		            	BigDecimal bd = rset.getBigDecimal(1);
		            	LOG.debug("Percent is : " + bd);
		            	if (bd.compareTo(new BigDecimal(1)) != 0) {
		                    throw new GenericException("Split share must be 100 percent");
		            	};
		            }
		            rset.close();
		            stmt.close();
	            };

	            // check number of fraction records in DB
	            sql = "SELECT count(*) FROM dv_payment_scheme_item WHERE object_id = ? AND PROD_MTH = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND VALUE_TYPE='FRACTION'";
	            
	            stmt = con.prepareStatement(sql);
	            
	            stmt.setString(1, objectId);
	            stmt.setString(2, daytime);
	    
	            rset = stmt.executeQuery();
	            while(rset.next())
	            {
	            	counter = rset.getInt(1);
	            }
	            
	            rset.close();
	            stmt.close();
	            
	            if (counter > 0){
		            // Example: fractions 1/3 and 2/3 sum to 1 after rounding to 9 decimals and
		            // pass, while 1/2 and 1/3 give 0.833333333 and fail.
		            sql = "SELECT ROUND(NVL(SUM(FRAC_NUM/FRAC_DENOM),0),9) FROM dv_payment_scheme_item WHERE object_id = ? AND PROD_MTH = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND VALUE_TYPE='FRACTION'";
		            
		            LOG.debug("Running query: " + sql + " with parameters: " + objectId + ", " + daytime);
		            stmt = con.prepareStatement(sql);
	
		            stmt.setString(1, objectId);
		            stmt.setString(2, daytime);
		            
		            rset = stmt.executeQuery();
		            while(rset.next())
		            {
		            	BigDecimal bd = rset.getBigDecimal(1);
		            	LOG.debug("fraction is : " + bd);
		            	if (bd.compareTo(new BigDecimal(1)) != 0) {
		                    throw new GenericException("Sum of split fraction must be 1");
		            	};
		            }
		            rset.close();
		            stmt.close();
	            };
		    }
            
            response.setStatusCode(0);
        }
        catch(SQLException e)
        {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			// The text carries the SQL message followed by the stack trace rendered as a string.
			response.setText("ERR-00001: "+e.getMessage()+"ERR-00001: "+ExceptionHelper.getExceptionStackTraceString(e.getStackTrace()));
			e.printStackTrace();
        }
	    catch(GenericException ge)
	    {
		    ge.printStackTrace();
			LOG.warn(ge.getMessage());
			response.setStatusCode(2);
			response.setText("ERR-00001: "+ge.getMessage());
		}
		catch(DAOException e)
		{
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			e.printStackTrace();
		}
		finally 
		{
			// Passes null for the connection and result set, so only the last statement is handed
			// to cleanUp; the result sets were closed explicitly after each query.
			ConnectionFactory.cleanUp(null, stmt, null);
		}        
        
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		
		// Only stores the event; execute reads the document from it.
		ue = userEvent;
	}

}
