/*
 * Schedules the legacy cascade instead of running it: execute reads STIM_PENDING_NO and PERIOD
 * from the screen arguments and builds an XML action for the scheduler's CreateTriggerAction that
 * targets the CascadeCalculation job in the EC functional area group. The parsed document is
 * stored on the user event as TRIGGER_ACTION_OBJECT, and its nested REVN_CascadeCalculation action
 * carries the arguments that CascadeCalculation.execute reads by the CascadeCalculationParams
 * names. Failures are reported through status code 2 and the exception message.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.frmw.scheduler.action.CreateScheduleAction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This is the Business Action that builds triggers to run in quartz.
 *
 */
public class CascadeCalculationBusinessAction extends AbstractBusinessAction
{
    /** get a Logger*/
    private final static Logger log
    = Logger.getLogger( CascadeCalculationBusinessAction.class.getName() );

    /**
     * Stays NOT_EXISTS when no STIM_PENDING_NO argument is given and is then written into the XML
     * as -1, which makes CascadeCalculation look up the highest pending number.
     */
    private int stimPendingNo = CascadeCalculation.NOT_EXISTS;
    private String period = null;
    /**
     * Always Y, so jobs scheduled here skip the auto calc setting check in CascadeCalculation.
     */
    private String runImmediate = "Y";
    /**
     * Read from the session when the action object is created, not when execute runs.
     */
    private String userId = ECSessionContext.getUserId();

    String xml = null;

    String funcArea = null;

    /**
     * Builds the trigger action that runs the Cascade Calculation
     * @throws BusinessActionExecuteException
     */
    public Object execute( final Connection con ) throws BusinessActionExecuteException
    {
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        // Response of the action
        UserEventResponse response = new UserEventResponse();

        try
        {
            funcArea = CreateScheduleAction.getFunctionalAreaId( "EC" );
            // now, find out arguments specified for this action
            Iterator<?> i = screenArgXML.elementIterator("arg");
            while ( i.hasNext() )
            {
                Element param = (Element)i.next();
                // Argument names match case-insensitively, and a later argument with the same name
                // overwrites an earlier one. A non-numeric pending number throws
                // NumberFormatException, which is not among the caught types and so leaves
                // execute.
                if (CascadeCalculationParams.STIM_PENDING_NO.equalsIgnoreCase(param.attributeValue("name")) )
                {
                    this.stimPendingNo = Integer.parseInt( (String)xmlResolveArgs.resolveArgumentValue( param, userEvent ) );
                }
                if (CascadeCalculationParams.PERIOD.equalsIgnoreCase(param.attributeValue("name")) )
                {
                    this.period = (String)xmlResolveArgs.resolveArgumentValue( param, userEvent );
                }
            }
            if ( cat.isDebugEnabled() )
            {
                cat.debug("stimPendingNo: " + stimPendingNo);
                cat.debug("period: " + period);
            }

            xml =   "  <action class=\"com.ec.frmw.scheduler.action.CreateTriggerAction\"> ";
            xml +=  "<arg name=\"job\" value=\"CascadeCalculation\" valuetype=\"constant\"/> \r\n";
            // Each string value inserted into the XML passes through escapeAttribute so quotes or
            // ampersands in it do not break the text that parseText reads; the pending number is
            // an int and needs no escaping.
            xml +=  "<arg name=\"group\" value=\"" + escapeAttribute( funcArea ) + "\" valuetype=\"constant\"/> \r\n";
            xml +=  "             <action name=\"REVN_CascadeCalculation\" isolated_tx=\"true\" description=\"Runs the stream item cascade for a set of pending changes\" execorder=\"1\"> ";
            xml +=  "                   <arg name=\""+ CascadeCalculationParams.STIM_PENDING_NO + "\" value=\""+ this.stimPendingNo + "\" /> ";
            xml +=  "                   <arg name=\""+ CascadeCalculationParams.USER_ID + "\" value=\""+ escapeAttribute( this.userId ) + "\" /> ";
            xml +=  "                   <arg name=\""+ CascadeCalculationParams.IMMEDIATE + "\" value=\""+ escapeAttribute( this.runImmediate ) + "\" /> ";
            // A null period is written as the text "null", which CascadeCalculation maps back to
            // no period.
            xml +=  "                   <arg name=\""+ CascadeCalculationParams.PERIOD + "\" value=\""+ escapeAttribute( this.period ) + "\" /> ";
            xml +=  "              </action> ";
            xml +=  "        </action> ";

            // parseText can raise DocumentException, handled below with status 2; the status is
            // set to 0 only after parsing succeeds.
            userEvent.setParameterObject("TRIGGER_ACTION_OBJECT", DocumentHelper.parseText(xml) );
            response.setStatusCode(0);


        }
        catch(NamingException e)
        {
            // NamingException and SQLException come from the functional area lookup; each failure
            // logs the message and returns it in the response.
            log.fatal(e.getMessage());
            response.setStatusCode(2);
            response.setText(e.getMessage());
        }
        catch(SQLException e)
        {
            log.fatal(e.getMessage());
            response.setStatusCode(2);
            response.setText(e.getMessage());
        }
        catch ( DocumentException e )
        {
            log.fatal( e.getMessage() );
            response.setStatusCode(2);
            response.setText(e.getMessage());
        }


        return response;
    }

    /**
     * Escapes the five XML special characters for use inside an attribute value, for example a"b<c
     * becomes a&quot;b&lt;c. A null value becomes the text "null".
     */
    private static String escapeAttribute( Object value )
    {
        String text = String.valueOf( value );
        StringBuilder sb = new StringBuilder( text.length() );
        for ( char c : text.toCharArray() )
        {
            switch ( c )
            {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&apos;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}
