// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.genericmodel.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The run-SQL bean. The document is <data><class name="data"> with one property per column (named
 * by its alias), then one <object name="data"> per row whose properties carry the values as
 * datavalue (dates as ISO text, no attribute for null).
 */
public class RunSqlBean implements RunSqlEJB
{
    private static final String NAME = "data";

    public Document getXml(String sql, ArrayList<?> binds) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < binds.size(); i++)
            {
                pstmt.setObject(i + 1, binds.get(i));
            }
            rs = pstmt.executeQuery();

            Document result = DocumentHelper.createDocument();
            Element data = result.addElement("data");
            Element classElement = data.addElement("class").addAttribute("name", NAME);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
            {
                classElement.addElement("property").addAttribute("name", meta.getColumnLabel(i));
            }
            while (rs.next())
            {
                Element object = data.addElement("object").addAttribute("name", NAME);
                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
                    Object value = rs.getObject(i);
                    if (value instanceof java.util.Date)
                    {
                        value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((java.util.Date) value);
                    }
                    object.addElement("property").addAttribute("name", meta.getColumnLabel(i))
                            .addAttribute("datavalue", value == null ? null : value.toString());
                }
            }
            return result;
        }
        catch (NamingException e)
        {
            throw new SQLException("Cannot get a database connection", e);
        }
        finally
        {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
    }
}
