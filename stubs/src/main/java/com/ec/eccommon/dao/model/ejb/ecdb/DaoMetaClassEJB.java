// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Reads the DAO meta data of a class from DAO_META. A property's attributes are the name=value
 * pairs of its ATTRIBUTES column (separated by ';', a name without '=' gets ""), plus datatype
 * from DATA_TYPE when the pairs do not set it.
 */
public class DaoMetaClassEJB
{
    private static final DaoMetaClassEJB INSTANCE = new DaoMetaClassEJB();

    private static final String SQL = "SELECT PROPERTY_NAME, DATA_TYPE, ATTRIBUTES FROM DAO_META"
            + " WHERE CLASS_NAME = ? ORDER BY SORT_ORDER, PROPERTY_NAME";

    public static DaoMetaClassEJB getInstance()
    {
        return INSTANCE;
    }

    /**
     * A class without meta rows gives a class without properties.
     */
    public DAOClass getClassObject(String className)
    {
        Map<String, DAOProperty> properties = new LinkedHashMap<String, DAOProperty>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(SQL);
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                Map<String, String> attributes = parseAttributes(rs.getString("ATTRIBUTES"));
                if (rs.getString("DATA_TYPE") != null && !attributes.containsKey("datatype"))
                {
                    attributes.put("datatype", rs.getString("DATA_TYPE"));
                }
                properties.put(rs.getString("PROPERTY_NAME"), new DAOProperty(attributes));
            }
        }
        catch (SQLException | NamingException e)
        {
            throw new IllegalStateException("Cannot read the DAO meta data of class " + className, e);
        }
        finally
        {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return new DAOClass(properties);
    }

    private static Map<String, String> parseAttributes(String text)
    {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (text != null)
        {
            for (String pair : text.split(";"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    attributes.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
                }
                else if (pair.trim().length() > 0)
                {
                    attributes.put(pair.trim(), "");
                }
            }
        }
        return attributes;
    }
}
