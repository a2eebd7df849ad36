// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.model;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.view.web.ViewEventException;
import org.dom4j.Document;

/**
 * A web model: the host calls init, then toDocument or toXml.
 */
public interface DocumentModel
{
    void init(ViewEvent viewEvent) throws WebModelInitException;

    Document toDocument() throws ViewEventException;

    String toXml() throws ViewEventException;
}
