/*
 * Applies a client's edits to contract text items, reading them from the XML document of the user
 * event stored by init, so init must run before execute. The database calls are prepared once up
 * front. Each create or modify object is handled in turn: its properties are collected, a new
 * object is inserted when it has no OBJECT_ID, and then each attribute whose own status is create
 * or modify is written. Remove objects are deleted only after all of that. The returned response
 * has status 0 when every call succeeds, or status 2 with "ERR-00001: " plus the exception message
 * on any caught failure.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * Business action for Insert Contract Text Item
 * 
 */
public class InsNewContractTextItemBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(InsNewContractTextItemBusinessAction.class);
    /**
     * Set by init and read by execute, which dereferences it at once, so execute on an action that
     * was never initialised fails.
     */
    protected UserEvent ue = null;

    /**
     * Inserts, updates and removes contract text items.
     */
    @Override
    public Object execute(Connection con) throws BusinessActionExecuteException {
        // Returned on every normal path, and on both caught-exception paths with status 2.
        UserEventResponse response = new UserEventResponse();

        // Declared outside the try so that the finally block can close whichever statements were
        // actually prepared; any left null here are simply handed to cleanUp as null.
        CallableStatement cstmt = null;
        CallableStatement cstmt_sort_order = null;
        CallableStatement cstmt_column1 = null;
        CallableStatement cstmt_column2 = null;
        CallableStatement cstmt_column3 = null;
        CallableStatement cstmt_text_item_type = null;
        CallableStatement cstmt_text_item_column_type = null;
        CallableStatement cstmt_del_object = null;
        ResultSet rs = null;
        // Resolved once and passed as the user argument to every insert, attribute and delete
        // call. It sits outside the try, so an exception here reaches the caller directly instead
        // of becoming a status 2 response.
        String user = ECSessionContext.getUserId(ue.getUserPrincipal());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Inside InsNewContractTextItemBusinessAction");
        }

        try {
            // Get Document
            Document document = ue.getDocument();
            
            // The first placeholder is the function's return value, the id of the new object.
            // Parameter 7 is turned into a date in the database, so start_date must be text shaped
            // as year-month-day, a literal T, then 24-hour time with seconds.
            cstmt = con.prepareCall("{? = call EcDp_Objects.insNewToObj(?, ?, ?, ?, ?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?)}");
            // All statements are prepared before either loop and reused for every object, with
            // their parameters rebound on each use; the five SetObjAttrText handles hold the same
            // call, one per attribute.
            cstmt_sort_order = con.prepareCall("{call EcDp_Objects.SetObjAttrValue(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_column1 = con.prepareCall("{call EcDp_Objects.SetObjAttrText(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_column2 = con.prepareCall("{call EcDp_Objects.SetObjAttrText(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_column3 = con.prepareCall("{call EcDp_Objects.SetObjAttrText(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_text_item_type = con.prepareCall("{call EcDp_Objects.SetObjAttrText(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_text_item_column_type = con.prepareCall("{call EcDp_Objects.SetObjAttrText(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?,?,?,?,?,?)}");
            cstmt_del_object = con.prepareCall("{call EcDp_Objects.DelObj(?, to_date(?,\'YYYY-MM-DD\"T\"HH24:MI:SS\'),?)}");

            // Only objects whose status attribute is create or modify are selected here, and the
            // list is handed to the validator before any statement is executed.
            List list = document.selectNodes("/data/object[@status = 'create' or @status = 'modify']");
            
            // Validate input
            DocumentValidatorBusinessAction.validate(list);
            
            // Deletions run only after every create and modify object has been handled.
            List del_list = document.selectNodes("/data/object[@status = 'remove']");
            
            // These values, from_object_id and start_date included, are declared once for the
            // whole method and are not cleared between objects, so a value missing from one object
            // keeps the value read from an earlier one.
            String from_object_id = "";
            String start_date = "";
            // Every newly inserted item gets this fixed role, class, code and name.
            String role_name = "CONTRACT_DOC";
            String to_class_name = "CONTRACT_TEXT_ITEM";
            String to_object_code = "CONTEXTITEM";
            String to_object_name = "CONTEXTITEM";
            String sort_order = "";
            String sort_order_rev_text="";
            String sort_order_status="";
            String column1 = "";
            String column1_rev_text="";
            String column1_status="";
            String column2 = "";
            String column2_rev_text="";
            String column2_status="";
            String column3 = "";
            String column3_rev_text="";
            String column3_status="";
            String text_item_type = "";
            String text_item_type_rev_text="";
            String text_item_type_status="";
            String text_item_column_type = "";
            String text_item_column_type_rev_text="";
            String text_item_column_type_status="";
            
            String object_id = "";
            String del_object_id = "";
            
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Element object = (Element) iter.next();
                // Only object_id and the statuses are cleared for each object, which makes an
                // attribute write depend on this object's own property status and not on one left
                // over from a previous object.
                object_id = "";
                sort_order_status = "";
                column1_status = "";
                column2_status = "";
                column3_status = "";
                text_item_type_status = "";
                text_item_column_type_status = "";
                // Each child element is one property, matched on its name attribute; names not
                // listed below are ignored, and if a name appears twice the later element wins.
                for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
                    Element prop = (Element) pIt.next();
                    if ("CONTRACT_DOC_OBJECT_ID".equals(prop.attributeValue("name"))) {
                        from_object_id = prop.attributeValue("datavalue");                        
                    } else if ("OBJECT_START_DATE".equals(prop.attributeValue("name"))){
                        start_date = prop.attributeValue("datavalue");
                    } else if ("SORT_ORDER".equals(prop.attributeValue("name"))){
                        sort_order = prop.attributeValue("datavalue");
                        sort_order_rev_text = prop.attributeValue("datarevtext");
                        // A property with no status attribute leaves null here. The equals check
                        // further down then throws NullPointerException, which the generic catch
                        // reports as status 2.
                        sort_order_status = prop.attributeValue("status");
                    } else if ("COLUMN1".equals(prop.attributeValue("name"))){
                        column1 = prop.attributeValue("datavalue");
                        column1_rev_text = prop.attributeValue("datarevtext");
                        column1_status = prop.attributeValue("status");
                    } else if ("COLUMN2".equals(prop.attributeValue("name"))){
                        column2 = prop.attributeValue("datavalue");
                        column2_rev_text = prop.attributeValue("datarevtext");
                        column2_status = prop.attributeValue("status");
                    } else if ("COLUMN3".equals(prop.attributeValue("name"))){
                        column3 = prop.attributeValue("datavalue");
                        column3_rev_text = prop.attributeValue("datarevtext");
                        column3_status = prop.attributeValue("status");
                    } else if ("TEXT_ITEM_TYPE".equals(prop.attributeValue("name"))){
                        text_item_type = prop.attributeValue("datavalue");
                        text_item_type_rev_text = prop.attributeValue("datarevtext");
                        text_item_type_status = prop.attributeValue("status");
                    } else if ("TEXT_ITEM_COLUMN_TYPE".equals(prop.attributeValue("name"))){
                        text_item_column_type = prop.attributeValue("datavalue");
                        text_item_column_type_rev_text = prop.attributeValue("datarevtext");
                        text_item_column_type_status = prop.attributeValue("status");
                    } else if ("OBJECT_ID".equals(prop.attributeValue("name"))){
                        object_id = prop.attributeValue("datavalue");                        
                    }
                }      
                
                if (LOG.isDebugEnabled()) {
                    LOG.debug("OBJECT_ID: " + object_id);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("DAYTIME: " + start_date);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SORT_ORDER: " + sort_order + ", " + sort_order_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("COLUMN1: " + column1 + ", " + column1_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("COLUMN2: " + column2 + ", " + column2_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("COLUMN3: " + column3 + ", " + column3_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("TEXT_ITEM_TYPE: " + text_item_type + ", " + text_item_type_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("TEXT_ITEM_COLUMN_TYPE: " + text_item_column_type + ", " + text_item_column_type_status);
                }
                
                // Create object if the object_id is null or empty
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User: " + user);
                }
                // With no OBJECT_ID, a new object is linked to the contract document
                // from_object_id. The id it returns replaces object_id, so the attribute calls
                // that follow write to the new object. For example, an object that has no
                // OBJECT_ID and has COLUMN1 with status create gets one insNewToObj call, then one
                // SetObjAttrText call on the returned id.
                if (object_id == null || object_id.equals("")) {                
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("call EcDp_Objects.insNewToObj(" + from_object_id + "," + role_name + "," + to_class_name + "," + to_object_code + "," + to_object_name + ",to_date(" + start_date + ",\'YYYY-MM-DD\"T\"HH24:MI:SS\'))");
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("from_object_id: " + from_object_id);
                    }
                    // Insert contract text item                
                    cstmt.registerOutParameter(1, Types.VARCHAR);
                    cstmt.setString(2, from_object_id);                
                    cstmt.setString(3, role_name);
                    cstmt.setString(4, to_class_name);
                    cstmt.setString(5, to_object_code);
                    cstmt.setString(6, to_object_name);                        
                    cstmt.setString(7, start_date);                        
                    // Parameter 8 is always passed as SQL NULL.
                    cstmt.setNull(8, Types.DATE);
                    cstmt.setString(9, user);
                    cstmt.execute();
                    // Overwrites the empty object_id, so the attribute statements below receive
                    // the new id instead of an empty string.
                    object_id = cstmt.getString(1);  // get back the new object_id
                }
                
                // Update Sort Order attribute value if present
                if (sort_order_status.equals("modify") || sort_order_status.equals("create")) {                    
                    // Parameter layout shared by all six attribute calls: 1 object id, 2 date
                    // text, 3 attribute name, 4 value, 5 and 6 passed as NULL, 7 user, 8 the
                    // property's datarevtext.
                    cstmt_sort_order.setString(1, object_id);
                    cstmt_sort_order.setString(2, start_date);                        
                    cstmt_sort_order.setString(3, "SORT_ORDER");
                    cstmt_sort_order.setString(4, sort_order);
                    cstmt_sort_order.setNull(5, Types.DATE);
                    cstmt_sort_order.setNull(6, Types.VARCHAR);
                    cstmt_sort_order.setString(7, user);
                    cstmt_sort_order.setString(8, sort_order_rev_text);                        
                    cstmt_sort_order.execute();
                }
                
                // Update Column1 attribute value if present
                if (column1_status.equals("modify") || column1_status.equals("create")) {                    
                    // Same binding as SORT_ORDER; only the attribute name and value change, and
                    // SetObjAttrText is called here instead of SetObjAttrValue.
                    cstmt_column1.setString(1, object_id);
                    cstmt_column1.setString(2, start_date);                        
                    cstmt_column1.setString(3, "COLUMN1");
                    cstmt_column1.setString(4, column1);
                    cstmt_column1.setNull(5, Types.DATE);
                    cstmt_column1.setNull(6, Types.VARCHAR);
                    cstmt_column1.setString(7, user);
                    cstmt_column1.setString(8, column1_rev_text);                        
                    cstmt_column1.execute();
                }
                
                // Update Column2 attribute value if present
                if (column2_status.equals("modify") || column2_status.equals("create")) {                    
                    cstmt_column2.setString(1, object_id);
                    cstmt_column2.setString(2, start_date);                        
                    cstmt_column2.setString(3, "COLUMN2");
                    cstmt_column2.setString(4, column2);
                    cstmt_column2.setNull(5, Types.DATE);
                    cstmt_column2.setNull(6, Types.VARCHAR);
                    cstmt_column2.setString(7, user);
                    cstmt_column2.setString(8, column2_rev_text);                        
                    cstmt_column2.execute();
                }
                
                // Update Column3 attribute value if present
                if (column3_status.equals("modify") || column3_status.equals("create")) {                    
                    cstmt_column3.setString(1, object_id);
                    cstmt_column3.setString(2, start_date);                        
                    cstmt_column3.setString(3, "COLUMN3");
                    cstmt_column3.setString(4, column3);
                    cstmt_column3.setNull(5, Types.DATE);
                    cstmt_column3.setNull(6, Types.VARCHAR);
                    cstmt_column3.setString(7, user);
                    cstmt_column3.setString(8, column3_rev_text);                        
                    cstmt_column3.execute();
                }
                
             // Update Text Item Type attribute value if present
                if (text_item_type_status.equals("modify") || text_item_type_status.equals("create")) {                    
                    cstmt_text_item_type.setString(1, object_id);
                    cstmt_text_item_type.setString(2, start_date);                        
                    cstmt_text_item_type.setString(3, "TEXT_ITEM_TYPE");
                    cstmt_text_item_type.setString(4, text_item_type);
                    cstmt_text_item_type.setNull(5,Types.DATE);
                    cstmt_text_item_type.setNull(6,Types.VARCHAR);
                    cstmt_text_item_type.setString(7, user);
                    cstmt_text_item_type.setString(8, text_item_type_rev_text);                        
                    cstmt_text_item_type.execute();
                }
                
             // Update Text Item Column Type attribute value if present
                if (text_item_column_type_status.equals("modify") || text_item_column_type_status.equals("create")) {                    
                    cstmt_text_item_column_type.setString(1, object_id);
                    cstmt_text_item_column_type.setString(2, start_date);                        
                    cstmt_text_item_column_type.setString(3, "TEXT_ITEM_COLUMN_TYPE");
                    cstmt_text_item_column_type.setString(4, text_item_column_type);
                    cstmt_text_item_column_type.setNull(5, Types.DATE);
                    cstmt_text_item_column_type.setNull(6, Types.VARCHAR);
                    cstmt_text_item_column_type.setString(7, user);
                    cstmt_text_item_column_type.setString(8, text_item_column_type_rev_text);                        
                    cstmt_text_item_column_type.execute();
                }
                // Logged after each object whether or not any attribute was actually written.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Contract text item inserted successfully.");
                }
            } // end of for loop
            
            // delete contract text item
            for (Iterator iter = del_list.iterator(); iter.hasNext();) {
                Element object = (Element) iter.next();
                // del_object_id is not cleared between objects, so a remove object without an
                // OBJECT_ID deletes the id read for the previous one, or passes "" for the first.
                // start_date likewise carries over from the create and modify loop.
                for (Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
                    Element prop = (Element) pIt.next();
                    if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
                        del_object_id = prop.attributeValue("datavalue");                        
                    } else if ("OBJECT_START_DATE".equals(prop.attributeValue("name"))){
                        start_date = prop.attributeValue("datavalue");
                    }
                }                

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Del_object_id: " + del_object_id);
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Start date: " + start_date);
                }
                
                // DelObj takes the object id, the start date converted in the database with the
                // same format, and the user.
                cstmt_del_object.setString(1, del_object_id);
                cstmt_del_object.setString(2, start_date);
                cstmt_del_object.setString(3, user);
                cstmt_del_object.execute();
            }
                // Success status is set only after both loops have finished. If a call fails
                // part-way, the calls already executed on con are neither committed nor rolled
                // back by this method.
                response.setStatusCode(0);
        } catch (SQLException e) {
            // The SQL path prints the stack trace as well. Both catch paths return before the
            // final return, but the finally block still runs first.
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
            return response;
        } catch (Exception e) {
            // Any other exception, including one thrown during validation, gets the same status 2
            // and message format but no stack trace.
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            return response;
        }
        finally {
            // Each statement is closed separately even if an earlier one failed to prepare. null
            // is passed for the connection, so con is not handed to cleanUp and stays with the
            // caller.
            ConnectionFactory.cleanUp(null, cstmt, null);
            ConnectionFactory.cleanUp(null, cstmt_sort_order, null);        
            ConnectionFactory.cleanUp(null, cstmt_column1, null);
            ConnectionFactory.cleanUp(null, cstmt_column2, null);
            ConnectionFactory.cleanUp(null, cstmt_column3, null);
            ConnectionFactory.cleanUp(null, cstmt_text_item_type, null);
            ConnectionFactory.cleanUp(null, cstmt_text_item_column_type, rs);
            ConnectionFactory.cleanUp(null, cstmt_del_object, null);
        }
        // Reached only on success, carrying status 0.
        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // Keeps the event so that execute can read its document and user principal.
        ue = userEvent;
    }  
 }
