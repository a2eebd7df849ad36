// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.model.Action;
import org.dom4j.Document;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

/**
 * The request handed to a business action: its document, one map of parameters, the user, the
 * screen state id and the screen action. The setters without a project caller are for the runner.
 */
public class UserEvent
{
    private Document document;
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private Principal userPrincipal;
    private String stateID;
    private Action action;

    public Document getDocument()
    {
        return document;
    }

    public void setDocument(Document document)
    {
        this.document = document;
    }

    /**
     * @return the parameter as text, null when absent
     */
    public String getParameter(String name)
    {
        Object value = parameters.get(name);
        return value == null ? null : value.toString();
    }

    public void setParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    public void setParameterObject(String name, Object value)
    {
        parameters.put(name, value);
    }

    /**
     * @return the parameter map itself (the name is the host's)
     */
    public Map<String, Object> getParmeters()
    {
        return parameters;
    }

    public Principal getUserPrincipal()
    {
        return userPrincipal;
    }

    public void setUserPrincipal(Principal userPrincipal)
    {
        this.userPrincipal = userPrincipal;
    }

    public String getStateID()
    {
        return stateID;
    }

    public void setStateID(String stateID)
    {
        this.stateID = stateID;
    }

    /**
     * @return the screen action, null when the event does not come from one
     */
    public Action getAction()
    {
        return action;
    }

    public void setAction(Action action)
    {
        this.action = action;
    }
}
