/*
 * Handles a save event for a stream item by deciding whether the change needs a recalculation and,
 * if so, starting the cascade in the database and scheduling follow-up jobs. init stores the
 * UserEvent, which execute then reads, so init must run first. execute takes the first created or
 * modified object from the event document, skips work when its start and end dates match, and
 * otherwise checks the formula, calculation method and split key properties. On a needed
 * recalculation, stimCascadeSetup gets a pending number, calls the stream item update procedure
 * and fills fields that setSchedulerXML reads to attach scheduler XML to the event. Failures set
 * status 2 on the returned response.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.scheduler.action.CreateScheduleAction;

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

public class StreamItemRecalculationBusinessAction implements BusinessAction  {
  
  private Connection conn;
  private static final Logger LOG = Logger.getLogger(StreamItemRecalculationBusinessAction.class);
  /**
   * Taken from the session context when the object is created, not when execute runs.
   */
  private String userId = ECSessionContext.getUserId();
  private String businessFunctionUrl = null;
  private String objectId = null;
  private String splitKeyId = null;
  private String daytime = null;
  /**
   * Stays -1 unless stimCascadeSetup assigns a number, so the quit and no-change paths build
   * scheduler XML with -1.
   */
  private int stimPendingNo = -1;
  /**
   * Set only by skMod(); setSchedulerXML uses it to choose between the cascade-only XML and the
   * split-key-plus-cascade XML.
   */
  private boolean skMod = false;

  private UserEvent ue = null;
  private UserEventResponse response = null;
  
  public StreamItemRecalculationBusinessAction(){
  }
  
  /**
   * Any connection given here is replaced by the one passed to execute.
   */
  public StreamItemRecalculationBusinessAction(Connection conn){
    this.conn = conn;
  }
  
  public Object execute(Connection conn) {
    this.conn = conn;
    //log the beginning
    LOG.debug("UpdateFormulaBusinessAction");
    // ue is null until init has been called, so this line needs init to have run first.
    LOG.debug("XML:\r\n" + ue.getDocument().asXML());
    //make response object
    response = new UserEventResponse();
    response.setStatusCode(0);
    //get the propertys from the document object
    List list = ue.getDocument().selectNodes("/data/object[@status='create' or @status='modify']");
    // Only the first created or modified object is processed; list.get(0) throws if the document
    // has none.
    Element object = (Element) list.get(0);
    try {
    //calculate only when we are not changing start date = end date
    if (quit(object)) {
      setSchedulerXML(stimPendingNo);
      return response;
    }
    //we need the formula, the calc method and 
    //we need to check if there was in fact a change of formula.
    if (recalculate(object)) {
      // stimCascadeSetup reports its own SQL and parse errors in the response, so those never
      // reach the catch blocks below.
      stimCascadeSetup(object);
    } else {
      setSchedulerXML(stimPendingNo);
    }
    } catch (SQLException e) {
      // Status 2 with an ERR-00001 prefix marks a failure; 0 set above means success.
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    } catch (ParseException e) {
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    }
    return response;
  }
  /**
   * recalculate
   * Answers the question: do we really need to naively re-calculate, even though the BA's been trig'd?
   * @param object Element
   * @return boolean
   */
  private boolean recalculate(Element object) throws SQLException, ParseException {
    //first check for the formula
    Element formula = (Element) object.selectSingleNode("property[@name=\"STREAM_ITEM_FORMULA\"]");
    String formulaStatus = formula.attributeValue("status");
    // A new or modified formula alone triggers recalculation, and the later checks are then
    // skipped, so skMod stays false on this path.
    boolean result = ("modify".equals(formulaStatus) ||  "create".equals(formulaStatus));
    if (result) return true;
    // Because of short-circuiting, skMod(object) runs only when neither the formula nor the
    // calculation method caused a recalculation.
    if (cmMod(object)) return true;
    if (skMod(object)) return true;
    return false;
  }

  /**
   * cmMod
   *
   * @param object Element
   * @return boolean
   */
  private boolean cmMod(Element object) {
    Element calcMethod = (Element) object.selectSingleNode("property[@name=\"CALC_METHOD\"]");
    Element oldCalcMethod = (Element) object.selectSingleNode("property[@name=\"OLD_CALC_METHOD\"]");
    String cm = calcMethod.attributeValue("datavalue");
    String cmOld = oldCalcMethod.attributeValue("datavalue");
    String calcMethodStatus = calcMethod.attributeValue("status");
    boolean result = false;
  // Only a modified CALC_METHOD counts, and only a switch to FO or SK: FO from IP gives true,
  // while a switch to CO or to IP gives false.
  if ("modify".equals(calcMethodStatus)) {
  if ("FO".equals(cm) && ("IP".equals(cmOld) || "SK".equals(cmOld) || "CO".equals(cmOld))) {
    result = true;
    } else if ("SK".equals(cm) && ("IP".equals(cmOld) || "FO".equals(cmOld) || "CO".equals(cmOld))) {
      result = true;
    }
  }
  return result;
  }

  /**
   * skMod
   *
   * @param object Element
   * @return boolean
   */
  private boolean skMod(Element object) {
    boolean result = false;
    String status = null;
    String attribute = null;
    // Scans every child property rather than stopping at the first match, although one match is
    // enough for the result.
    for (Iterator pIt=object.elements().iterator(); pIt.hasNext();) {
        Element prop = (Element) pIt.next();
        status = prop.attributeValue("status");
        attribute = prop.attributeValue("name");
       if ((status != null) && "modify".equals(status)){
        // Matches SPLIT_ anywhere in the property name, not only at its start.
        if (attribute.indexOf("SPLIT_",0) != -1) {
            result = true; //only the fact if one sk value is modified needs to be returned
            skMod = true;
        }
      }
    }
    return result;
  }

  /**
   * activates the stream item cascade batch
   * @param object
   */
  private void stimCascadeSetup(Element object) {
    CallableStatement csUpdate=null;
    CallableStatement stmtAssignId = null;
    // These four values are kept in fields so setSchedulerXML can write them into the split-key
    // XML.
    objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).
                      attributeValue("datavalue");
    daytime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).
                      attributeValue("datavalue");
    businessFunctionUrl = ((Element) object.selectSingleNode("property[@name=\"BUSINESS_FUNCTION_URL\"]")).
                      attributeValue("datavalue");
    splitKeyId = ((Element) object.selectSingleNode("property[@name=\"SPLIT_KEY_ID\"]")).
                      attributeValue("datavalue");
    Element eEndDate = (Element) object.selectSingleNode("property[@name=\"END_DATE\"]");
    String endDate =  eEndDate != null? eEndDate.attributeValue("datavalue") : null;
    try {
      // Gets a fresh pending number from the STIM_PENDING key; it is passed to the update
      // procedure and the scheduler actions to tie them together.
      stmtAssignId = conn.prepareCall("{?= call EcDp_System_Key.assignNextNumber('STIM_PENDING')}");
      stmtAssignId.registerOutParameter(1, java.sql.Types.INTEGER);
      stmtAssignId.execute();
      stimPendingNo = stmtAssignId.getInt(1);

      csUpdate = conn.prepareCall("{call EcDp_Stream_Item.updateStreamItem(?,?,?,?,?,?)}");
      csUpdate.setString(1, objectId);
      csUpdate.setDate(2, DateHelper.toDate(daytime));
      csUpdate.setString(3,businessFunctionUrl);
      csUpdate.setString(4,userId);
      // A missing or empty END_DATE is sent as SQL NULL instead of being parsed.
      if (endDate != null && !"".equals(endDate))
          csUpdate.setDate(5, DateHelper.toDate(endDate));
      else
           csUpdate.setNull(5, java.sql.Types.DATE);
      csUpdate.setInt(6, stimPendingNo);
      csUpdate.execute();
      // Runs only after the update succeeds, so the XML carries the newly assigned pending number.
      setSchedulerXML(stimPendingNo);
      response.setStatusCode(0);
    } catch (SQLException e) {
      e.printStackTrace();
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    } catch (ParseException e) {
      e.printStackTrace();
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    } finally {
      // Both statements are released whether the calls succeed or fail.
      if(csUpdate != null) ConnectionFactory.cleanUp(csUpdate, null);
      if(stmtAssignId!=null) ConnectionFactory.cleanUp(stmtAssignId, null);
    }
  }

  /**
   * makes us quit in case we have end date = start date
   * @param object Element
   * @return boolean
   */
  private boolean quit(Element object) throws SQLException {
    LOG.debug("Entering quit...");
    Element    startDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]");
    Element      endDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_END_DATE\"]");
    // Falls back to DAYTIME and END_DATE when the object has no OBJECT_START_DATE or
    // OBJECT_END_DATE property.
    if (startDate == null) startDate = (Element) object.selectSingleNode("property[@name=\"DAYTIME\"]");
    if (endDate == null) endDate = (Element) object.selectSingleNode("property[@name=\"END_DATE\"]");
    String sDate = startDate.attributeValue("datavalue");
    String eDate = endDate != null ? endDate.attributeValue("datavalue") : null;
    LOG.debug("Found:\nstart date: " + sDate + "\nEnd date: " + eDate);
    // Compares the raw strings, so the same date written in two formats counts as different, and a
    // missing end date never matches.
    if (sDate.equals(eDate)) return true;
   return false;
  }

  /**
   * Escapes a value for use inside an XML attribute; null stays "null".
   */
  private static String escapeXml(String value) {
    // A null becomes the literal text "null" in the attribute.
    if (value == null) return "null";
    // The ampersand is replaced first so the entities added afterwards are not escaped again; for
    // example a<b becomes a&lt;b.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Sets the xml stuff in the Event, so we can trigger the scheduler
   */
   private void setSchedulerXML(int stimPendingNo) {
      try{
        String funcArea = CreateScheduleAction.getFunctionalAreaId("REVN");
        String xml = null;
        // Without a split key change, only the cascade calculation is scheduled, through
        // CreateScheduleAction.
        if (!skMod) {
          xml = "         <action class=\"com.ec.frmw.scheduler.action.CreateScheduleAction\"> ";
          xml += "             <arg name=\"job\" value=\"UpdateStreamItem\" valuetype=\"constant\"/> \r\n";
          xml += "             <arg name=\"group\" value=\"" + funcArea + "\" valuetype=\"constant\"/> \r\n";
          xml += ""
              + "             <action "
              + "name=\"REVN_CascadeCalculation\" "
              + "isolated_tx=\"true\" "
              + "description=\"Runs the stream item cascade for a set of pending changes\" "
              + "execorder=\"2\"> ";
          xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
          xml += "                   <arg name=\"USER_ID\" value=\"" + escapeXml(userId) + "\" /> ";
          xml += "             </action> ";
          xml += "        </action> ";
        } else {
                    // With a split key change, a CreateTriggerAction wraps two actions, run by
                    // execorder: the split key update (1) and then the cascade calculation (2),
                    // both with the same pending number.
                    xml = "        <action class=\"com.ec.frmw.scheduler.action.CreateTriggerAction\"> ";
                    xml += "             <arg name=\"job\" value=\"UpdateStreamItem\" valuetype=\"constant\"/> \r\n";
                    xml += "             <arg name=\"group\" value=\"" + funcArea + "\" valuetype=\"constant\"/> \r\n";
                    xml += ""
                        + "             <action "
                        + "name=\"REVN_UpdateSplitKey\" "
                        + "isolated_tx=\"true\" "
                        + "description=\"Updates Quantity Split Keys\" "
                        + "execorder=\"1\"> ";
                    xml += "                   <arg name=\"BUSINESS_FUNCTION_URL\" value=\"" + escapeXml(businessFunctionUrl) + "\" /> ";
                    xml += "                   <arg name=\"DAYTIME\" value=\"" + escapeXml(daytime) + "\" /> ";
                    xml += "                   <arg name=\"SPLIT_KEY_ID\" value=\"" + escapeXml(splitKeyId) + "\" /> ";
                    xml += "                   <arg name=\"STREAM_ITEM_ID\" value=\"" + escapeXml(objectId) + "\" /> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "                   <arg name=\"USERID\" value=\"" + escapeXml(userId) + "\" /> ";
                    xml += "             </action> ";
                    xml += ""
                        + "             <action "
                        + "name=\"REVN_CascadeCalculation\" "
                        + "isolated_tx=\"true\" "
                        + "description=\"Runs the stream item cascade for a set of pending changes\" "
                        + "execorder=\"2\"> ";
                    xml += "                   <arg name=\"STIM_PENDING_NO\" value=\"" + stimPendingNo + "\" /> ";
                    xml += "                   <arg name=\"USER_ID\" value=\"" + escapeXml(userId) + "\" /> ";
                    xml += "             </action> ";
                    xml += "        </action> ";
                    }
        // The text has one outer action element, so it parses as a single document stored under
        // TRIGGER_ACTION_OBJECT for the scheduler.
        ue.setParameterObject("TRIGGER_ACTION_OBJECT" ,DocumentHelper.parseText(xml));
      } catch (DocumentException ex){
        // Parse, lookup and SQL errors here are only logged; the response status is not changed
        // and the event gets no trigger object.
        LOG.error(null,ex);
      } catch (NamingException ex){
        LOG.error(null,ex);
      } catch (SQLException ex){
        LOG.error(null,ex);
      }
   }


  /**
   * init
   *
   * @param ue UserEvent
   */
  public void init(UserEvent ue) throws UnableToMakeBusinessAction {
    // Stores the event that execute reads and that setSchedulerXML later updates with the trigger
    // XML.
    this.ue = ue;
  }
}
