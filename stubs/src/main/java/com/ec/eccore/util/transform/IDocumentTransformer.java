// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;
import org.dom4j.Document;

import java.util.Map;

/**
 * A view post-processing step: gets the view's result document and its configured arguments
 * (name to String value) and returns the (edited or new) document.
 */
public interface IDocumentTransformer
{
    Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
