/*
 * Removes optional unit-of-measure columns from each class definition when their unit code is not
 * supplied. For each of the UOM2, UOM3 and UOM4 codes, a null or empty argument detaches both that
 * code property and its matching quantity property from every /data/class element. A supplied code
 * leaves the pair in place. With debug logging on, the whole document is written to the log before
 * and after the change.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteUOMTransformer
  implements IDocumentTransformer
{
  private Logger log = Logger.getLogger(DeleteUOMTransformer.class);

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    // The guard keeps the document from being serialized to XML unless debug output is on. A
    // serialization failure is printed and does not stop the transform.
    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug("BEFORE TRANSFORM " + XMLFormatHelper.toXml(data));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The three codes come from the arguments, not the document, so the same decision applies to
    // every class element.
    String uom2Val = (String)args.get("UOM2_CODE");
    String uom3Val = (String)args.get("UOM3_CODE");
    String uom4Val = (String)args.get("UOM4_CODE");

    List objects = data.selectNodes("/data/class");
    Iterator rowIter = objects.iterator(); 
    
    while (rowIter.hasNext()) {
    	
      Element classElem = (Element)rowIter.next();
      Element uom2Elem = (Element)classElem.selectSingleNode("property[@name=\"UOM2_CODE\"]");
      Element qty2Elem = (Element)classElem.selectSingleNode("property[@name=\"QTY2\"]");

      // For example, UOM2_CODE given as "" removes both the UOM2_CODE and QTY2 properties. A
      // non-empty UOM3_CODE keeps UOM3_CODE and QTY3.
      if ((uom2Val == null) || (uom2Val.equals(""))) {
        if (this.log.isDebugEnabled()) {
          this.log.debug("uom3Val is null or empty, delete the UOM2 & QTY2.");
        }
        // The unit and its quantity are removed as a pair, so neither remains without the other.
        uom2Elem.detach();
        qty2Elem.detach();
      }

      Element uom3Elem = (Element)classElem.selectSingleNode("property[@name=\"UOM3_CODE\"]");
      Element qty3Elem = (Element)classElem.selectSingleNode("property[@name=\"QTY3\"]");

      if ((uom3Val == null) || (uom3Val.equals(""))) {
        if (this.log.isDebugEnabled()) {
          this.log.debug("uom3Val is null or empty, delete the UOM3 & QTY3.");
        }
        uom3Elem.detach();
        qty3Elem.detach();
      }

      Element uom4Elem = (Element)classElem.selectSingleNode("property[@name=\"UOM4_CODE\"]");
      Element qty4Elem = (Element)classElem.selectSingleNode("property[@name=\"QTY4\"]");

      if ((uom4Val == null) || (uom4Val.equals(""))) {
        if (this.log.isDebugEnabled()) {
          this.log.debug("uom4Val is null or empty, delete the UOM4 & QTY4.");
        }
        uom4Elem.detach();
        qty4Elem.detach();
      }
    }

    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug("AFTER TRANSFORM " + XMLFormatHelper.toXml(data));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return data;
  }
}
