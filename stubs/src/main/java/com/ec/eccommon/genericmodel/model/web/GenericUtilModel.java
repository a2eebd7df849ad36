// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * The view post-processing steps of a web model configuration, applied to the model's result:
 * <arg name="xmlMerge" value="url" [root="name"]/>, <arg name="xslt" value="stylesheet">
 * (nested args are stylesheet parameters) and <arg name="transform" value="class"> (nested args
 * are the transformer's arguments). Values are resolved with XMLResolveArgs.
 */
public class GenericUtilModel
{
    private final XMLResolveArgs resolver = new XMLResolveArgs();

    /**
     * Merges the document at url into the result. Without a root attribute the elements under the
     * fetched root are added under the result's root; with it, both documents' roots end up under
     * a root element of that name.
     */
    public void performeXmlMerge(XMLFormatHelper result, String url, Element arg, ViewEvent viewEvent)
            throws DocumentException, TransformerException
    {
        XMLFormatHelper fetched = new XMLFormatHelper();
        fetched.getDocumentFromUrl(url, false);
        Element fetchedRoot = fetched.getDocument().getRootElement();
        Document document = result.getDocument();
        if (document == null || document.getRootElement() == null)
        {
            result.setDocument(fetched.getDocument());
            return;
        }
        Element root = document.getRootElement();
        String rootName = arg.attributeValue("root");
        if (rootName == null)
        {
            for (Object child : fetchedRoot.elements())
            {
                root.add(((Element) child).createCopy());
            }
            return;
        }
        if (!rootName.equals(root.getName()))
        {
            root.detach();
            Document merged = DocumentHelper.createDocument(DocumentHelper.createElement(rootName));
            merged.getRootElement().add(root);
            result.setDocument(merged);
            root = merged.getRootElement();
        }
        root.add(fetchedRoot.createCopy());
    }

    /**
     * Replaces the result by its XSLT transformation with the stylesheet the arg names (a class
     * path resource, a file or a URL).
     */
    public void performeXsltTransformation(XMLFormatHelper result, Element arg, ViewEvent viewEvent)
            throws DocumentException, TransformerException
    {
        String stylesheet = (String) resolver.resolveArgumentValue(arg, viewEvent);
        try
        {
            URL url = getClass().getClassLoader().getResource(stylesheet);
            if (url == null)
            {
                url = new File(stylesheet).exists() ? new File(stylesheet).toURI().toURL() : new URL(stylesheet);
            }
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(url.toString()));
            for (Map.Entry<String, String> parameter : nestedArgs(arg, viewEvent).entrySet())
            {
                transformer.setParameter(parameter.getKey(), parameter.getValue());
            }
            DocumentResult transformed = new DocumentResult();
            transformer.transform(new DocumentSource(result.getDocument()), transformed);
            result.setDocument(transformed.getDocument());
        }
        catch (Exception e)
        {
            throw new TransformerException("XSLT " + stylesheet + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the result by what the IDocumentTransformer the arg names returns for it.
     */
    public void doTransformation(XMLFormatHelper result, Element arg, ViewEvent viewEvent)
            throws DocumentException, TransformerException
    {
        String className = (String) resolver.resolveArgumentValue(arg, viewEvent);
        IDocumentTransformer transformer;
        try
        {
            transformer = (IDocumentTransformer) Class.forName(className).newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new TransformerException("Cannot create transformer " + className, e);
        }
        result.setDocument(transformer.transform(result.getDocument(), nestedArgs(arg, viewEvent), viewEvent));
    }

    private Map<String, String> nestedArgs(Element arg, ViewEvent viewEvent)
    {
        Map<String, String> args = new HashMap<String, String>();
        for (Object node : arg.elements("arg"))
        {
            Element nested = (Element) node;
            Object value = resolver.resolveArgumentValue(nested, viewEvent);
            args.put(nested.attributeValue("name"), value == null ? null : value.toString());
        }
        return args;
    }
}
