// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.sql;

import com.ec.eccore.util.date.DateHelper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Turns the rows of a result set into a view document:
 * &lt;data&gt;&lt;class name="NAME"&gt;&lt;property name="COLUMN"/&gt;..&lt;/class&gt;
 * &lt;object name="NAME"&gt;&lt;property name="COLUMN" datavalue=".."/&gt;..&lt;/object&gt;..&lt;/data&gt;.
 * Columns are named by their labels; dates are ISO texts, SQL nulls empty texts.
 */
public class ResultSetToXMLConverter
{
    private ResultSet resultSet;
    private String name;

    public void setResultSet(ResultSet resultSet, String name)
    {
        this.resultSet = resultSet;
        this.name = name;
    }

    /**
     * Reads the remaining rows. The int argument (1 at every caller) is not used by the stand-in.
     */
    public Document toXML(int flag) throws SQLException
    {
        Document document = DocumentHelper.createDocument();
        Element data = document.addElement("data");
        ResultSetMetaData meta = resultSet.getMetaData();
        int columns = meta.getColumnCount();
        Element classEl = data.addElement("class").addAttribute("name", name);
        for (int i = 1; i <= columns; i++)
        {
            classEl.addElement("property").addAttribute("name", meta.getColumnLabel(i));
        }
        while (resultSet.next())
        {
            Element object = data.addElement("object").addAttribute("name", name);
            for (int i = 1; i <= columns; i++)
            {
                String value;
                int type = meta.getColumnType(i);
                if (type == Types.DATE || type == Types.TIMESTAMP)
                {
                    value = DateHelper.toIsoDate(resultSet.getTimestamp(i));
                }
                else
                {
                    value = resultSet.getString(i);
                }
                object.addElement("property").addAttribute("name", meta.getColumnLabel(i))
                        .addAttribute("datavalue", value == null ? "" : value);
            }
        }
        return document;
    }
}
