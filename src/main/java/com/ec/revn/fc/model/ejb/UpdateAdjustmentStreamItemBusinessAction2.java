/*
 * Links an adjustment stream item to product setup rows, and unlinks it, using the create and
 * remove objects in an event's XML document. init stores the event and must run before execute,
 * which reads it. For each create object, execute runs two count queries as guards and then an
 * update that writes the stream item id into the setup row. For each remove object, it sets that
 * column to null. The statement and result set fields are shared by every step and closed in
 * finally blocks, and any failure sets status 2 with a message cut from the database error by
 * getORAMessage.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateAdjustmentStreamItemBusinessAction2  implements BusinessAction
 {
    
    /**
     * Event whose document drives execute. It stays null until init is called, so execute needs
     * init first.
     */
    protected UserEvent                                ue = null;
    
    private Logger                                     log = Logger.getLogger( UpdateAdjustmentStreamItemBusinessAction2.class );
                                                              
   
    private Element                                    elm = null;
    /**
     * Column of FCST_PRODUCT_SETUP that all three statements read or write. It is concatenated
     * into the SQL text because a column name cannot be a bound parameter.
     */
    String whichStreamId = "CPY_ADJ_STREAM_ITEM_ID";
    /**
     * Kept as fields rather than locals so each finally block can close whatever statement and
     * result set the current step left open.
     */
    PreparedStatement stmt = null;
    PreparedStatement update_stmt= null;
    ResultSet rset = null;
    
    
    
    /**
     * Handles every create object before any remove object, on the caller's connection, with no
     * commit here. Status starts at 0 and becomes 2 on the first rejected or failed object. Later
     * successes do not reset it, and the text holds the last message set.
     */
    public Object execute(Connection con) throws BusinessActionExecuteException 
    {
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode( 0 );
        
        Document document = ue.getDocument();
        
        // Objects are chosen by their status attribute, so objects with any other status are
        // ignored.
        List listCreate = document.selectNodes( "/data/object[@status = 'create']" );     
        List listRemove = document.selectNodes( "/data/object[@status = 'remove']" );      
        int noAdjStim = -1;
        int noInStim = -1;
        log.debug("whichStreamId_execute: " + whichStreamId);
        if( !listCreate.isEmpty() ) 
         {
          if ( log.isDebugEnabled())  log.debug( "listCreate.size() is: " + listCreate.size());
           Iterator iter = listCreate.iterator();
           
           while( iter.hasNext() ) 
           {
              Element object = (Element) iter.next();
              // Each property is a child element matched by its name attribute, and the statements
              // below read its value from the datavalue attribute.
              Element object_id =  (Element)  object.selectSingleNode("property[@name=\"OBJECT_ID\"" + "]");   
              Element product_collection_type =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_COLLECTION_TYPE\"" + "]");   
              Element product_id =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_ID\"" + "]");   
              Element stream_item_id =  (Element)  object.selectSingleNode("property[@name=\"" + whichStreamId + "\"]"); 
              
             
              // An object missing any of the three key properties is skipped without changing the
              // status.
              if ( object_id != null && product_collection_type != null && product_id != null )
               { 
                
                 try 
                  {
                 //check for any duplication:
                   
                   String statement =  " SELECT Count(*) NO_ROWS FROM FCST_PRODUCT_SETUP WHERE OBJECT_ID = ? AND PRODUCT_ID = ? AND PRODUCT_COLLECTION_TYPE = ? AND " +
                          whichStreamId + " IS NOT NULL";
                   
                   log.debug( "Statment: " + statement);
                   
                   // Counts setup rows for this key whose adjustment column is already filled.
                   // COUNT(*) with no GROUP BY yields exactly one row, so the loop reads one
                   // value.
                   stmt = con.prepareStatement( statement);
                   stmt.setString( 1, object_id.attributeValue( "datavalue" ) );
                   stmt.setString( 2, product_id.attributeValue( "datavalue" ) );
                   stmt.setString( 3, product_collection_type.attributeValue( "datavalue" ) );
                   rset  = stmt.executeQuery();                   
                     while (rset.next()) 
                      {
                       noAdjStim = rset.getInt("NO_ROWS");
                      }
                   // For example, if the setup row already holds an id, the count is 1 and the
                   // object is rejected with status 2 before any update.
                   if ( noAdjStim >= 1  )
                    {
                     response.setText("Cannot insert more than 1 Adjustment Stream Item");
                     response.setStatusCode( 2 );
                     // The continue still runs the finally block, so the statement and result set
                     // are closed before the next object.
                     continue;
                    }
                  
                   //Check if the adjustment stream item already exists in FCST_MEMBER...
                  
                   log.debug(whichStreamId +": " + stream_item_id);
                   // Without a stream item property there is nothing to write, so the object
                   // passes the first guard but no update runs.
                   if ( stream_item_id == null )
                     continue;
                 if ( stream_item_id != null )
                  {
                   String sIsInStim = " SELECT COUNT(*) NO_ADJ_ROWS FROM FCST_MEMBER WHERE OBJECT_ID = ? AND "
                         + "PRODUCT_ID = ? AND MEMBER_TYPE = 'FIELD_PRODUCT' AND STREAM_ITEM_ID = ?";
                  
                   
                   log.debug( "sIsInStim: " + sIsInStim);
                  
                   // Closes the first query's statement and result set before the fields are
                   // reused for the second query.
                   ConnectionFactory.cleanUp(stmt, rset);
                   stmt = con.prepareStatement( sIsInStim  );
                   stmt.setString( 1 , object_id.attributeValue( "datavalue" ) );
                   stmt.setString( 2 , product_id.attributeValue( "datavalue" ) );
                   stmt.setString( 3 , stream_item_id.attributeValue( "datavalue" ) );
                                   
                  rset  = stmt.executeQuery();                   
                   while (rset.next()) 
                    {
                     noInStim = rset.getInt("NO_ADJ_ROWS");
                    }
                 
                   // An id that is already a FIELD_PRODUCT member in FCST_MEMBER for the same
                   // object and product is refused as an adjustment item.
                   if ( noInStim > 0 )
                     {
                      response.setText("Adjustment Stream item is already a stream item");
                      response.setStatusCode( 2 );
                      continue;
                     } 
                  }
                 
                   
                   // Reached only when both guards pass. Updates every setup row matching the
                   // three keys; if none match, zero rows change and nothing is reported.
                   String update_sql = "update FCST_PRODUCT_SETUP set " + whichStreamId + " = ? "+
                   " where OBJECT_ID = ?" +
                   " and PRODUCT_ID = ?" +
                   " and PRODUCT_COLLECTION_TYPE = ?";
                   update_stmt = con.prepareStatement(update_sql);
                   update_stmt.setString( 1, stream_item_id.attributeValue( "datavalue"));                   
                   update_stmt.setString( 2 , object_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 3 , product_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 4 , product_collection_type.attributeValue( "datavalue" ) );
                   
                   update_stmt.executeUpdate();                    
                   
                   
                   log.info("Updated stream item id with sql:" + update_sql);                  
                  } catch (SQLException sqle)
                  {
                   log.info("Fail update: " +sqle.getMessage(), sqle);                   
                   response.setStatusCode( 2 );                   
                   // The response text is only the slice that getORAMessage extracts, so it is
                   // null when the message holds fewer than two ORA- codes.
                   response.setText( getORAMessage( sqle.getMessage() ) );
                  } catch (Exception e)
                  {
                   log.info("Fail update: " +e.getMessage(), e);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( e.getMessage() ) );
                  }
                 finally 
                  {    
                   // Runs on success, failure and continue alike. The update statement is closed
                   // on its own because it has no result set.
                   ConnectionFactory.cleanUp(stmt, rset);
                   ConnectionFactory.cleanUp(update_stmt, null);                    
                  }
                 
               }
               
              
                           
           }
          
          }
         
        // Removals run after all creates, so a create and a remove for the same key in one
        // document leave the column cleared.
        if( !listRemove.isEmpty() ) 
         {
          if ( log.isDebugEnabled())  log.debug( "listRemove.size() is: " + listRemove.size());
           Iterator iter = listRemove.iterator();
         
           while( iter.hasNext() ) 
            {
              Element object = (Element) iter.next();
              Element object_id =  (Element)  object.selectSingleNode("property[@name=\"OBJECT_ID\"" + "]");   
              Element product_collection_type =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_COLLECTION_TYPE\"" + "]");   
              Element product_id =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_ID\"" + "]");   
              Element stream_item_id =  (Element)  object.selectSingleNode("property[@name=\"" + whichStreamId + "\"]");
             
              if ( object_id != null && product_collection_type != null && product_id != null )
               { 
                
                  try 
                   {
                                      
                    String update_sql = "update FCST_PRODUCT_SETUP set " + whichStreamId + " = ? "+
                    " where OBJECT_ID = ?" +
                    " and PRODUCT_ID = ?" +
                    " and PRODUCT_COLLECTION_TYPE = ?";
                   update_stmt = con.prepareStatement(update_sql);
                   // Binding null clears the adjustment column, whatever id it held.
                   update_stmt.setString( 1, null);
                   update_stmt.setString( 2 , object_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 3 , product_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 4 , product_collection_type.attributeValue( "datavalue" ) );            
                  
                   update_stmt.executeUpdate();                    
                                     
                   log.info("Removed stream item id with sql:" + update_sql);                  
                  } catch (SQLException sqle)
                  {
                   log.info("Fail remove: " +sqle.getMessage(), sqle);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( sqle.getMessage() ) );
                  } catch (Exception e)
                  {
                   log.info("Fail remove: " +e.getMessage(), e);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( e.getMessage() ) );
                  }
                 finally 
                  {    
                   ConnectionFactory.cleanUp(stmt, rset);
                   ConnectionFactory.cleanUp(update_stmt, null);                    
                  }
                
                
              }

            }
         }
        
        
       // Returned even when objects failed, so callers must check the status code. 0 means no
       // object was rejected and no statement failed.
       return response;
    }
    
     @Override
     public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
         // Only stores the event, with no validation here.
         this.ue = userEvent;
    }
    
    
    /**
     * Look for oracle messages amongs all the messages.
     * 
     * @param error The error message table
     * 
     * @return The message returned, that is a real raw oracle message.
     */
    public String getORAMessage(String error)
    {
        // Stays null unless at least two ORA- codes are found, so null input, or a message with
        // one code or none, returns null.
        String msg = null;
        if (log.isDebugEnabled()) log.debug("Lookup ora messages if any. " + error);

        if (error == null)
        {
            log.warn("The error message is null");
        }
        else
        {
            // Line breaks become spaces so the slice between codes is a single line of text.
            error = error.replace('\n', ' ');
            error = error.replace('\r', ' ');
            if (log.isDebugEnabled()) log.debug("One whole line error: " + error);

            boolean isExit = false;
            int start = 0;
            int prev_ora = 0;
              do
              {
               // Searches from start, which is moved past the first code so that the next match is
               // a later one.
               int pos = error.indexOf("ORA-", start);
               if(pos >= 0 )
               {
                  // The match plus the characters after it, up to 9 in total and clipped at the
                  // string's end, used only for the debug log.
                  String oraNo = error.substring( pos, Math.min( pos + 9, error.length() ) );
                  if (log.isDebugEnabled()) log.debug( "oraNo: " + oraNo );
                  if ( prev_ora > 0 )
                   {
                    msg = error.substring( prev_ora, pos );
                    isExit = true;
                    break;
                   }
                  else
                   {  
                    // prev_ora marks the text just after the first code's nine characters, and
                    // start skips one more character past it.
                    prev_ora = pos + 9;
                    start = prev_ora + 1;                
                   }
               }
               else
               {
                  // No further code ends the loop, and msg stays null if only one code was found.
                  isExit = true;
               }
              } while( !isExit ); 
        }
        
        if (log.isDebugEnabled()) log.debug("Message returned. " + msg);
          
        return msg;
    }
 }
