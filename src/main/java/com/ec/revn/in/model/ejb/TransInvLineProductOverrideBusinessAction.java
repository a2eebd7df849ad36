/*
 * Applies a client's removal and modification requests to TRANS_INV_LI_PR_OVER rows, each
 * identified by object id, line tag, product id, cost type and daytime read from the object's
 * properties. execute first deletes each object marked 'remove', one at a time. For objects marked
 * 'modify' it turns each modified property into a one-column update, groups identical SQL into
 * batches, and runs the batches after all objects are read. Processed objects and properties are
 * marked 'unchanged' in the same request document, and SQL or IO failures are reported through the
 * returned response with status code 2. init must be called before execute, since execute reads
 * the stored event.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * Title: TransInvLineProductOverrideBusinessAction
 * 
 * Description: used for deleting and updating the TRANS_INV_LI_PR_OVER table
 * 
 */
public class TransInvLineProductOverrideBusinessAction implements BusinessAction{
  
  private static final Logger LOG = Logger.getLogger(TransInvLineProductOverrideBusinessAction.class);
  /**
   * Set by init; execute reads both the document and the user principal from it.
   */
  protected UserEvent ue = null;

  /**
   * Cols and Attrs are paired by position: a property name is looked up in Attrs and its ordinal
   * picks the column in Cols, so both enums must keep the same length and order.
   */
  enum Cols{EXEC_ORDER,QTY_EXEC_ORDER,VALUE_METHOD,PRORATE_DIM_TO_PROD_ID,TRANS_DEF_DIMENSION,QTY_EXTRACT_TYPE,QTY_EXTRACT_TAG,PRICE_INDEX,QTY_SOURCE_METHOD,VAL_EXTRACT_TYPE,VAL_EXTRACT_TAG,END_DATE,SEQ_NO};
  enum Attrs{VAL_EXEC_ORDER,EXEC_ORDER,VALUE_METHOD,PRORATE_DIM_TO_PROD_ID,TRANS_DEF_DIMENSION,QTY_EXTRACT_TYPE,QTY_EXTRACT_TAG,PRICE_INDEX_ID,QTY_SOURCE_METHOD,VAL_EXTRACT_TYPE,VAL_EXTRACT_TAG,END_DATE,SEQ_NO};
  
  @Override
  public Object execute(Connection con) throws BusinessActionExecuteException{
    UserEventResponse response = new UserEventResponse();
    PreparedStatement ps = null;
    // Keyed by the full update SQL, so each distinct target column gets one prepared statement
    // that collects rows as a batch; the LinkedHashMap runs the batches in the order their columns
    // were first seen.
    Map<String, PreparedStatement> updates = new LinkedHashMap<String, PreparedStatement>();
    // Written as last_updated_by on every update.
    String user = ECSessionContext.getUserId(ue.getUserPrincipal());
    try{
      Document document = ue.getDocument();
      if(LOG.isDebugEnabled()){
        LOG.debug("\n"+XMLFormatHelper.toXml(document));
      }
      List deleteList = document.selectNodes("/data/object[@status = 'remove']");
      List modifyList = document.selectNodes("/data/object[@status = 'modify']");
      
      // Key values are shared by both loops and overwritten for every object.
      String objectId= null,lineTag = null,productId = null,costType = null,daytime = null;

      if(deleteList != null && !deleteList.isEmpty()){
        Iterator iter = deleteList.iterator();
        while(iter.hasNext()){
          Element object = (Element)iter.next();
          /**
           * Get the UniqueID attributes
           */
          objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
          lineTag = ((Element)object.selectSingleNode("property[@name=\"LINE_TAG\"]")).attributeValue("datavalue");
          productId = ((Element)object.selectSingleNode("property[@name=\"PRODUCT_ID\"]")).attributeValue("datavalue");
          costType = ((Element)object.selectSingleNode("property[@name=\"COST_TYPE\"]")).attributeValue("datavalue");
          daytime = ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
          /**
           * Build delete statements
           */
          String sql = "delete trans_inv_li_pr_over where object_id = ? "+
            "and tag = ? "+
            "and product_id = ? "+
            "and cost_type = ? "+
            "and daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
          /**
           * Execute delete statement
           */
          if(LOG.isDebugEnabled()){
            LOG.debug("Executing delete statement:\n"+sql);
          }
          // The delete SQL never varies, so one statement is prepared for the first removed object
          // and rebound for each later one.
          if(ps==null){
            ps = con.prepareStatement(sql);
          }
          ps.setString(1, objectId);
          ps.setString(2, lineTag);
          ps.setString(3, productId);
          ps.setString(4, costType);
          ps.setString(5, daytime);
          int res = ps.executeUpdate();
          // Zero rows means no matching override; the text is set but the status code is left
          // alone and later objects are still processed.
          if(res == 0){
            response.setText("Override not present on selected");
          } 
          object.addAttribute("status","unchanged");
        }
      }

      if(modifyList != null && !modifyList.isEmpty()){
        Iterator iter = modifyList.iterator();
        while(iter.hasNext()){
          Element object = (Element)iter.next();
          /**
           * Get the UniqueID attributes
           */
          objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
          lineTag = ((Element)object.selectSingleNode("property[@name=\"LINE_TAG\"]")).attributeValue("datavalue");
          productId = ((Element)object.selectSingleNode("property[@name=\"PRODUCT_ID\"]")).attributeValue("datavalue");
          costType = ((Element)object.selectSingleNode("property[@name=\"COST_TYPE\"]")).attributeValue("datavalue");
          daytime = ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
          /**
           * Build update statement
           */
          Iterator pIt = object.elements().iterator();
          while(pIt.hasNext()){
            Element prop = (Element)pIt.next();
            String name = prop.attributeValue("name");
            String status = prop.attributeValue("status");
            String val = prop.attributeValue("datavalue");
            String colName = null;
            String setLine = null;
            // Only properties flagged 'modify' become updates and names ending in _POPUP are
            // skipped; any other name must be an Attrs constant or valueOf throws
            // IllegalArgumentException.
            if("modify".equals(status)&&name!=null&&!name.endsWith("_POPUP")){
              // Example: PRICE_INDEX_ID has ordinal 7 in Attrs and Cols ordinal 7 is PRICE_INDEX,
              // while VAL_EXEC_ORDER at ordinal 0 maps to EXEC_ORDER.
              colName = Cols.values()[Attrs.valueOf(name).ordinal()].name();
              // END_DATE is the only Cols name that matches, so its value is parsed with to_date
              // while every other column takes the string as bound.
              if((colName.indexOf("DATE") > -1)||(colName.indexOf("DAYTIME") > -1)){
                setLine = "set "+colName+" = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ";
              } else{
                setLine = "set "+colName+" = ?, ";
              }
              String upd = "update trans_inv_li_pr_over "+
                setLine+
                "last_updated_by = ? "+
                "where object_id = ? "+
                "and tag = ? "+
                "and product_id = ? "+
                "and cost_type = ? "+
                "and daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
              /**
               * Add the update statement to the batch
               */
              PreparedStatement updStmt = updates.get(upd);
              if(updStmt==null){
                updStmt = con.prepareStatement(upd);
                updates.put(upd, updStmt);
              }
              updStmt.setString(1, val);
              updStmt.setString(2, user);
              updStmt.setString(3, objectId);
              updStmt.setString(4, lineTag);
              updStmt.setString(5, productId);
              updStmt.setString(6, costType);
              updStmt.setString(7, daytime);
              updStmt.addBatch();
            }
            // Every child element is marked unchanged, whether or not it produced an update.
            prop.addAttribute("status","unchanged");
          }
          object.addAttribute("status","unchanged");
        }
        // Batches run only after all modified objects are collected, so deletes always reach the
        // database before any update.
        for(PreparedStatement updStmt : updates.values()){
          updStmt.executeBatch();
        }
      }
    }catch(SQLException e){
      // Every failure uses status code 2 and the ERR-00001 prefix, replacing any earlier "Override
      // not present" text.
      LOG.warn("Delete failed ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      e.printStackTrace();
    }catch(IOException e){
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      e.printStackTrace();
    }finally{
      // Statements are closed here on success and failure alike; an error while closing overwrites
      // the response text.
      try{
        if(ps!=null){
          ps.close();
        }
        for(PreparedStatement updStmt : updates.values()){
          updStmt.close();
        }
      }catch(SQLException e){
        LOG.warn("Failed update ");
        response.setStatusCode(2);
        response.setText("ERR-00001: " + e.getMessage());
        e.printStackTrace();
        
      }
    }
    return response;
  }

  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction{
    ue = userEvent;
  }
};
