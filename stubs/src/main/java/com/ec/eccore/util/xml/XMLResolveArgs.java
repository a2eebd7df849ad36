// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.ViewEvent;
import org.dom4j.Document;
import org.dom4j.Element;

import java.util.Iterator;

/**
 * Resolves a configuration argument &lt;arg name=".." value=".." valuetype=".."/&gt; against a
 * request: "constant" gives the value text, "requestParam" the request parameter named by the
 * value, "requestObjectValue" the datavalue of the property named by the value (any case) in the
 * first /data/object that has it. Any other valuetype gives null.
 */
public class XMLResolveArgs
{
    public Object resolveArgumentValue(Element arg, UserEvent event)
    {
        String valueType = arg.attributeValue("valuetype");
        String value = arg.attributeValue("value");
        if ("requestParam".equalsIgnoreCase(valueType))
        {
            return event.getParameter(value);
        }
        if ("requestObjectValue".equalsIgnoreCase(valueType))
        {
            return objectValue(event.getDocument(), value);
        }
        return constant(valueType, value);
    }

    public Object resolveArgumentValue(Element arg, ViewEvent event)
    {
        String valueType = arg.attributeValue("valuetype");
        String value = arg.attributeValue("value");
        if ("requestParam".equalsIgnoreCase(valueType))
        {
            return event.getParameter(value);
        }
        if ("requestObjectValue".equalsIgnoreCase(valueType))
        {
            return objectValue(event.getDocument(), value);
        }
        return constant(valueType, value);
    }

    private static String constant(String valueType, String value)
    {
        return "constant".equalsIgnoreCase(valueType) ? value : null;
    }

    private static String objectValue(Document document, String propertyName)
    {
        if (document == null || propertyName == null)
        {
            return null;
        }
        for (Object object : document.selectNodes("/data/object"))
        {
            for (Iterator it = ((Element) object).elementIterator("property"); it.hasNext(); )
            {
                Element property = (Element) it.next();
                if (propertyName.equalsIgnoreCase(property.attributeValue("name")))
                {
                    return property.attributeValue("datavalue");
                }
            }
        }
        return null;
    }
}
