/*
 * Converts ISO-style timestamps to Date.toString text. It also fetches one column value from the
 * current user's most recently created record for a given object id, optionally narrowed to one
 * line tag. getObject first reads the class's source_name from dao_meta, then selects from that
 * source on the same connection. getCopyLineTag calls it without a line tag, and
 * getCopyTransProdSetItemId calls it with one. Failures are logged and give "".
 */
package com.ec.revn.frmw.model.web;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CopyTAGHelper {
    
    private static Logger log = Logger.getLogger(CopyTAGHelper.class.getName());
    
    /**
     * The input is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and returned as Date.toString()
     * in the default time zone. Null, empty or unparseable input returns "". A new formatter is
     * built on each call, so no SimpleDateFormat state is shared between callers.
     */
    public static String ecDateToEcCellDate(String ecDate) {

        String retVal = "";
        final SimpleDateFormat ecDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        try {
            if(null != ecDate && !"".equals(ecDate)){
                Date dateValue = ecDateformat.parse(ecDate);
                retVal = dateValue.toString();                
            }
        } catch(Exception e) {
            log.error("Exception in ecDateToEcCellDate()", e);
        }
        
        log.debug("Executing ecDateToEcCellDate(). Input=[" + ecDate + "], Output=[" +retVal+"]");
        
        return retVal;
        
    }
    

    /**
     * Looks up the attribute on the user's newest row for transInvId, with no line-tag filter.
     */
    public static String getCopyLineTag(String className, String attributeName, String transInvId)
    throws NamingException{
        String retVal = "";
        
        try {
            log.debug("Starting CopyTAGHelper.getCopyLineTag()");
            retVal = getObject(className, attributeName, transInvId, null);            
        } catch (SQLException e) {
            log.debug("Errors occurs when retrieving 'COPY' object: " + e.getMessage());
        }
        
        return retVal;
    }

    /**
     * Like getCopyLineTag, but also requires line_tag to equal lineTag.
     */
    public static String getCopyTransProdSetItemId(String className, String attributeName, String transInvId, String lineTag)
    throws NamingException{
        String retVal = "";
        
        try {
            log.debug("Starting CopyTAGHelper.getCopyTransProdSetItemId()");            
            retVal = getObject(className, attributeName, transInvId, lineTag);            
        } catch (SQLException e) {
            log.debug("Errors occurs when retrieving 'COPY' object: " + e.getMessage());
        }
        
        return retVal;
    }
    
    private static String getObject(String className, String attributeName, String transInvId, String lineTag)
    throws SQLException, NamingException{
        Connection conn = null;
        String sql = null;
        String sqlLineTag = null;
        String classView = null;
        PreparedStatement pst = null; 
        ResultSet rs = null;
        String retVal = "";
        // The names are upper-cased to match how they are compared in dao_meta and placed in the
        // generated SQL.
        className = className.toUpperCase();
        attributeName = attributeName.toUpperCase();
        
        try {
            conn = ConnectionFactory.getConnection();        
         
            //QUERY 1
            sql = "SELECT source_name " +
                   "FROM dao_meta " +
                  "WHERE class_name = ? " +  
                   "AND property_name = ? " +
                   "AND rownum = 1";
                        
            pst = conn.prepareStatement(sql);
            pst.setString(1, className);
            pst.setString(2, attributeName);
         
            log.debug("SQL used to get class view name: " + sql);
            rs = pst.executeQuery();
         
            if (rs.next()){
               classView = rs.getString("source_name");
               log.debug("Class info found for '" + className + "." + attributeName + "'. " +
                     "Source_Name: " + classView);                       
            }
            else 
               log.debug("Class info NOT found for '" + className + "." + attributeName + "'.");
            
            // The first statement is released before the second is prepared, and the same
            // connection is reused.
            ConnectionFactory.cleanUp(pst, rs);
            pst = null;
            rs = null;
            
            //QUERY 2
            if(classView!=null && !"".equals(attributeName)){
                // A non-null lineTag adds a third placeholder. With null, the query binds only
                // object_id and created_by.
                sqlLineTag = lineTag!=null ? " and line_tag = ?" : "";
               sql = " select " + attributeName + 
                      " from (select " + attributeName +
                             " from " + classView +
                             " where object_id = ?" +
                             " and created_by = ?" + sqlLineTag +
                             " order by created_date desc)" +
                     " where rownum = 1";
               
               pst = conn.prepareStatement(sql);
               pst.setString(1, transInvId);
               pst.setString(2, ECSessionContext.getUserId());
               // The line tag is bound only when its clause was added, which keeps the bind count
               // equal to the placeholder count.
               if(!"".equals(sqlLineTag))
                   pst.setString(3, lineTag);
               
               rs = pst.executeQuery();
               // The newest row wins, because the inner query sorts by created_date descending
               // before rownum = 1.
               if(rs.next()){
                   retVal = rs.getString(1);
               }
            }
        } catch (SQLException e){
            log.debug("Errors occur when reading the value of '" + className + "." + attributeName +
                      " in getCopyObject(): " + e.getMessage());
        } finally {
            // Resources are released whether or not a query failed.
            ConnectionFactory.cleanUp(conn, pst, rs);
        }
                
        log.debug("Query: " + sql);
        log.debug("Query return value: " +  retVal);         
        return(retVal);  
    }
}
