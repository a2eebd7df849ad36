// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a business action: status code (0 ok, 1 warning, 2 error; 0 until set), text
 * (null until set) and named attributes.
 */
public class UserEventResponse
{
    private int statusCode = 0;
    private String text = null;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    /**
     * @return the attribute map itself, for the runner to print
     */
    public Map<String, Object> getAttributes()
    {
        return attributes;
    }
}
