/*
 * Makes the pricing value of each fixed-value line item exactly as editable as its name. For every
 * /data/object element whose LINE_ITEM_BASED_TYPE datavalue equals FIXED_VALUE, ignoring case, it
 * copies the vieweditable attribute of the NAME property onto the PRICING_VALUE property. Line
 * items of any other type are left as they are. A missing NAME or PRICING_VALUE is logged as a
 * warning, and that row is skipped.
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

public class RecValuesOtherTransformer
  implements IDocumentTransformer
{
  private static final Logger LOG = Logger.getLogger(RecValuesOtherTransformer.class);

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    List objects = data.selectNodes("/data/object");
    Iterator liIter = objects.iterator();
    while (liIter.hasNext()) {
      Element liElem = (Element)liIter.next();

      Element libt = (Element)liElem.selectSingleNode("property[@name=\"LINE_ITEM_BASED_TYPE\"]");
      if (libt == null) {
        LOG.warn("No LINE_ITEM_BASED_TYPE found. Continuing to next line item...");
      }
      else {
        String libtVal = libt.attributeValue("datavalue");
        if (LOG.isDebugEnabled()) LOG.debug("Datavalue of LINE_ITEM_BASED_TYPE property is " + libtVal);

        // A LINE_ITEM_BASED_TYPE property without a datavalue gives null here, which
        // is treated as not FIXED_VALUE.
        if (!"FIXED_VALUE".equalsIgnoreCase(libtVal)) {
          if (LOG.isDebugEnabled()) LOG.debug("Not FIXED_VALUE. Continuing to next line item...");
        } else {
          if (LOG.isDebugEnabled()) LOG.debug("FIXED_VALUE found. More checks...");

          Element name = (Element)liElem.selectSingleNode("property[@name=\"NAME\"]");
          if (name == null) {
            LOG.warn("Did not find any NAME attribute - nothing more to do on this row. Continuing to next line item...");
          }
          else {
            // The value is copied as read, so NAME with vieweditable="false" gives PRICING_VALUE
            // vieweditable="false". NAME is checked before PRICING_VALUE, so a row lacking both
            // logs only the NAME warning.
            String editable = name.attributeValue("vieweditable");
            if (LOG.isDebugEnabled()) LOG.debug("Vieweditable on NAME is " + editable);

            Element pv = (Element)liElem.selectSingleNode("property[@name=\"PRICING_VALUE\"]");
            if (pv == null) {
              LOG.warn("Did not find any PRICING_VALUE attribute - nothing more to do on this row. Continuing to next line item...");
            }
            else {
              // Replaces whatever vieweditable value PRICING_VALUE already had.
              pv.addAttribute("vieweditable", editable);
              if (LOG.isDebugEnabled()) LOG.debug("All done for this line item");
            }
          }
        }
      }
    }
    return data;
  }
}
