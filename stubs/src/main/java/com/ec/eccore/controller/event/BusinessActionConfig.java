// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import org.dom4j.Element;

/**
 * One business action configured on a screen action: its class name and its screen arguments
 * (an element with arg children; may be null).
 */
public class BusinessActionConfig
{
    private final String businessActionClassName;
    private final Element screenArgXml;

    public BusinessActionConfig(String businessActionClassName, Element screenArgXml)
    {
        this.businessActionClassName = businessActionClassName;
        this.screenArgXml = screenArgXml;
    }

    public String getBusinessActionClassName()
    {
        return businessActionClassName;
    }

    public Element getScreenArgXml()
    {
        return screenArgXml;
    }
}
