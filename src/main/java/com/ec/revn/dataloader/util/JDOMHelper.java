/*
 * Wraps JDOM to read, parse, serialize and report XML, holding an optional root element plus a
 * SAXBuilder and an XMLOutputter that are each created on first use and reused afterwards. The
 * root-based getters read child text or attributes of the held root and return an empty string
 * instead of null. The load methods parse strings, files, streams, readers and URLs with the
 * shared builder; each Element variant returns the detached root of the parsed document.
 * Serialization uses the shared outputter, and the getXmlException methods build small error XML
 * strings from an exception or a description.
 */
package com.ec.revn.dataloader.util;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDOMHelper
{

  /**
   * Instantiate a JDOMHelper with a rootElement.
   * @param rootElement
   */
  public JDOMHelper(Element rootElement)
  {
    // Goes through the synchronized setter so the root is published under the same lock used for
    // the lazy builder and outputter.
    newRootElement(rootElement);
  }

  /**
   * Default constructor
   */
  public JDOMHelper()
  {
  }

  public void init()
  {
  }

  /**
   * Releases memory used by the object.
   */
  public void release()
  {
      // After release the object stays usable: every loader and both xmlString methods see null
      // and create a fresh builder or outputter, while the root-based getters return an empty
      // string until a root is set again.
      RootElement=null;
      builder=null;
      xmlOut=null;
      releaseCalled=true;
  }

  /**
   * Calls release() when the object is garbage collected
   */
  public void finalize()
    throws Throwable
  {
      // Runs release during garbage collection before deferring to Object's finalizer.
      release();
      super.finalize();
  }

  /**
   * Set the root element
   * @param rootElement
   */
  public void setRootElem(Element rootElement)
  {
      RootElement=rootElement;
  }

  /**
   * Get the root element
   */
  public Element getRootElem()
  {
      return RootElement;
  }

  /**
   * getChildTextTrim returns the trimmed text of the first matching child, or null when there is
   * none; both that null and a missing root become an empty string.
   */
  public String getChildElemAsString(String elementName)
  {
    String str = "";
    if(RootElement != null) {
      str = RootElement.getChildTextTrim(elementName);
      if (str == null)
          str = "";
    }
    return str;
      
  }
  
  public String getChildElemAsString(String elementName, Namespace ns)
  {
    String str = "";
    if(RootElement != null) {
      str = RootElement.getChildTextTrim(elementName, ns);
      if (str == null)
          str = "";
    }
    return str;
      
  }

  /**
   * Unlike the root-based overloads, el is dereferenced directly, so it must not be null.
   */
  public String getChildElemAsString(Element el, String elementName)
  {
    String str = el.getChildTextTrim(elementName);
    if (str == null)
        str = "";
    return str;
  }
  
  public String getChildElemAsString(Element el, String elementName, Namespace ns)
  {
    String str = el.getChildTextTrim(elementName, ns);
    if (str == null)
        str = "";
    return str;
  }

  /**
   * Reads an attribute of the held root element itself, not of a child; the value is trimmed, so "
   * 5 " gives "5", and an absent attribute or a missing root gives "".
   */
  public String getChildAttrAsString(String attributeName)
  {
        String str = "";
        if(RootElement != null) {
          str = RootElement.getAttributeValue(attributeName);
          if (str == null)
            str = "";
          else
            str = str.trim();
         }
        return str;
  }
  
  public String getChildAttrAsString(String attributeName, Namespace ns)
  {
        String str = "";
        if(RootElement != null) {
          str = RootElement.getAttributeValue(attributeName, ns);
          if (str == null)
            str = "";
          else
            str = str.trim();
         }
        return str;
  }

  /**
   * Same lookup on the given element; el must not be null.
   */
  public String getChildAttrAsString(Element el, String attributeName)
  {
        String str = el.getAttributeValue(attributeName);
        if (str == null)
            str = "";
        else
            str = str.trim();
        return str;
  }

    public String getChildAttrAsString(Element el, String attributeName, Namespace ns)
    {
          String str = el.getAttributeValue(attributeName, ns);
          if (str == null)
              str = "";
          else
              str = str.trim();
          return str;
    }



  public Document loadDocumentFromString(String elementAsString)
    throws Exception
  {
    // The builder is made on first use; newBuilder checks for null again under its lock, so racing
    // callers end up sharing one builder.
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(new StringReader(elementAsString));
    return doc;
  }

  public Element loadElementFromString(String elementAsString)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(new StringReader(elementAsString));
    // Detaching removes the root from its Document so the caller can attach it to another tree;
    // the Document itself is then dropped.
    return doc.detachRootElement();
  }

  public Document loadDocumentFromFile(String fileName)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(new File(fileName));
    return doc;
  }

  public Element loadElementFromFile(String fileName)
    throws Exception
  {
      if(builder == null) {
          newBuilder();
      }
      Document doc = builder.build(new File(fileName));
      return doc.detachRootElement();
  }

  public Document loadDocumentFromFile(File file)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(file);
    return doc;
  }

  public Element loadElementFromFile(File file)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(file);
    return doc.detachRootElement();
  }  
  
  public Document loadDocumentFromIStream(InputStream istrm)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(istrm);
    return doc;
  }

  public Element loadElementFromIStream(InputStream istrm)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(istrm);
    return doc.detachRootElement();
  }
  public Document loadDocumentFromReader(Reader reader)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(reader);
    return doc;
  }

  public Element loadElementFromReader(Reader reader)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(reader);
    return doc.detachRootElement();
  }

  public Document loadDocumentFromURL(URL url)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(url);
    return doc;
  }

  public Element loadElementFromURL(URL url)
    throws Exception
  {
    if(builder == null) {
      newBuilder();
    }
    Document doc = builder.build(url);
    return doc.detachRootElement();
  }

 /**
  * Get the root element for an element
  *
  * @param element
  * @return rootElement
  */
  public Element getRootElem(Element element)
  {
      Element el = element;
      // Climbs parent links until an element with no parent is reached; an element that already
      // has no parent is returned unchanged.
      while(el.getParentElement() != null) {
        el = el.getParentElement();
      }
      return el;
  }

  public String xmlString()
    throws Exception
  {
      // With no root set this returns "" without creating the outputter.
      if ( RootElement != null) {
        if (xmlOut == null) {
          newXmlout();
        }
        return xmlOut.outputString(RootElement);
      }
      return "";
  }

  public String xmlString(Element element)
    throws Exception
  {
    if (xmlOut == null) {
      newXmlout();
    }
    return xmlOut.outputString(element);
  }

  /**
   * Sets the string as text of a temporary element and returns that element's text, escaped for XML
   * @param stringToEncode
   */
  public String xmlEncode(String stringToEncode)
    throws Exception
  {
    Element elem = new Element("tmp");
    elem.setText(stringToEncode);
    // Escapes markup characters in element text, so "a<b&c" comes back as "a&lt;b&amp;c". Any
    // exception from setText or the escaping sends getXmlException into its fallback branch.
    return new XMLOutputter().escapeElementEntities(elem.getText());
  }

  /**
   * The message and stack trace are escaped before insertion. If escaping throws, the fallback
   * still returns an error document, but it leaves out the stack trace and inserts the message as
   * it is.
   */
  public String getXmlException(String errSourceID, Exception ex)
  {
    try {
     StringWriter sw = new StringWriter();
     PrintWriter pw = new PrintWriter(sw);
     ex.printStackTrace(pw);
     return "<error>" +
           "<src>" + errSourceID + "</src>" +
           "<details><description>" + xmlEncode(ex.getMessage()) + "</description>" +
           "<stackTrace>" + xmlEncode(sw.toString()) + "</stackTrace>" +
           "</details></error>";
    } catch(Exception e) {
      return "<error>" +
           "<src>" + errSourceID + "</src>" +
           "<details><description>" + ex.getMessage() + "</description>"+
           "</details></error>";
    }
  }

  public String getXmlException(Element elem, Exception ex)
  {
    String strId = "";
    try {
     StringWriter sw = new StringWriter();
     PrintWriter pw = new PrintWriter(sw);
     ex.printStackTrace(pw);
     // Uses the id attribute of elem as the source, or "" when elem is null.
     if (elem != null) strId = getChildAttrAsString(elem,"id");
     return "<error>" +
           "<src>" + strId + "</src>" +
           "<details><description>" + xmlEncode(ex.getMessage()) + "</description>" +
           "<stackTrace>" + xmlEncode(sw.toString()) + "</stackTrace>" +
           "</details></error>";
    } catch(Exception e) {
      return "<error>" +
           "<src>" + strId + "</src>" +
           "<details><description>" + ex.getMessage() + "</description>"+
           "</details></error>";
    }
  }


  /**
   * Returns an error setup.
   * @param elem
   * @param desc
   */
  public String getXmlException(Element elem, String desc)
  {
    String strId = "";

    if (elem != null) strId = getChildAttrAsString(elem,"id");
    // desc is inserted exactly as given, so it must already be valid XML text.
    return "<error>" +
           "<src>" + strId + "</src>" +
           "<details><description>" + desc + "</description>"+
           "</details></error>";

  }



  /**
   * Synchronized with a second null check, so only one SAXBuilder is ever created, even if several
   * threads arrive while it is still null.
   */
  private synchronized void newBuilder()
  {
    if(builder == null) {
      builder =  new SAXBuilder();
    }
  }

  private synchronized void newRootElement(Element rootElement)
  {
    RootElement=rootElement;
  }

  private synchronized void newXmlout()
  {
    if (xmlOut == null) {
      // Compact format removes extra whitespace; the single-space indent is applied to each
      // nesting level.
      Format outputFormat = Format.getCompactFormat();
      outputFormat.setIndent(" ");
      xmlOut = new XMLOutputter(outputFormat);
    }
  }
    

  private XMLOutputter xmlOut     = null;
  private Element RootElement     = null;
  private SAXBuilder builder      = null;
  private boolean releaseCalled   = false;
}
