/*
 * Applies the relation changes carried in a user event document to the database by calling stored
 * procedures of EcDp_Objects over the caller's connection. init must run first to store the event.
 * execute then reads the document's object elements in three passes: creates first, removes second
 * and modifies last. Each pass collects named property values and passes them to the matching
 * procedures, with the session user on every write call. The 'Use system' text is turned into -1,
 * 0 or 1 by getUseSystemInt before it is stored as a relation attribute. An SQL, parse or number
 * failure stops the remaining work and yields status 2 with a message; otherwise the status is 0.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This BA takes the objects of the user event document and creates, removes
 * or modifies the corresponding object relations through the EcDp_Objects package.
 */
public class BalanceRelationBusinessAction implements BusinessAction
{
  private static final Logger LOG = Logger.getLogger(BalanceRelationBusinessAction.class);

  //Member Vars
  protected UserEvent ue = null;


  /**
   * Processes the objects of the user event document.
   * This version of the code supports 
   * -insert of a relation and its 'Use system' attribute
   * -delete of a relation
   * -update of the 'Use system' attribute and the end date of a relation
   * @param conn  A connection to the database
   * @return Object  The UserEventResponse with the status of the operation
   */
   @Override
   public Object execute(Connection conn) throws BusinessActionExecuteException 
   {    
     // A single response is filled in on every path: status 0 if all three passes finish, status 2
     // with a text if one of the caught exceptions ends the run early.
     UserEventResponse response = new UserEventResponse();
     // Statements are declared outside the try so the finally block can release them whether
     // execute finishes or fails part way.
     CallableStatement callStmt = null;
     CallableStatement insertStmt = null;
     CallableStatement updateAttrStmt = null;
     // Never assigned, so the finally block passes null as the result set for all three cleanups.
     ResultSet rs = null;

     try
     {
       // select all objects with status 'create'
       Document document = ue.getDocument();
       // This user id is passed to every insert, attribute and delete call as the acting user.
       String user = ECSessionContext.getUserId(ue.getUserPrincipal());
       
       List listCreate = document.selectNodes("/data/object[@status = 'create']");
       int listCreateSize = listCreate.size();

       if(LOG.isDebugEnabled()) LOG.debug("-=: listCreateSize: "+listCreateSize);
        
       if(!listCreate.isEmpty())
       {
         // The values start empty, but attributeValue returns null for a missing attribute, so
         // later checks test both null and length.
         String from_id = "", to_id = "", role_name = "", start_date = "", end_date = "";
         String use_system = "", use_system_rev_text = "";
         String rel_object_id = null;
         int use_system_int = -1;
       
         // Prepared once and reused for every created object; only the parameters change per
         // iteration. Index 1 is the function's VARCHAR return, so the six inputs occupy indexes 2
         // to 7.
         insertStmt = conn.prepareCall("{?= call EcDp_Objects.insNewObjRel(?, ?, ?, ?, ?, ?)}");
         // Set up parameters
         insertStmt.registerOutParameter(1, Types.VARCHAR);
         
         // The start date stays a string and is converted inside the call with to_date, so
         // REL_START_DATE must be in year-month-day form, a literal T, then 24-hour time.
         updateAttrStmt = conn.prepareCall("{call EcDp_Objects.setObjRelAttrValue(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?, ?, ?, ?)}"); 
         		
         // iterate through the objects
         Iterator iter = listCreate.iterator();
         while (iter.hasNext()) {
           // Get an object
           Element object = (Element) iter.next();
           // Reset per object so a property missing from one object does not carry over the value
           // read for the previous object.
           from_id = ""; to_id = ""; role_name = ""; start_date = ""; end_date = "";
           use_system = ""; use_system_rev_text = "";
           // iterate through properties for the object
           Iterator pIt = object.elements().iterator();
           while(pIt.hasNext())
           {
             // Get the property and it's value
             Element prop = (Element) pIt.next();
             // Properties are matched by their name attribute, and the value is taken from
             // datavalue. An unknown name is ignored, and a repeated name keeps its last value.
             if("FROM_OBJECT_ID".equals(prop.attributeValue("name")))
               from_id = prop.attributeValue("datavalue");
             else if("TO_OBJECT_ID".equals(prop.attributeValue("name")))
               to_id = prop.attributeValue("datavalue"); 
             else if("ROLE_NAME".equals(prop.attributeValue("name")))
               role_name = prop.attributeValue("datavalue");
             else if("REL_START_DATE".equals(prop.attributeValue("name")))
               start_date = prop.attributeValue("datavalue");
             else if("REL_END_DATE".equals(prop.attributeValue("name")))
               end_date = prop.attributeValue("datavalue"); 
             else if("USE_SYSTEM".equals(prop.attributeValue("name"))) {
               use_system = prop.attributeValue("datavalue");
               // The revision text travels with the 'Use system' value and is passed as the last
               // argument of setObjRelAttrValue.
               use_system_rev_text = prop.attributeValue("datarevtext"); 
             }
           }
           
           if(LOG.isDebugEnabled())
           {
             LOG.debug("FROM_OBJECT_ID: "+from_id);
             LOG.debug("TO_OBJECT_ID: "+to_id);
             LOG.debug("ROLE_NAME: "+role_name);
             LOG.debug("START_DATE: "+start_date);
             LOG.debug("END_DATE: "+end_date);
             LOG.debug("USE_SYSTEM: "+use_system);
           }
           
           // create relation and fetch object id.
           insertStmt.setString(2, from_id);
           insertStmt.setString(3, to_id);
           insertStmt.setString(4, role_name);
           // An empty or absent date becomes SQL NULL. A non-empty date goes through
           // DateHelper.toDate, whose ParseException is caught below and turns into status 2.
           if(start_date != null && start_date.length() > 0) {
             insertStmt.setDate(5, DateHelper.toDate(start_date));
           } else {
             insertStmt.setNull(5, Types.DATE);
           }
           if(end_date != null && end_date.length() > 0) {
             insertStmt.setDate(6, DateHelper.toDate(end_date));
           } else {
             insertStmt.setNull(6, Types.DATE);
           }
           insertStmt.setString(7, user);
           
           if(LOG.isDebugEnabled())
             LOG.debug("-=: EcDp_Objects_insNewObjRel("+
                       from_id+", "+
                       to_id+", "+
                       role_name+", "+
                       start_date+", "+
                       end_date+")");
           insertStmt.execute();
           
           // The id returned by insNewObjRel identifies the new relation and becomes the first
           // argument of the attribute call that follows.
           rel_object_id = insertStmt.getString(1);
           if(LOG.isDebugEnabled()) LOG.debug("rel_object_id: "+rel_object_id);
           
           // set use system attribute for the relationship
           use_system_int = getUseSystemInt(use_system);
           updateAttrStmt.setString(1, rel_object_id);
           // Uses the same start date string as the relation, so the attribute is recorded from
           // the relation's start.
           updateAttrStmt.setString(2, start_date);
           updateAttrStmt.setString(3, "USE_SYSTEM");
           updateAttrStmt.setInt(4, use_system_int);
           updateAttrStmt.setString(5, "FALSE");
           updateAttrStmt.setNull(6, Types.VARCHAR);
           updateAttrStmt.setString(7, user);
           updateAttrStmt.setString(8, use_system_rev_text);
           
           if(LOG.isDebugEnabled())
             LOG.debug("-=: EcDp_Objects_setObjRelAttrValue("+
                       rel_object_id+", "+
                       start_date+", "+
                       "USE_SYSTEM, "+
                       use_system_int+", null, "+
                       user+", "+
                       use_system_rev_text+")");
           // Runs once per created object, right after its insert, so every new relation gets a
           // USE_SYSTEM attribute even when the document gave none (value 0).
           updateAttrStmt.execute(); 
         } 
       } 

       // select all objects with status 'remove'
       List listRemove = document.selectNodes("/data/object[@status = 'remove']");
       int listRemoveSize = listRemove.size();
       if(LOG.isDebugEnabled()) LOG.debug("-=:listRemoveSize: "+listRemoveSize);
             
       if(!listRemove.isEmpty())
       {
         String from_id = "", to_id = "", role_name = "";
         // Removal identifies a relation by the from object, to object and role name triple rather
         // than by a relation id.
         callStmt = conn.prepareCall("{call EcDp_Objects.delObjRel(?, ?, ?)}");

         // iterate through the objects
         Iterator iter = listRemove.iterator();
         while (iter.hasNext()) 
         {
           // Get an object
           Element object = (Element) iter.next();
           // Cleared per object for the same reason as in the create pass.
           from_id = ""; to_id = ""; role_name = "";
           // iterate through properties for the object
           Iterator pIt = object.elements().iterator();
           while(pIt.hasNext())
           {
             // Get the property and it's value
             Element prop = (Element) pIt.next();
             if("FROM_OBJECT_ID".equals(prop.attributeValue("name")))
               from_id = prop.attributeValue("datavalue");
             else if("TO_OBJECT_ID".equals(prop.attributeValue("name")))
               to_id = prop.attributeValue("datavalue"); 
             else if("ROLE_NAME".equals(prop.attributeValue("name")))
               role_name = prop.attributeValue("datavalue");
           }
           
           if(LOG.isDebugEnabled())
           {
             LOG.debug("FROM_OBJECT_ID: "+from_id);
             LOG.debug("TO_OBJECT_ID: "+to_id);
             LOG.debug("ROLE_NAME: "+role_name);
           }
           
           // remove relation
           callStmt.setString(1, from_id);
           callStmt.setString(2, to_id);
           callStmt.setString(3, role_name);
         
           if(LOG.isDebugEnabled())
             LOG.debug("-=: EcDp_Objects.delObjRel("+
                        from_id+", "+
                        to_id+", "+
                        role_name+")");
           // Each delete runs immediately; a failure here leaves earlier creates and removes
           // already executed on the connection.
           callStmt.execute();
         }
       }

       // select all objects with status 'modify'
       List listModify = document.selectNodes("/data/object[@status = 'modify']");
       int listModifySize = listModify.size();
       if(LOG.isDebugEnabled()) LOG.debug("-=:listModifySize: "+listModifySize);
        
       if(!listModify.isEmpty())
       {
         String object_id = "", start_date = "", end_date = "";
         String use_system = "", use_system_rev_text = "";
         String from_id = "", to_id = "";
         int use_system_int = -1;

         // iterate through the objects
         Iterator iter = listModify.iterator();
         while (iter.hasNext()) {
           // Get an object
           Element object = (Element) iter.next();
           // Modify objects carry both OBJECT_ID, used for the end date, and the from and to ids,
           // used to look up the relation for the attribute update.
           object_id = ""; start_date = ""; end_date = "";
           use_system = ""; use_system_rev_text = "";
           from_id = ""; to_id = "";
           // iterate through properties for the object
           Iterator pIt = object.elements().iterator();
           while(pIt.hasNext())
           {
             // Get the property and it's value
             Element prop = (Element) pIt.next();
             if("OBJECT_ID".equals(prop.attributeValue("name")))
               object_id = prop.attributeValue("datavalue");    
             else if("REL_END_DATE".equals(prop.attributeValue("name")))
               end_date = prop.attributeValue("datavalue");
             else if("USE_SYSTEM".equals(prop.attributeValue("name"))) {
               use_system = prop.attributeValue("datavalue"); 
               use_system_rev_text = prop.attributeValue("datarevtext"); 
             } else if("FROM_OBJECT_ID".equals(prop.attributeValue("name"))) {
               from_id = prop.attributeValue("datavalue"); 
             } else if("TO_OBJECT_ID".equals(prop.attributeValue("name"))) {
               to_id = prop.attributeValue("datavalue"); 
             } else if("REL_START_DATE".equals(prop.attributeValue("name"))) {
               start_date = prop.attributeValue("datavalue");
             }
           }
           
           if(LOG.isDebugEnabled())
           {
             LOG.debug("OBJECT_ID: "+object_id);
             LOG.debug("END_DATE: "+end_date);
             LOG.debug("START_DATE: "+start_date);
             LOG.debug("USE_SYSTEM: "+use_system);
             LOG.debug("USE_SYSTEM rev text: "+use_system_rev_text);
           }
           
           // Parsed before any database work for this object, so an invalid value aborts the run
           // before this object's lookup or update.
           use_system_int = getUseSystemInt(use_system);      
           // Finds the relation by the from and to pair only, without a role name.
           PreparedStatement pstmt = conn.prepareCall("select object_id from objects_relation where from_object_id = ? and to_object_id = ?");
           ResultSet resultSet = null;
           String rel_object_id = null;
           try {
             pstmt.setString(1, from_id);
             pstmt.setString(2, to_id);
             resultSet = pstmt.executeQuery();    
           
             // If several relations match, the loop keeps the id of the last row read. If none
             // match, rel_object_id stays null and is passed to the attribute call as null.
             while (resultSet.next()) {
               rel_object_id = resultSet.getString(1);
               if(LOG.isDebugEnabled()) LOG.debug("rel_object_id: "+rel_object_id);
             }
           } finally {
             // Released in its own finally so the lookup statement does not outlive this iteration
             // even when the query fails.
             ConnectionFactory.cleanUp(null, pstmt, resultSet);
           }
           
           // set the use_system_int in the relation
           if (callStmt != null) callStmt.close();
           callStmt = conn.prepareCall("{call EcDp_Objects.setObjRelAttrValue(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?, ?, ?, ?)}");
           callStmt.setString(1, rel_object_id);
           callStmt.setString(2, start_date);
           callStmt.setString(3, "USE_SYSTEM");
           callStmt.setInt(4, use_system_int);
           // Arguments 5 and 6 are the literal "FALSE" and a VARCHAR null, the same as in the
           // create pass.
           callStmt.setString(5, "FALSE");
           callStmt.setNull(6, Types.VARCHAR);
           callStmt.setString(7, user);
           callStmt.setString(8, use_system_rev_text);
           callStmt.execute();
          
           if(LOG.isDebugEnabled())
             LOG.debug("-=: EcDp_Objects_setObjRelAttrValue("+
                       rel_object_id+", "+
                       start_date+", "+
                       "USE_SYSTEM, "+
                       use_system_int+")");
          
           // The end date is changed only when OBJECT_ID was supplied. With OBJECT_ID but an empty
           // REL_END_DATE, the end date is set to NULL.
           if(object_id != null && object_id.length() > 0)
           {
             // The attribute statement is closed here, and the end-date statement left in callStmt
             // is released by the finally block or the next iteration.
             callStmt.close();
             callStmt = conn.prepareCall("{call EcDp_Objects.setObjRelEndDate(?,?)}");
           
             callStmt.setString(1, object_id);   
          
             if(end_date != null && end_date.length() > 0) {
               callStmt.setDate(2, DateHelper.toDate(end_date));
             } else {
               callStmt.setNull(2, Types.DATE);
             }         
      
             if(LOG.isDebugEnabled())
               LOG.debug("-=: EcDp_Objects.setObjRelEndDate("+object_id+", "+end_date+")");
           
             callStmt.execute();
           }
         }  
       } // objects list not empty
      
      // Reached only when all three passes complete without an exception.
      response.setStatusCode(0);
     }
     catch (SQLException e)
     {
       LOG.warn("Failed update ");
       // Status 2 marks failure for all three caught exception types; only the SQL case adds the
       // driver message and prints a stack trace.
       response.setStatusCode(2);
       response.setText("ERR-00001: " + e.getMessage());
       e.printStackTrace();
     } catch (NumberFormatException nfe) {
       LOG.warn("Failed update ");
       response.setStatusCode(2);
       // NumberFormatException comes from getUseSystemInt, for non-numeric text or values outside
       // -1 to 1.
       response.setText("Entered 'Use system' value not valid.");     
     } catch (ParseException pe) {
       LOG.warn("Failed update ");
       response.setStatusCode(2);
       response.setText("ERR-00001: " + pe.getMessage()); 
     } finally 
     {
       // Runs on success and on failure, releasing whichever of the three call statements were
       // created.
       ConnectionFactory.cleanUp(null, callStmt, rs);
       ConnectionFactory.cleanUp(null, insertStmt, rs); 
       ConnectionFactory.cleanUp(null, updateAttrStmt, rs); 
     }
     return response;
  }


  /**
   * Verify the string value entered for 'Use system' and if it is valid then returns a
   * integer value for the string value.
   * @param use_system String 'Use system' value
   * @return int Integer of 'Use system' value if valid
   */
  private int getUseSystemInt(String use_system) {
    // Null or empty input gives 0, so a missing 'Use system' property is stored as 0.
    int use_system_int = 0;
    if(use_system != null && use_system.length() > 0) {
      // Integer.parseInt throws NumberFormatException for text such as "yes". For example, "1"
      // gives 1 and "-1" gives -1.
      use_system_int = Integer.parseInt(use_system);
      
      // Only -1, 0 and 1 are accepted. For example, "2" parses and then is rejected here with the
      // same exception type as a parse failure.
      if(use_system_int < -1 || use_system_int > 1)
        throw new NumberFormatException();
    }
    return use_system_int;
  }

  /**
   * Standard init load method
   * member vars are instantiated.
   * @param userEvent UserEvent Contains document and identifier objects
   */
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    // Only stores the event; the document is read later in execute.
    ue = userEvent;
    
    if (LOG.isDebugEnabled())
    {
      try
      {
        // The document is serialized only when debug logging is on, so the IOException path, and
        // the resulting UnableToMakeBusinessAction, can occur only in debug mode.
        LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
      }
      catch (IOException e)
      {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    }
  }  
}
