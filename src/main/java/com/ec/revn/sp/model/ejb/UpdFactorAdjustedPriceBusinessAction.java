/*
 * Calls the stored procedure EcDp_Contract_Setup.updateFactorAdjustedPrice once for every object
 * in the event document whose status is create or modify, passing the acting user. Created objects
 * supply the four key values as properties, while modified objects have them decoded from their
 * id. init must run before execute, because it stores the event and resolves the user id that
 * every call binds. The first failure stops processing and returns status 2 with an ERR-00001
 * text; calls already made on the connection are not undone here.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdFactorAdjustedPriceBusinessAction implements BusinessAction {
	
	/**
	 * Per-instance logger; its debug level decides whether the full request XML is printed.
	 */
	private Logger log = Logger.getLogger(UpdFactorAdjustedPriceBusinessAction.class);
	protected UserEvent ue = null;
	/**
	 * Set in init from the event's principal and bound as the fifth argument of every procedure
	 * call, so execute must not run before init.
	 */
	private String user = null;
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
	
		UserEventResponse response = new UserEventResponse();
		Document document = ue.getDocument();
		if (log.isDebugEnabled()) {
			try {
			
				log.debug(XMLFormatHelper.toXml( document ) );
			
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		CallableStatement cstm = null;
		// Both lists are selected up front, and all created objects are processed before any
		// modified ones.
		List objListCreate = document.selectNodes("/data/object[@status = 'create']");
		List objListModify = document.selectNodes("/data/object[@status = 'modify']");
		try {
			Iterator iter = objListCreate.iterator();
			while(iter.hasNext()) {
				Element object = (Element) iter.next();
				// Retrieve data from /data/object/properties
				String daytime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue"); 
				String object_id = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");  
				String price_element_code = ((Element) object.selectSingleNode("property[@name=\"PRICE_ELEMENT_CODE\"]")).attributeValue("datavalue");  
				String price_concept_code = ((Element) object.selectSingleNode("property[@name=\"PRICE_CONCEPT_CODE\"]")).attributeValue("datavalue"); 
				// DAYTIME travels as text and is parsed in the database with a year-month-day,
				// literal T, hours-minutes-seconds mask, so the XML value must use exactly that
				// layout.
				cstm = conn.prepareCall("{call EcDp_Contract_Setup.updateFactorAdjustedPrice(?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}");
				cstm.setString( 1, object_id );
				cstm.setString( 2, price_concept_code );
				cstm.setString( 3, price_element_code );
				// A null or empty DAYTIME binds SQL NULL typed as DATE, so to_date receives null
				// instead of failing on an empty string.
				if (daytime != null && daytime.length()>0) {
					cstm.setString( 4, daytime );
				} else {
					cstm.setNull( 4, Types.DATE );
				}
				cstm.setString( 5, user );
				log.debug("Executing  Procedure : \n\n call EcDp_Contract_Setup.updateFactorAdjustedPrice('"+object_id+"', '"+price_concept_code+"', '"+price_element_code+"', to_date('"+daytime+"','YYYY-MM-DD\"T\"HH24:MI:SS'), '"+user+"')\n\n");
				cstm.execute();
				// The statement is prepared anew on each pass and closed here, so only the last
				// one can still be open when the finally block runs.
				cstm.close();
				log.debug("Update done...");
			}
			Iterator iterModify = objListModify.iterator();

			while (iterModify.hasNext()) {
				Element object = (Element) iterModify.next();
				// Modified objects take their keys from the id element rather than from
				// properties, so the procedure gets the stored row's keys even when the edited
				// properties are absent.
				Element idElement = (Element) object.selectSingleNode("id");
				String id = idElement.getText();

				// Retrieve the key values from the object id
				Map<String, String> objectKeys = DAOHelper.convertIDToMap("CONTRACT_PRICE_LIST", id);
				String daytime = objectKeys.get("DAYTIME");
				String object_id = objectKeys.get("OBJECT_ID");
				String price_concept_code = objectKeys.get("PRICE_CONCEPT_CODE");
				String price_element_code = objectKeys.get("PRICE_ELEMENT_CODE");
				
				cstm = conn.prepareCall("{call EcDp_Contract_Setup.updateFactorAdjustedPrice(?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?)}");
				cstm.setString( 1, object_id );
				cstm.setString( 2, price_concept_code );
				cstm.setString( 3, price_element_code );
				if (daytime != null && daytime.length()>0) {
					cstm.setString( 4, daytime );
				} else {
					cstm.setNull( 4, Types.DATE );
				}
				cstm.setString( 5, user );
				log.debug("Executing  Procedure : \n\n call EcDp_Contract_Setup.updateFactorAdjustedPrice('"+object_id+"', '"+price_concept_code+"', '"+price_element_code+"', to_date('"+daytime+"','YYYY-MM-DD\"T\"HH24:MI:SS'), '"+user+"')\n\n");
				cstm.execute();
				cstm.close();
				log.debug("Update done...");
			}
			
			// Status 0 is set only after both loops have finished without an exception.
			response.setStatusCode(0);
		} catch ( SQLException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			e.printStackTrace();
			return response;
		} catch ( GenericException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			e.printStackTrace();
			return response;
		} catch ( DAOException e) {
			log.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			e.printStackTrace();
			return response;
		} finally {
					// Releases a statement that was left open because its execute call threw.
					ConnectionFactory.cleanUp( cstm, null );
		}
		return response;
	}

	/**
	 * Keeps the event for execute and resolves the acting user once, so every procedure call in
	 * one execute uses the same user.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue   = userEvent;
		user = ECSessionContext.getUserId(ue.getUserPrincipal());

	}
}
