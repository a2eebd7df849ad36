// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Object ids and DAO meta data. An object id is the values of the class's key properties (DAO_META
 * rows with IS_KEY = 'Y', in KEY_ORDER) joined with '$'; a null value is an empty part.
 */
public class DAOHelper
{
    private static final String SQL_KEYS = "SELECT PROPERTY_NAME FROM DAO_META"
            + " WHERE CLASS_NAME = ? AND IS_KEY = 'Y' ORDER BY KEY_ORDER";

    public static String convertMapToID(String className, Map<String, String> keys) throws DAOException
    {
        List<String> keyProperties = getKeyProperties(className);
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < keyProperties.size(); i++)
        {
            String value = keys.get(keyProperties.get(i));
            id.append(i > 0 ? "$" : "").append(value == null ? "" : value);
        }
        return id.toString();
    }

    /**
     * Key properties whose part of the id is missing or empty are absent from the map.
     */
    public static Map<String, String> convertIDToMap(String className, String id) throws DAOException
    {
        if (id == null)
        {
            throw new DAOException("No object id given for class " + className);
        }
        List<String> keyProperties = getKeyProperties(className);
        String[] parts = id.split("\\$", -1);
        if (parts.length > keyProperties.size())
        {
            throw new DAOException("Object id " + id + " has more parts than class " + className + " has keys");
        }
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() > 0)
            {
                keys.put(keyProperties.get(i), parts[i]);
            }
        }
        return keys;
    }

    public static String getKeyPropertyValueFromId(String className, String keyProperty, String id)
            throws DAOException
    {
        return convertIDToMap(className, id).get(keyProperty);
    }

    /**
     * The ISO text (yyyy-MM-dd'T'HH:mm:ss) of the day of date at the time of day of time.
     */
    public static String parseToIsoDate(java.sql.Date date, Time time) throws ParseException
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(date) + "T"
                + new SimpleDateFormat("HH:mm:ss").format(time);
    }

    /**
     * The property elements of an object element by their name attribute.
     */
    public static Map<String, Element> getPropertyMap(Element object)
    {
        Map<String, Element> properties = new LinkedHashMap<String, Element>();
        for (Object node : object.elements("property"))
        {
            Element property = (Element) node;
            properties.put(property.attributeValue("name"), property);
        }
        return properties;
    }

    /**
     * Sets the DAO meta attributes of each class property of the document on its property element
     * (replacing the document's own values of the same attributes).
     */
    public static void applyDaoMetaClass(Document document, ViewEvent viewEvent, DAO dao)
    {
        for (Object classNode : document.selectNodes("/data/class"))
        {
            Element classElement = (Element) classNode;
            DAOClass daoClass = DaoMetaClassEJB.getInstance().getClassObject(classElement.attributeValue("name"));
            for (Object propertyNode : classElement.elements("property"))
            {
                Element property = (Element) propertyNode;
                DAOProperty daoProperty = daoClass.getProperty(property.attributeValue("name"));
                if (daoProperty != null)
                {
                    for (Map.Entry<String, String> attribute : daoProperty.getAttributes().entrySet())
                    {
                        property.addAttribute(attribute.getKey(), attribute.getValue());
                    }
                }
            }
        }
    }

    private static List<String> getKeyProperties(String className) throws DAOException
    {
        List<String> keys = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(SQL_KEYS);
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                keys.add(rs.getString(1));
            }
        }
        catch (SQLException | NamingException e)
        {
            throw new DAOException("Cannot read the key properties of class " + className, e);
        }
        finally
        {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        if (keys.isEmpty())
        {
            throw new DAOException("Class " + className + " has no key properties in DAO_META");
        }
        return keys;
    }
}
