// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.util;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The DAO bean: builds documents from the DAO meta data in DAO_META.
 */
public class DAOBean implements DAO
{
    private static final String SQL_PROPERTIES = "SELECT PROPERTY_NAME FROM DAO_META"
            + " WHERE CLASS_NAME = ? ORDER BY SORT_ORDER, PROPERTY_NAME";

    public Document getEmptyRow(Document query) throws DAOException
    {
        String className = query.valueOf("/data/class/@name");
        if (className.length() == 0)
        {
            throw new DAOException("The query names no class");
        }
        Document result = DocumentHelper.createDocument();
        Element data = result.addElement("data");
        Element classElement = data.addElement("class").addAttribute("name", className);
        Element object = data.addElement("object").addAttribute("name", className);

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(SQL_PROPERTIES);
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                classElement.addElement("property").addAttribute("name", rs.getString(1));
                object.addElement("property").addAttribute("name", rs.getString(1)).addAttribute("datavalue", "");
            }
        }
        catch (SQLException | NamingException e)
        {
            throw new DAOException("Cannot read the DAO meta data of class " + className, e);
        }
        finally
        {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        if (classElement.elements().isEmpty())
        {
            throw new DAOException("Class " + className + " has no properties in DAO_META");
        }
        DAOHelper.applyDaoMetaClass(result, null, this);
        return result;
    }
}
