/*
 * Writes an adjustment stream item id into product setup rows, and clears it again, driven by the
 * create and remove objects of an event's XML document. init keeps the event, and execute reads
 * it, so init must be called first. Each create object passes two count checks, one against the
 * setup table and one against FCST_MEMBER, before an update sets the id. Each remove object nulls
 * the same column. The statement and result set are fields shared by these steps and closed in
 * finally blocks, and failures set status 2 with text extracted by getORAMessage.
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

public class UpdateAdjustmentStreamItemBusinessAction3  implements BusinessAction
 {
    
    /**
     * Source of the document that execute walks. It is null until init assigns it.
     */
    protected UserEvent                                ue = null;
    
    private static final Logger                                     LOG = Logger.getLogger( UpdateAdjustmentStreamItemBusinessAction3.class );
                                                              
   
    private Element                                    elm = null;
    /**
     * Setup column that the count check and both updates use. It is joined into the SQL string
     * because column names cannot be passed as bind parameters.
     */
    String whichStreamId = "FULL_ADJ_STREAM_ITEM_ID";
    /**
     * Held as fields so each finally block can close the statement and result set left by
     * whichever step ran last.
     */
    PreparedStatement stmt = null;
    PreparedStatement update_stmt= null;
    ResultSet rset = null;
    
    
    
    /**
     * Processes all create objects first, then all remove objects, using the given connection
     * without committing. Status is 0 unless some object is rejected or fails, and it then stays
     * 2. The text keeps only the last message written.
     */
    public Object execute(Connection con) throws BusinessActionExecuteException 
    {
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode( 0 );
        
        Document document = ue.getDocument();
        
        // Selection is by the status attribute alone, so objects marked otherwise are not touched.
        List listCreate = document.selectNodes( "/data/object[@status = 'create']" );     
        List listRemove = document.selectNodes( "/data/object[@status = 'remove']" );      
        int noAdjStim = -1;
        int noInStim = -1;
      
        if( !listCreate.isEmpty() ) 
         {
          if ( LOG.isDebugEnabled())  LOG.debug( "listCreate.size() is: " + listCreate.size());
           Iterator iter = listCreate.iterator();
           
           while( iter.hasNext() ) 
           {
              Element object = (Element) iter.next();
              // Properties are found by their name attribute, and their values come from the
              // datavalue attribute when bound below.
              Element object_id =  (Element)  object.selectSingleNode("property[@name=\"OBJECT_ID\"" + "]");   
              Element product_collection_type =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_COLLECTION_TYPE\"" + "]");   
              Element product_id =  (Element)  object.selectSingleNode("property[@name=\"PRODUCT_ID\"" + "]");   
              Element stream_item_id =  (Element)  object.selectSingleNode("property[@name=\"" + whichStreamId + "\"]"); 
              
             
              // Objects lacking OBJECT_ID, PRODUCT_COLLECTION_TYPE or PRODUCT_ID are passed over
              // silently.
              if ( object_id != null && product_collection_type != null && product_id != null )
               { 
                
                 try 
                  {
                 //check for any duplication:
                   
                   String statement =  " SELECT Count(*) NO_ROWS FROM FCST_PRODUCT_SETUP WHERE OBJECT_ID = ? AND PRODUCT_ID = ? AND PRODUCT_COLLECTION_TYPE = ? AND " +
                          whichStreamId + " IS NOT NULL";
                   
                   LOG.debug( "Statment: " + statement);
                   
                   // Counts setup rows for this key whose adjustment column is not null. A
                   // COUNT(*) without grouping returns one row, so one value is read.
                   stmt = con.prepareStatement( statement);
                   stmt.setString( 1, object_id.attributeValue( "datavalue" ) );
                   stmt.setString( 2, product_id.attributeValue( "datavalue" ) );
                   stmt.setString( 3, product_collection_type.attributeValue( "datavalue" ) );
                   rset  = stmt.executeQuery();                   
                     while (rset.next()) 
                      {
                       noAdjStim = rset.getInt("NO_ROWS");
                      }
                   // For example, if the key's row already holds an id, the count is 1 and the
                   // object is refused with status 2 instead of being overwritten.
                   if ( noAdjStim >= 1  )
                    {
                     response.setText("Cannot insert more than 1 Adjustment Stream Item");
                     response.setStatusCode( 2 );
                     // Leaving through continue still runs the finally block, which closes the
                     // open statement and result set.
                     continue;
                    }
                  
                   //Check if the adjustment stream item already exists in FCST_MEMBER...
                  
                   LOG.debug(whichStreamId +": " + stream_item_id);
                   // An object with no stream item property passes the first check but is left
                   // without an update.
                   if ( stream_item_id == null )
                     continue;
                 if ( stream_item_id != null )
                  {
                   String sIsInStim = " SELECT COUNT(*) NO_ADJ_ROWS FROM FCST_MEMBER WHERE OBJECT_ID = ? AND "
                         + "PRODUCT_ID = ? AND MEMBER_TYPE = 'FIELD_PRODUCT' AND STREAM_ITEM_ID = ?";
                  
                   
                   LOG.debug( "sIsInStim: " + sIsInStim);
                  
                   // Releases the first query's resources before the same fields are reused for
                   // the membership query.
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
                 
                   // The id is refused if it is already a FIELD_PRODUCT member in FCST_MEMBER for
                   // this object and product.
                   if ( noInStim > 0 )
                     {
                      response.setText("Adjustment Stream item is already a stream item");
                      response.setStatusCode( 2 );
                      continue;
                     } 
                  }
                 
                   
                   // Reached only after both checks pass. Every setup row with the three keys gets
                   // the id; no match means no change and no error.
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
                   
                   
                   LOG.info("Updated stream item id with sql:" + update_sql);                  
                  } catch (SQLException sqle)
                  {
                   // Any SQL failure sets status 2, and the text is whatever slice getORAMessage
                   // returns, possibly null.
                   LOG.info("Fail update: " +sqle.getMessage(), sqle);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( sqle.getMessage() ) );
                  } catch (Exception e)
                  {
                   LOG.info("Fail update: " +e.getMessage(), e);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( e.getMessage() ) );
                  }
                 finally 
                  {    
                   // Runs after success, failure or continue. The update statement has no result
                   // set, so it is closed on its own.
                   ConnectionFactory.cleanUp(stmt, rset);
                   ConnectionFactory.cleanUp(update_stmt, null);                    
                  }
                 
               }
               
              
                           
           }
          
          }
         
        // Because removals follow all creates, a key that is both created and removed in one
        // document ends with the column null.
        if( !listRemove.isEmpty() ) 
         {
          if ( LOG.isDebugEnabled())  LOG.debug( "listRemove.size() is: " + listRemove.size());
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
                   // A null bind clears the adjustment column regardless of its current value.
                   update_stmt.setString( 1, null);
                   update_stmt.setString( 2 , object_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 3 , product_id.attributeValue( "datavalue" ) );
                   update_stmt.setString( 4 , product_collection_type.attributeValue( "datavalue" ) );            
                  
                   update_stmt.executeUpdate();                    
                                     
                   LOG.info("Removed stream item id with sql:" + update_sql);                  
                  } catch (SQLException sqle)
                  {
                   LOG.info("Fail remove: " +sqle.getMessage(), sqle);                   
                   response.setStatusCode( 2 );                   
                   response.setText( getORAMessage( sqle.getMessage() ) );
                  } catch (Exception e)
                  {
                   LOG.info("Fail remove: " +e.getMessage(), e);                   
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
       // Returned whether or not objects failed. The caller tells the outcome by the status code,
       // 0 or 2.
       return response;
    }
    
     @Override
     public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
         // Just keeps the event for execute, without checking it.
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
        // Remains null unless two ORA- codes occur, so a null input, or a message with a single
        // code, yields null.
        String msg = null;
        if (LOG.isDebugEnabled()) LOG.debug("Lookup ora messages if any. " + error);

        if (error == null)
        {
            LOG.warn("The error message is null");
        }
        else
        {
            // Carriage returns and newlines become spaces so the extracted slice is one line.
            error = error.replace('\n', ' ');
            error = error.replace('\r', ' ');
            if (LOG.isDebugEnabled()) LOG.debug("One whole line error: " + error);

            boolean isExit = false;
            int start = 0;
            int prev_ora = 0;
              do
              {
               // start moves past the first code so this search finds a later one.
               int pos = error.indexOf("ORA-", start);
               if(pos >= 0 )
               {
                  // Up to 9 characters from the match, clipped to the string length, used only in
                  // the debug log.
                  String oraNo = error.substring( pos, Math.min( pos + 9, error.length() ) );
                  if (LOG.isDebugEnabled()) LOG.debug( "oraNo: " + oraNo );
                  if ( prev_ora > 0 )
                   {
                    msg = error.substring( prev_ora, pos );
                    isExit = true;
                    break;
                   }
                  else
                   {  
                    // prev_ora points just past the first code's nine characters, and the next
                    // search starts one character after that.
                    prev_ora = pos + 9;
                    start = prev_ora + 1;                
                   }
               }
               else
               {
                  // With no further code the loop stops, leaving msg null if only one code
                  // appeared.
                  isExit = true;
               }
              } while( !isExit ); 
        }
        
        if (LOG.isDebugEnabled()) LOG.debug("Message returned. " + msg);
          
        return msg;
    }
 }
