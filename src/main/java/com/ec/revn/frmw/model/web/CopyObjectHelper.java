/*
 * Looks up one column value from the current user's most recently created record of a class whose
 * code contains "DEAL" or "COPY". getObject runs three queries on one connection. The first reads
 * the class's source_name from dao_meta for the given property, the second finds whether the class
 * has a CODE or OBJECT_CODE property, and the third selects the newest matching row from that
 * source. An empty string comes back whenever a lookup finds nothing or a query fails; errors are
 * logged at debug level only.
 */
package com.ec.revn.frmw.model.web;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CopyObjectHelper {

    private static Logger log = Logger.getLogger(CopyObjectHelper.class.getName());

    /**
     * Returns the attribute value from the user's newest record whose code contains "DEAL", or ""
     * when none is found.
     */
    public static String getDealObject(String className, String attributeName)
    throws NamingException{
        String retVal = "";
        
        try {
            log.debug("Starting CopyObjectHelper.getDealObject()");
            retVal = getObject(className, attributeName, "DEAL");            
        } catch (SQLException e) {
            log.debug("Errors occurs when retrieving 'DEAL' object: " + e.getMessage());
        } catch(NamingException ex) {
            log.debug("Errors occurs when retrieving 'DEAL' object: " + ex.getMessage());
        }
        
        return retVal;
    }

    /**
     * Same as getDealObject, but matches codes that contain "COPY".
     */
    public static String getCopyObject(String className, String attributeName)
    throws NamingException{
        String retVal = "";
        
        try {
            log.debug("Starting CopyObjectHelper.getCopyObject()");            
            retVal = getObject(className, attributeName, "COPY");            
        } catch (SQLException e) {
            log.debug("Errors occurs when retrieving 'COPY' object: " + e.getMessage());
        } catch(NamingException ex) {
            log.debug("Errors occurs when retrieving 'COPY' object: " + ex.getMessage());
        }
        
        return retVal;
    }
    
    private static String getObject(String className, String attributeName, String copyType)
    throws SQLException, NamingException{
        Connection conn = null;
        String sql = null;
        String classView = null;
        PreparedStatement pst = null; 
        ResultSet rs = null;
        String retVal = "";
        
        // Names are upper-cased before they are bound, so callers may pass them in any case.
        className = className.toUpperCase();
        attributeName = attributeName.toUpperCase();
        // The type is wrapped for LIKE, so "COPY" matches any code that contains it, such as
        // "DEAL_COPY_01".
        copyType = "%" + copyType + "%";
        String codeAttributeName = null;
        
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
            
            // Only the statement and result set are released here; the connection stays open for
            // the next query.
            ConnectionFactory.cleanUp(pst, rs);
            pst = null;
            rs = null;
            
            //QUERY 2
            sql = "SELECT property_name " +
                   "FROM dao_meta " +
                   "WHERE class_name = ? " +  
                   "AND property_name in('CODE', 'OBJECT_CODE')";
         
            pst = conn.prepareStatement(sql);
            pst.setString(1, className);
         
            log.debug("SQL used to get default code attribute name: " + sql);
            rs = pst.executeQuery();
         
            // If the class has both CODE and OBJECT_CODE, the first row returned decides which one
            // is used. With no ORDER BY, that choice is not fixed.
            if (rs.next()){
               codeAttributeName = rs.getString("property_name");            
               log.debug("Default code attribute name found: '" + codeAttributeName);
            }
            else
                log.debug("Default code attribute name NOT found.");

            ConnectionFactory.cleanUp(pst, rs);
            pst = null;
            rs = null;
            
            //QUERY 3
            if(classView!=null && codeAttributeName!=null){
               // The third query runs only when both earlier lookups succeeded; otherwise retVal
               // stays "". The inner query orders by created_date descending, and the outer rownum
               // = 1 keeps the newest row.
               sql = " select " + attributeName +
                      " from (select " + attributeName +
                             " from " + classView +
                             " where " + codeAttributeName + " like ?" +
                             " and created_by = ?" +
                             " order by created_date desc)" +
                     " where rownum = 1";
               
               pst = conn.prepareStatement(sql);
               pst.setString(1, copyType);
               // Only rows created by the user of the current session are considered.
               pst.setString(2, ECSessionContext.getUserId());
               
               rs = pst.executeQuery();
               // A SQL NULL in the column makes the result null rather than "".
               if(rs.next())
                  retVal = rs.getString(1);
            }
        }
        catch (SQLException e){
            log.debug("Errors occur when reading the value of '" + className + "." + attributeName +
                      " in getCopyObject(): " + e.getMessage());

        } catch(NamingException ex) {
            log.debug("Errors occur when reading the value of '" + className + "." + attributeName +
                      " in getCopyObject(): " + ex.getMessage());
        } finally {
            // The connection and any statement still open are released on every path.
            ConnectionFactory.cleanUp(conn, pst, rs);
        }
                
        // The SQL logged here is the last statement that was built, which may be query 1 or 2 if
        // query 3 was skipped.
        log.debug("Query: " + sql);
        log.debug("Query return value: " +  retVal);         
        return(retVal);  
    }
}
