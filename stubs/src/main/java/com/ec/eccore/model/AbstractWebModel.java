// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.model;

import org.dom4j.Element;

/**
 * Base of web models: the model's configuration element (arg children) from the view
 * definition, set by the runner through setConfiguration.
 */
public abstract class AbstractWebModel
{
    private Element configuration;

    public Element getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Element configuration)
    {
        this.configuration = configuration;
    }
}
