/*
 * Checks pricing currencies when physical stock is used. It reads the underlift and overlift
 * currency codes and the IS_PHY_USED flag from event parameters, then takes a CURRENCY_CODE from
 * the INVENTORY_PRICE_OBJECT entries in the event document. It returns status 2 with a message
 * when the codes disagree, and status 0 otherwise. init must run first, since execute reads the
 * stored event.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ValidateULOLCurrency implements BusinessAction 
{

    private static final Logger LOG = Logger.getLogger(ValidateULOLCurrency.class);
    protected UserEvent ue = null;
    /**
     * Evaluated once per instance, so a change to the log level after construction is not seen by
     * that instance.
     */
    boolean debugg = LOG.isDebugEnabled();  
    

    public ValidateULOLCurrency()
    {
    	super();
    }
    
    public Object execute(Connection con) throws BusinessActionExecuteException 
    {
    	UserEventResponse response = new UserEventResponse();
        PreparedStatement cstmt = null;
        ResultSet rs = null;
        
      	// Distinct defaults mean a missing code never equals the other; with IS_PHY_USED "Y" and
      	// only the overlift code "USD" given, "dummy1" differs from "USD" and the first error is
      	// returned.
      	String sUL = "dummy1";
      	String sOL = "dummy2";
      	String sCurr = "";
      	// Left empty when the flag is absent, and then neither error branch can fire.
      	String isPhyStock = "";
        
    	if(ue.getParameter("RetrieveArgs.nav.OL_PRICING_CURRENCY_CODE") != null && !ue.getParameter("RetrieveArgs.nav.OL_PRICING_CURRENCY_CODE").equals(""))
      	{
            if (debugg) 
            {
                LOG.debug("OL_CURRENCY: " + ue.getParameter("RetrieveArgs.nav.OL_PRICING_CURRENCY_CODE"));
            }
            sOL = ue.getParameter("RetrieveArgs.nav.OL_PRICING_CURRENCY_CODE");
      	}
      	
    	if(ue.getParameter("RetrieveArgs.nav.UL_PRICING_CURRENCY_CODE") != null && !ue.getParameter("RetrieveArgs.nav.UL_PRICING_CURRENCY_CODE").equals(""))
      	{
            if (debugg) 
            {
                LOG.debug("UL_CURRENCY: " + ue.getParameter("RetrieveArgs.nav.UL_PRICING_CURRENCY_CODE"));
            }
            sUL = ue.getParameter("RetrieveArgs.nav.UL_PRICING_CURRENCY_CODE");
         }
    	
      	
    	if(ue.getParameter("RetrieveArgs.nav.IS_PHY_USED") != null && !ue.getParameter("RetrieveArgs.nav.IS_PHY_USED").equals(""))
      	{
            if (debugg) 
            {
                LOG.debug("IS_PHY_STOCK: " + ue.getParameter("RetrieveArgs.nav.IS_PHY_USED"));
            }
            isPhyStock = ue.getParameter("RetrieveArgs.nav.IS_PHY_USED");
         }

        Document document = ue.getDocument();          

        List list = document.selectNodes("/inv_price_object/data/object[@name='INVENTORY_PRICE_OBJECT']");
        String object_id = "";
        String daytime = "";
                
        // Every object writes into the same variables, so with several objects the last
        // CURRENCY_CODE seen wins.
        for (Iterator iter = list.iterator(); iter.hasNext();) 
        {
            Element object = (Element) iter.next();
            Iterator pIt = object.elements().iterator();
            
            while(pIt.hasNext())
            {
                Element prop = (Element) pIt.next();
                
                // Comparing from the constant side keeps a property without a name attribute from
                // throwing.
                if("OBJECT_ID".equals(prop.attributeValue("name")))
                {
                    object_id = prop.attributeValue("datavalue");
                }
                else if("DAYTIME".equals(prop.attributeValue("name")))
                {
                    daytime = prop.attributeValue("datavalue");
                }
                else if("CURRENCY_CODE".equals(prop.attributeValue("name")))
                {
                	sCurr = prop.attributeValue("datavalue");
                	if (debugg)
                	{
                		LOG.debug("CURRENCY: " + sCurr);                		
                	}
                }
            }
        }
          
	  	// The flag must be exactly "Y"; unlike the booking check, case matters here.
	  	if(!sUL.equals(sOL) && isPhyStock.equals("Y"))
	  	{
	  		response.setStatusCode(2);
	    	response.setText("Currencies of underlift("+sUL+") and overlift("+sOL+") should have be the same when the Physical Stock is being used.");  		
	  	}
	  	else if (!sCurr.equals("") && sUL.equals(sOL) && isPhyStock.equals("Y") && (!sUL.equals(sCurr) || !sOL.equals(sCurr)))
	  	{
	  		response.setStatusCode(2);
	    	response.setText("Currencies of underlift("+sUL+") and overlift("+sOL+") are the same, but the selected Currency is ("+sCurr+") when the Physical Stock is being used.");	  		
	  	}

	  	else
	  	{
	  	    // Also reached when the flag is not "Y", or when matching codes come with no currency
	  	    // found in the document.
	  	    response.setStatusCode(0);
	  	}
    
    	return response;
	  
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
    {
    	ue = userEvent;
    }

}
