/*
 * Checks modified inventory documents before they are set back to open. For each object with
 * status 'modify', it reads the document level code, the SET_TO_PREV flag, the object id and the
 * daytime. It then asks the database for the current open booking period, and for booked documents
 * being set to previous it compares the first of month of the booking date with that period. The
 * first mismatch, and any SQL, parse or generic error, becomes a response with status code 2 and
 * an "ERR-00001" message instead of an exception. init must run before execute, because execute
 * reads the event that init stores.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class can be used to validate booking periods before setting inventory document to open.
 */
public class UnBookValidationBusinessAction implements BusinessAction 
{

    private static final Logger LOG = Logger.getLogger(UnBookValidationBusinessAction.class);  

    /**
     * Assigned only by init; execute dereferences it with no null check, so calling execute first
     * ends in a NullPointerException.
     */
    protected UserEvent ue = null;  
    
    public UnBookValidationBusinessAction() 
    {
      super();
    }

    /**
     * Checks that booked inventory documents set to open belong to the current open booking period.
     * 
     * @param conn
     * 
     * @return UserEventResponse The response to the user from the event run.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException 
    {        
        UserEventResponse response = new UserEventResponse();
        boolean isdebug = LOG.isDebugEnabled();

        try 
        {                       
            Document document = ue.getDocument();          
            // Only objects carrying status 'modify' directly under the /data root are checked, and
            // an empty list returns the response untouched.
            List list = document.selectNodes("/data/object[@status = 'modify']");
            
            if(!list.isEmpty())
            {
                Iterator it = list.iterator();
                while(it.hasNext())
                {
                    Element object = (Element) it.next();
                    Element dlcElem = (Element) object.selectSingleNode("property[@name=\"DOCUMENT_LEVEL_CODE\"]");
                    Element setToPrevElem = (Element) object.selectSingleNode("property[@name=\"SET_TO_PREV\"]");
                    Element objectIdElem = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
                    Element daytimeElem = (Element) object.selectSingleNode("property[@name=\"DAYTIME\"]");

                    // All four properties must be present, since each element is dereferenced
                    // without a null check and a NullPointerException is not among the exceptions
                    // caught below.
                    String dlc = dlcElem.attributeValue("datavalue");
                    String setToPrev = setToPrevElem.attributeValue("datavalue");
                    String objectId = objectIdElem.attributeValue("datavalue");
                    String daytime = daytimeElem.attributeValue("datavalue");
                    
                    if(isdebug)
                    {
                        LOG.debug("dlc: " + dlc + "; setToPrev: " + setToPrev + "; objectId: " + objectId + "; daytime: " + daytime);
                    }
                    
                    // If document level code == booked and set_to_prev == 'Y', the booking period must equal
                    // the current open booking period, otherwise throw exception.
                    
                    // Fetch current booking period for the CO
                    CallableStatement cs = conn.prepareCall("{?=call EcDp_Fin_Period.getCurrOpenPeriodByObject(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)}");
                    String currPeriod;
                    try
                    {
                        cs.registerOutParameter(1, java.sql.Types.DATE);
                        cs.setString(2, objectId);
                        cs.setString(3, daytime);
                        cs.setString(4, "INVENTORY");
                        cs.setString(5, "BOOKING");                    
                        cs.execute();
                        // The comparison below is plain string equality, so this text and the
                        // output of getFirstOfMonth must come out identical for the same month.
                        currPeriod = DateHelper.toIsoDate(cs.getDate(1));
                    }
                    finally
                    {
                        // Closing in finally releases the statement even when execute or getDate
                        // throws.
                        cs.close();
                    }
                    
                    if(isdebug)
                        LOG.debug("Current booking period: " + currPeriod);

                    // Both tests ignore case, so "booked" with "y" also triggers the check.
                    if(dlc.equalsIgnoreCase("BOOKED") && setToPrev.equalsIgnoreCase("Y"))
                    {
                        Element bookPeriodElem = (Element) object.selectSingleNode("property[@name=\"BOOKING_DATE\"]");
                        // Reducing the booking date to its first of month lets any day in the
                        // month match the period start; the ParseException caught below can only
                        // come from these DateHelper calls.
                        String bookPeriod = DateHelper.getFirstOfMonth(bookPeriodElem.attributeValue("datavalue"));
                        
                        if(!bookPeriod.equals(currPeriod))
                        {
                            Element invNameElem = (Element) object.selectSingleNode("property[@name=\"INVENTORY_NAME\"]");
                            String invName = invNameElem.attributeValue("datavalue");
                            
                            // Both ISO strings are passed through the same to_date mask and turned
                            // into month-year text by the database, only so that the error message
                            // can show them.
                            PreparedStatement ps = conn.prepareStatement("SELECT to_char(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'Mon-yyyy'), to_char(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'Mon-yyyy') FROM dual");
                            ps.setString(1, currPeriod);
                            ps.setString(2, bookPeriod);
                            ResultSet rs = ps.executeQuery();
                            // A select on dual yields exactly one row, so the result of next is
                            // not checked.
                            rs.next();
                            
                            String currMth = rs.getString(1); 
                            String invMth = rs.getString(2);
                            
                            rs.close();
                            ps.close();
                            
                            // Thrown inside the try, so the GenericException handler below turns
                            // it into a status 2 response, and objects after this one are never
                            // checked.
                            throw new GenericException("Cannot set to open since " + invName + "'s booking period (" +invMth+ ") is not same as current open booking period ("+ currMth +").");
                        }
                    }
                }
            }            
        } 
        catch (SQLException e) 
        {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } 
        catch (ParseException e) 
        {
            LOG.warn("Failed updated.");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }
        catch (GenericException e) 
        {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }
        
        // On success no status code is set here.
        return response;
    }

    /**
     * With debug logging enabled it also renders the event XML, and an IOException from that
     * rendering makes init fail.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction 
    {
        ue = userEvent;

        if (LOG.isDebugEnabled()) 
        { // log event xml
            try 
            {
                LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));                
            } 
            catch (IOException e) 
            {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }          
        }   
    }
}
