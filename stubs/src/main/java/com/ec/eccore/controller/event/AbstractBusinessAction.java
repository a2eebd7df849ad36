// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base of business actions: loggers, the event given to init and the action's screen arguments.
 * screenArgXML is set by the runner through setScreenArgXML, apart from init, since some
 * subclasses override init without calling it.
 */
public abstract class AbstractBusinessAction implements BusinessAction
{
    protected Logger log;
    protected Logger cat;
    protected UserEvent userEvent;
    protected Element screenArgXML;

    public AbstractBusinessAction()
    {
        log = Logger.getLogger(getClass());
        cat = log;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
        this.userEvent = userEvent;
    }

    public void setScreenArgXML(Element screenArgXML)
    {
        this.screenArgXML = screenArgXML;
    }
}
