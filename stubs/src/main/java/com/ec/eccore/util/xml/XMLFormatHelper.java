// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.xml;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Serialises dom4j documents to text, and holds one document built from text, a URL or a file.
 */
public class XMLFormatHelper
{
    private Document document;

    public XMLFormatHelper()
    {
    }

    public XMLFormatHelper(String xml) throws DocumentException
    {
        document = DocumentHelper.parseText(xml);
    }

    /**
     * @return the document as XML text, null for null
     */
    public static String toXml(Document document) throws IOException
    {
        if (document == null)
        {
            return null;
        }
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, new OutputFormat());
        writer.write(document);
        writer.flush();
        return out.toString();
    }

    public Document getDocument()
    {
        return document;
    }

    public void setDocument(Document document)
    {
        this.document = document;
    }

    /**
     * Starts a new document without a root.
     */
    public void createDocument()
    {
        document = DocumentHelper.createDocument();
    }

    /**
     * Parses the text and adds its root element to the held document: as the root when the document
     * has none, else under the root.
     */
    public void addXml(String xml) throws DocumentException
    {
        Element root = DocumentHelper.parseText(xml).getRootElement();
        root.detach();
        if (document == null)
        {
            createDocument();
        }
        if (document.getRootElement() == null)
        {
            document.setRootElement(root);
        }
        else
        {
            document.getRootElement().add(root);
        }
    }

    /**
     * Loads the document at the URL (a name without a scheme is read as a file). The flag is not
     * used by the stand-in.
     */
    public void getDocumentFromUrl(String url, boolean flag) throws DocumentException
    {
        document = new SAXReader().read(url);
    }
}
