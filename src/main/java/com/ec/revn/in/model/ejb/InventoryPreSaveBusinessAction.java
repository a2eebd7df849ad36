package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Pre save Business action that ensures IN module specific rules are being adhered to.
 * It copies the pricing currencies of an inventory to its booking currencies.
 *
 */

public class InventoryPreSaveBusinessAction implements BusinessAction {
	
	private static final Logger LOG = Logger.getLogger(InventoryPreSaveBusinessAction.class);
	protected UserEvent ue = null;
	private UserEventResponse response = null;
	private Document document = null;

    /**
     * Method executes the Inventory pre save rule logic. 
     * Using a parsed document, used as input for a number of steps:
     * <li> Copy the UL and OL pricing currencies to the UL and OL booking currencies.
     * @param	conn	A connection to the database determined by the BP context.
     * @return  A UserEventResponse determining the status of the save operation.
     * @throws	BusinessActionExecuteException
     */	
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException{
        LOG.debug("-=? InventoryBusinessAction ?=-");
        response = new UserEventResponse();
        boolean ownUse = false;
        try {
        		document = ue.getDocument();			
        		List created = document.selectNodes("/data/object[@status = 'create']");
        		created.addAll(document.selectNodes("/data/object[@status = 'modify']"));

                if((created.isEmpty() && !"".equals(ue.getParameter("DAYTIME")))){
                    created = document.selectNodes("/data/object");
                }
                
        		LOG.debug("-=:listSize: " + created.size());
        		if (created.size() > 1) { throw new GenericException("Too many objects, aborting..."); }
        		if (!created.isEmpty()) {
        			Element object = (Element)created.get(0);
        			
        			String invType = ((Element)object.selectSingleNode("property[@name=\"INVENTORY_TYPE\"]")).attributeValue("datavalue");
        			String pricingMethod = ((Element)object.selectSingleNode("property[@name=\"VALUATION_METHOD\"]")).attributeValue("datavalue");
        			
        			//copy the pricing currency to the booking currency
                    String curr = ((Element)object.selectSingleNode("property[@name=\"UL_PRICING_CURRENCY_CODE\"]")).attributeValue("datavalue");
                    String currs = ((Element)object.selectSingleNode("property[@name=\"UL_PRICING_CURRENCY_CODE\"]")).attributeValue("status");
                    
                    Element ecurr = (Element)object.selectSingleNode("property[@name=\"UL_BOOKING_CURRENCY_CODE\"]");
        			ecurr.addAttribute("datavalue", curr);
        			ecurr.addAttribute("status", currs);        			
        			
        			LOG.debug("UL Booking Currency set to datavalue: " + curr+", status: "+currs);
                    
        			curr = ((Element)object.selectSingleNode("property[@name=\"OL_PRICING_CURRENCY_CODE\"]")).attributeValue("datavalue");
                    currs = ((Element)object.selectSingleNode("property[@name=\"OL_PRICING_CURRENCY_CODE\"]")).attributeValue("status");
                    
                    ecurr = (Element)object.selectSingleNode("property[@name=\"OL_BOOKING_CURRENCY_CODE\"]");
        			ecurr.addAttribute("datavalue", curr);
        			ecurr.addAttribute("status", currs);

        			LOG.debug("OL Booking Currency set to datavalue: " + curr+", status: "+currs);
        			
                    LOG.debug("Inventory successfully validated");				
        			response.setStatusCode(0);
        		}
        } catch (GenericException e) {
            LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());			
		} catch (Exception e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		}
        return response;
	}
	 
    /**
     * Method will store the UserEvent.
     *
     * @param   	userEvent	The user event that will be analyzed in the execute
     *                   		method.
     * @throws		UnableToMakeBusinessAction
     */		
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
	

}
