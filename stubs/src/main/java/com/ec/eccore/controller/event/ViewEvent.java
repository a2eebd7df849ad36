// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import org.dom4j.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * The request handed to a web model or transformer: the view id, the request document (may be
 * null) and the request parameters. The runner builds it with the constructor and setParameter.
 */
public class ViewEvent
{
    private final String viewID;
    private final Document document;
    private final Map<String, String> parameters = new HashMap<String, String>();

    public ViewEvent(String viewID, Document document)
    {
        this.viewID = viewID;
        this.document = document;
    }

    public String getViewID()
    {
        return viewID;
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * @return the parameter, null when absent
     */
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public void setParameter(String name, String value)
    {
        parameters.put(name, value);
    }
}
