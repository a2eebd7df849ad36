/*
 * Schedules a conversion factor recalculation when a save changes factor-related properties.
 * execute walks the saved objects (modified first, then created, then removed) and uses
 * recalculate to test each one for a changed or new factor property. Each object that passes goes
 * through setup into one shared ConversionFactorConfiguration. If any object qualified, start
 * draws a STIM_PENDING number and setSchedulerXML builds a two-step trigger action from the
 * configuration; otherwise setSchedulerXML is called with the stored number. The XML is placed on
 * the user event as TRIGGER_ACTION_OBJECT, errors set status 2 on the shared response, and init
 * must run before execute, which reads the event.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.scheduler.action.CreateScheduleAction;
import com.ec.revn.cd.model.util.ConversionFactorConfiguration;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A BusinessAction that schedules the recalculation of UOM/BOE conversion factors.
 */
public class ConversionFactorSetupBusinessAction implements BusinessAction
	{
	private static final Logger log = Logger.getLogger(ConversionFactorSetupBusinessAction.class.getName());
	
	private Connection conn;
	/**
	 * Read once when the instance is built, so the scheduled actions carry the user of the session
	 * active at construction, not at execute.
	 */
	private String userId = ECSessionContext.getUserId();
	/**
	 * Filled once, from the class name of the first object processed, and left unchanged for the
	 * rest of the instance's life.
	 */
	private String businessFunctionUrl = null;
	/**
	 * The name attribute of the first object seen; a name containing BOE selects the BOE property
	 * set, job name and URL throughout this class.
	 */
	private String className;
	/**
	 * -1 means no number has been assigned, and setSchedulerXML then emits <noaction/>; start is
	 * the only method that changes it.
	 */
	private int stimPendingNo = -1;
	
	private UserEvent ue = null;
    /**
     * Shared by execute, start and setSchedulerXML; any of them may switch it to status 2 with an
     * error text.
     */
    private UserEventResponse response = null;
    
    /**
     * Per-instance flag: only the first object passed to setup on this instance supplies the end
     * date, even across several execute calls.
     */
    boolean setEndDate = true;
	
	/**
	 * execute replaces this connection with its own argument.
	 */
	public ConversionFactorSetupBusinessAction(Connection c)
		{
        this.conn = c;
		}
	
	public ConversionFactorSetupBusinessAction()
		{
			super();		
		}
	
	@Override
	public Object execute(Connection conn)
		{
		this.conn = conn;

		response = new UserEventResponse();
        // Status starts at success; only the error paths change it to 2.
        response.setStatusCode(0);
        
        // Order matters: modified objects come first, then created, then removed, so className and
        // the URL come from the first modified object when there is one. An event with none of
        // these objects skips the loop and goes straight to setSchedulerXML.
        List<Node> list = ue.getDocument().selectNodes("/data/object[@status = 'modify']");
        list.addAll(ue.getDocument().selectNodes("/data/object[@status = 'create']"));
        list.addAll(ue.getDocument().selectNodes("/data/object[@status = 'remove']"));
        
        boolean recalc = false;
        ConversionFactorConfiguration c = new ConversionFactorConfiguration();
                
        try
            {
    		for (Iterator i = list.iterator(); i.hasNext();)
    			{
    			Element object = (Element) i.next();
    			
    			// One configuration gathers the objects of this save; setup reads the object it holds.
    			c.setObject(object);

    			if (className == null)
                    {
                    className = object.attributeValue("name");
                    }
    			
    			if (businessFunctionUrl == null)
                    {
                    setBusinessFunctionUrl();
                    }
                
                // Only objects with at least one changed or new factor property reach setup;
                // objects without one still set className and the URL if they come first.
                if (this.recalculate(object))
                    {
                    c = setup(c);                  
                    recalc = true;
                    }
                }
    		
    		// Without a recalculation, stimPendingNo is still -1 on a fresh instance, so the event
    		// gets <noaction/>; a number kept from an earlier run on this instance would instead
    		// rebuild the full action.
    		if (recalc)		
                {
                start(c);
                }
            else
                {
                setSchedulerXML(stimPendingNo, c);
                }
                
    		return response;    		
            }
        catch (SQLException e)
            {
            // SQL and parse failures are logged and turned into status 2 with an ERR-00001 text
            // instead of being thrown.
            log.fatal(e.getMessage());
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            }
        catch (ParseException e) 
            {
            log.fatal(e.getMessage());
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            }
        
        
        return response;
		}
	
    /**
     * Returns true when any watched property of the object has status modify or create; the status
     * of the object itself plays no part.
     */
    private boolean recalculate(Element object) throws SQLException, ParseException
        {
        String status = "";
        boolean recalc = false;
        
        Element productId = (Element) object.selectSingleNode("property[@name=\"PRODUCT_ID\"]");
        Element countryId = (Element) object.selectSingleNode("property[@name=\"COUNTRY_ID\"]");

        Element[] elements;
        
        // BOE classes watch the BOE factor and its unit; other classes watch density, GCV and MCV
        // with their units.
        if (className.indexOf("BOE") > -1)
            {
            Element boeFactor = (Element) object.selectSingleNode("property[@name=\"BOE_FACTOR\"]");
            Element boeFromUnit = (Element) object.selectSingleNode("property[@name=\"BOE_FROM_UOM\"]");
            
            // PRODUCT_ID and COUNTRY_ID are only watched when both are present; if either is
            // missing, neither is checked.
            if (productId != null && countryId != null)
                {
                elements = new Element[] {boeFactor,
                                          boeFromUnit,
                                          productId, 
                                          countryId};
                }
            else
                {
                elements = new Element[] {boeFactor, 
                                          boeFromUnit};
                }
            }
        else
            {
            Element density = (Element) object.selectSingleNode("property[@name=\"DENSITY\"]");
            Element densityMassUnit = (Element) object.selectSingleNode("property[@name=\"DENSITY_MASS_UOM\"]");
            Element densityVolumeUnit = (Element) object.selectSingleNode("property[@name=\"DENSITY_VOLUME_UOM\"]");
            Element gcv = (Element) object.selectSingleNode("property[@name=\"GCV\"]");
            Element gcvEnergyUnit = (Element) object.selectSingleNode("property[@name=\"GCV_ENERGY_UOM\"]");
            Element gcvVolumeUnit = (Element) object.selectSingleNode("property[@name=\"GCV_VOLUME_UOM\"]");
            Element mcv = (Element) object.selectSingleNode("property[@name=\"MCV\"]");
            Element mcvEnergyUnit = (Element) object.selectSingleNode("property[@name=\"MCV_ENERGY_UOM\"]");
            Element mcvMassUnit = (Element) object.selectSingleNode("property[@name=\"MCV_MASS_UOM\"]");
            
            if (productId != null && countryId != null)
                {
                elements = new Element[] {density, 
                                          densityMassUnit, 
                                          densityVolumeUnit, 
                                          gcv, gcvEnergyUnit, 
                                          gcvVolumeUnit, 
                                          mcv, mcvEnergyUnit, 
                                          mcvMassUnit, 
                                          productId, 
                                          countryId};
                }
            else
                {
                elements = new Element[] {density, 
                                          densityMassUnit, 
                                          densityVolumeUnit, 
                                          gcv, 
                                          gcvEnergyUnit, 
                                          gcvVolumeUnit, 
                                          mcv, 
                                          mcvEnergyUnit, 
                                          mcvMassUnit};
                }
            }


        // Missing properties give a null status and count as unchanged. recalc is reassigned on
        // each pass, so the break is what keeps a true result: statuses null, modify, create stop
        // at the second element and return true.
        for (int i=0; i<elements.length; i++)
            {
            status = (elements[i] != null ? elements[i].attributeValue("status") : null);
            recalc = "modify".equals(status) || "create".equals(status);
            
            if (recalc)
                {
                break;
                }
            }

        return recalc;
        }
    
    /** 
     * This method sets values from the object XMLElement.
     */
    public ConversionFactorConfiguration setup(ConversionFactorConfiguration c)
        {
        // The object id is read only while the configuration reports none, so starting from an
        // empty configuration the first recalculating object supplies it. OBJECT_ID and DAYTIME
        // must exist on the object, or a NullPointerException follows.
        if (c.getObjectId() == null)
            {
            c.setObjectId(((Element) c.getObject().selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue"));
            }
        
        // Daytime is overwritten for every recalculating object, so the last one wins: with
        // objects A (daytime d1, end e1) and B (d2, e2), the configuration ends with A's id,
        // daytime d2 and end date e1.
        String daytime = ((Element) c.getObject().selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
        c.setDaytime(daytime);

        Element eEndDate = ((Element) c.getObject().selectSingleNode("property[@name=\"END_DATE\"]"));
        // END_DATE is optional; a missing element yields null, which setSchedulerXML writes as the
        // text null.
        String enddate = (eEndDate != null ? eEndDate.attributeValue("datavalue") : null);
        
        if (setEndDate)
            {
            c.setEndDate(enddate);
            setEndDate = false;
            }
        
        return c;
        }
    
    /**
     * This method assigns the next STIM_PENDING number and sets the trigger action object.
     * 
     * @param c - the conversion factor configuration
     * @return the same configuration
     */
    private ConversionFactorConfiguration start(ConversionFactorConfiguration c)
        {
        CallableStatement stmtAssignId = null;

        try
            {
            // The database function returns the next STIM_PENDING number. It is stored in the
            // field so that setSchedulerXML's check sees it.
            stmtAssignId = conn.prepareCall("{?= call EcDp_System_Key.assignNextNumber('STIM_PENDING')}");                        
            stmtAssignId.registerOutParameter(1, java.sql.Types.INTEGER);
            stmtAssignId.execute();
            stimPendingNo = stmtAssignId.getInt(1);
            
            response.setStatusCode(0);
            // Only reached once the number has been drawn; after an SQL error this call sets no
            // trigger XML and the response carries status 2.
            setSchedulerXML(stimPendingNo, c);
            }
        catch (SQLException e)
            {
            log.fatal(e.getMessage());
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            }
        finally
            {
            if (stmtAssignId != null)
                {
                // The statement is released whether or not the call succeeded.
                ConnectionFactory.cleanUp( stmtAssignId, null);
                }
            }
        
        return c;
        }
    
    /**
     * This method sets the trigger action object, which looks like:
     *
     *    <action class="com.ec.frmw.scheduler.action.CreateTriggerAction"> 
     *          <arg name="job" value="BOEConversionFactorSetup" valuetype="constant"/>  ... or ConversionFactorSetup
     *          <arg name="group" value="<functional area id>" valuetype="constant"/> 
     *                    <action name="REVN_BOEConversionFactorSetup/REVN_ConversionFactorSetup"
     *                            isolated_tx="true" 
     *                            description="Updates BOE conversion factors in VO/Updates conversion factors in VO" 
     *                            execorder="1"> 
     *                          <arg name="OBJECT_ID"             value="6.6" /> 
     *                          <arg name="BUSINESS_FUNCTION_URL" value="/com.ec.revn.cd/intergr_uom_conv" /> ...or intergr_boe_conversion 
     *                          <arg name="DAYTIME"               value="2010/10/26" /> 
     *                          <arg name="END_DATE"              value="2012/10/26" /> 
     *                          <arg name="USER"                  value="<user id>" /> 
     *                          <arg name="STIM_PENDING_NO"       value="1345" /> 
     *                     </action> 
     *                    <action name="REVN_CascadeCalculation" ... execorder="2"> ... </action> 
     *              </action>          
     * or <noaction/> when no stim pending number has been assigned.
     * @param stimPendingNo 
     */
    private void setSchedulerXML(int stimPendingNo,
                                 ConversionFactorConfiguration c)
        {
        try
            {
            // Looked up before the branch, so even the <noaction/> case depends on this lookup
            // succeeding; if it fails, the event parameter is not set.
            String funcArea = CreateScheduleAction.getFunctionalAreaId("REVN");
            String xml = null;    
            
            // The check reads the field, while the XML uses the parameter. Both callers pass the
            // field, so the two agree.
            if (this.stimPendingNo != -1)
                {        
                // The two branches differ only in job name, action name and description. Step 1
                // recalculates the factors and step 2 runs the cascade for the same pending
                // number.
                if (className.indexOf("BOE") > -1)
                    {
                    xml = "  <action class=\"com.ec.frmw.scheduler.action.CreateTriggerAction\"> ";    
                    xml += "  <arg name=\"job\" value=\"BOEConversionFactorSetup\" valuetype=\"constant\"/> \r\n";
                    xml += "  <arg name=\"group\" value=\"" + funcArea  +     "\" valuetype=\"constant\"/> \r\n";
                    xml += "             <action name=\"REVN_BOEConversionFactorSetup\" isolated_tx=\"true\" description=\"Updates BOE conversion factors in VO\" execorder=\"1\"> ";
                    xml += "                   <arg name=\"OBJECT_ID\" value=\"" + escapeXmlAttribute(c.getObjectId()) + "\" /> ";
                    xml += "                   <arg name=\"BUSINESS_FUNCTION_URL\" value=\"" + businessFunctionUrl + "\" /> ";
                    xml += "                   <arg name=\"DAYTIME\" value=\"" + escapeXmlAttribute(c.getDaytime()) + "\" /> ";
                    xml += "                   <arg name=\"END_DATE\" value=\"" + escapeXmlAttribute(c.getEndDate()) + "\" /> ";
                    xml += "                   <arg name=\"USER\" value=\"" + userId + "\" /> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "              </action> ";
                    xml += "             <action name=\"REVN_CascadeCalculation\" isolated_tx=\"true\" description=\"Runs the stream item cascade for a set of pending changes\" execorder=\"2\"> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "                   <arg name=\"USER_ID\" value=\"" + userId + "\" /> ";
                    xml += "             </action> ";
                    xml += "        </action> ";
                    }
                else
                    {
                    xml = "  <action class=\"com.ec.frmw.scheduler.action.CreateTriggerAction\"> ";                    
                    xml += "<arg name=\"job\" value=\"ConversionFactorSetup\" valuetype=\"constant\"/> \r\n";
                    xml += "<arg name=\"group\" value=\"" + funcArea  +     "\" valuetype=\"constant\"/> \r\n";
                    xml += "             <action name=\"REVN_ConversionFactorSetup\" isolated_tx=\"true\" description=\"Updates conversion factors in VO\" execorder=\"1\"> ";
                    xml += "                   <arg name=\"OBJECT_ID\" value=\"" + escapeXmlAttribute(c.getObjectId()) + "\" /> ";
                    xml += "                   <arg name=\"BUSINESS_FUNCTION_URL\" value=\"" + businessFunctionUrl + "\" /> ";
                    xml += "                   <arg name=\"DAYTIME\" value=\"" + escapeXmlAttribute(c.getDaytime()) + "\" /> ";
                    xml += "                   <arg name=\"END_DATE\" value=\"" + escapeXmlAttribute(c.getEndDate()) + "\" /> ";;
                    xml += "                   <arg name=\"USER\" value=\"" + userId + "\" /> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "              </action> ";
                    xml += "             <action name=\"REVN_CascadeCalculation\" isolated_tx=\"true\" description=\"Runs the stream item cascade for a set of pending changes\" execorder=\"2\"> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "                   <arg name=\"USER_ID\" value=\"" + userId + "\" /> ";
                    xml += "             </action> ";
                    xml += "        </action> ";
                    }
                }
            else
                {
                xml = "<noaction/>";
                }
        
            // Parsing the assembled text checks that it is well-formed and gives the event a
            // Document; a parse failure leaves the parameter unset and sets status 2.
            ue.setParameterObject("TRIGGER_ACTION_OBJECT", DocumentHelper.parseText(xml));
            }
        catch (DocumentException ex)
            {
            // These handlers put the raw message in the response, without the ERR-00001 prefix
            // used in execute and start.
            log.fatal(ex.getMessage());
            response.setStatusCode(2);
            response.setText(ex.getMessage());
            }
        catch (NamingException ex)
            {
            log.fatal(ex.getMessage());
            response.setStatusCode(2);
            response.setText(ex.getMessage());
            }
        catch (SQLException ex)
            {
            log.fatal(ex.getMessage());
            response.setStatusCode(2);
            response.setText(ex.getMessage());
            }    
        }  
    
    /**
     * Escapes a value for use inside a double-quoted XML attribute; null becomes "null".
     */
    private static String escapeXmlAttribute(Object value)
        {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // twice. For example, a"<b becomes a&quot;&lt;b.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    
    private void setBusinessFunctionUrl()
        {
        // Uses the same BOE test as recalculate and setSchedulerXML, so the URL, the watched
        // properties and the job name match.
        if (className.indexOf("BOE") > -1)
            {
            businessFunctionUrl = "/com.ec.revn.cd/intergr_boe_conversion";
            }
        else
            {
            businessFunctionUrl = "/com.ec.revn.cd/intergr_uom_conv";
            }
        }

	public void init(UserEvent ue) throws UnableToMakeBusinessAction
		{
		this.ue = ue;
		}

	}
