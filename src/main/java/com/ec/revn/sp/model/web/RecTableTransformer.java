/*
 * Locks the COMMENTS field of each result row that already has text. For every /data/object
 * element whose TEXT property has a non-empty datavalue, it sets vieweditable="false" on that
 * row's COMMENTS property. Rows without TEXT, with empty TEXT or without COMMENTS are left
 * unchanged.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class RecTableTransformer
  implements IDocumentTransformer
{
  private static final Logger LOG = Logger.getLogger(RecValuesOtherTransformer.class);

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    List objects = data.selectNodes("/data/object");
    Iterator rowIter = objects.iterator();
    while (rowIter.hasNext()) {
      Element rowElem = (Element)rowIter.next();

      Element textElem = (Element)rowElem.selectSingleNode("property[@name=\"TEXT\"]");
      // A missing TEXT property is logged as a warning, while the other skipped cases log only at
      // debug level.
      if (textElem == null) {
        LOG.warn("No TEXT found. Continuing to next row...");
      }
      else {
        String textVal = textElem.attributeValue("datavalue");
        if (LOG.isDebugEnabled()) LOG.debug("Datavalue of TEXT property is " + textVal);

        // A TEXT property with no datavalue attribute gives null here and is treated the same as
        // empty text.
        if ((textVal == null) || (textVal.equals(""))) {
          if (LOG.isDebugEnabled()) LOG.debug("textVal is null or empty, nothing to do on this row. Continuing to next row...");
        } else {
          Element commentsElem = (Element)rowElem.selectSingleNode("property[@name=\"COMMENTS\"]");
          if (commentsElem == null) {
            if (LOG.isDebugEnabled()) LOG.debug("No COMMENTS element found. Continuing to next row...");
          } else {
            if (LOG.isDebugEnabled()) LOG.debug("Setting COMMENTS to read-only...");
            // Overwrites any vieweditable value COMMENTS already had.
            commentsElem.addAttribute("vieweditable", "false");
            if (LOG.isDebugEnabled()) LOG.debug("Done. Continuing to next row.");
          }
        }
      }
    }
    return data;
  }
}
