/*
 * Builds the monthly stimulation forecast view by moving the value class and object elements out
 * of the input into a new document rooted at data. It then uses the user's screen access level and
 * the forecast status to decide whether to mark every class and object property read-only.
 * transform stores the level in the editableLevel field and reads FORECAST_STATUS before moving
 * elements. update then sets vieweditable on the moved elements, which is why its paths start at
 * /data.
 */
package com.ec.revn.vo.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StimFcstMthTransformer implements IDocumentTransformer {
    private Logger log = Logger.getLogger(StimFcstMthTransformer.class);
    /**
     * transform only ever assigns A or V here; access levels below 50 leave whatever value the
     * field already holds.
     */
    private String editableLevel = "P";   // default to P


    public StimFcstMthTransformer() {
    }


    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

        if (log.isDebugEnabled()) {
            try {
                log.debug("StimFcstMthTransformer XML:" + XMLFormatHelper.toXml(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        int screenAccessLevel = 0;
        try {
            screenAccessLevel = ObjectAccessMgr.getObjectAccessInfo().getAccessLevel(viewEvent.getViewID());
        } catch (NamingException e) {
            log.error("ScreenTransformer failed", e);
            throw new TransformerException("Failed", e);
        }

        // 60 or more gives A and 50 to 59 gives V; for example, 55 gives V.
        if (screenAccessLevel >= 60)
            editableLevel = "A";
        else if (screenAccessLevel >= 50)
            editableLevel = "V";    //defaults to P

        // The input must hold a FORECAST_STATUS property, since statusNode is dereferenced on the
        // next line without a null check.
        Element statusNode = (Element) data.selectSingleNode(
                "/stim_fcst_mth/data/object/property[@name='FORECAST_STATUS']");
        String status = statusNode.attributeValue("datavalue");
        log.debug("Status: " + status);


        Document dataOut = null;
        dataOut = DocumentHelper.createDocument();
        Element stimFcstData = dataOut.addElement("data");

        List classNodes = data.selectNodes("/stim_fcst_mth/data/class[@name='STIM_FCST_MTH_VALUE']");
        List objectNodes = data.selectNodes("/stim_fcst_mth/data/object[@name='STIM_FCST_MTH_VALUE']");


        // The plain value names are tried first; the _FORM names are used only when no class
        // element matched, and the object list is then taken from the same variant.
        if (classNodes == null || classNodes.size() == 0) {
            classNodes = data.selectNodes("/stim_fcst_mth/data/class[@name='STIM_FCST_MTH_VALUE_FORM']");
            objectNodes = data.selectNodes("/stim_fcst_mth/data/object[@name='STIM_FCST_MTH_VALUE_FORM']");
        }
        if (classNodes == null) {
            return data;
        }

        Element elem = null;
        Iterator iter = classNodes.iterator();
        while (iter.hasNext()) {
            elem = (Element) iter.next();
            // detach removes the element from the input first, because a dom4j node that still has
            // a parent cannot be added to another document.
            elem.detach();
            log.debug("Adding Class Element: " + elem.asXML());
            stimFcstData.add(elem);
        }

        iter = objectNodes.iterator();
        while (iter.hasNext()) {
            elem = (Element) iter.next();
            elem.detach();
            log.debug("Adding Object Element: " + elem.asXML());
            stimFcstData.add(elem);
        }


        // Level P locks everything unless the status is PROVISIONAL; for example, access 10 with
        // status APPROVED sets vieweditable false throughout.
        if ("P".equals(editableLevel) && !"PROVISIONAL".equals(status)) {
            int numUpdates = 0;
            numUpdates = this.update("BOTH", dataOut,
                    "%", "class", "vieweditable", "false");
            log.debug("Class updates: " + numUpdates);

            numUpdates = this.update("BOTH", dataOut,
                    "%", "object", "vieweditable", "false");
            log.debug("Object updates: " + numUpdates);
        }


        // Level V locks only APPROVED forecasts, and level A never locks; access 55 with
        // PROVISIONAL leaves all elements editable.
        if ("V".equals(editableLevel) && "APPROVED".equals(status)) {
            int numUpdates = 0;
            numUpdates = this.update("BOTH", dataOut,
                    "%", "class", "vieweditable", "false");
            log.debug("Class updates: " + numUpdates);

            numUpdates = this.update("BOTH", dataOut,
                    "%", "object", "vieweditable", "false");
            log.debug("Object updates: " + numUpdates);
        }

        return dataOut;

    }

    /**
     * Sets an attribute on the property (or label) elements that match the given data.
     *
     * @param inScope  BOTH_ALL also searches label elements even when properties were found;
     *                 otherwise labels are only searched when no property matched
     * @param data     Document to modify
     * @param propName Name of the property to modify, "%" matches all
     * @param scope    Parent element to look in, such as class or object
     * @param attrName Attribute to set
     * @param attrValue Attribute value to set
     * @return Number of updates made
     */
    private int update(String inScope, Document data, String propName, String scope,
                       String attrName, String attrValue) {
        int numUpdates = 0;
        // For % the name predicate is dropped, so /data/class/property selects every class
        // property.
        String xpath = "/data/" + scope + "/property" +
                (propName.equals("%") ? "" : "[@name='" + propName + "']");

        log.debug("Using xpath " + xpath);
        List list = data.selectNodes(xpath);

        // fall back to label elements when no property matched
        if (list.size() == 0 || "BOTH_ALL".equals(inScope.toUpperCase())) {
            xpath = "/data/" + scope + "/label" + (propName.equals("%") ? "" :
                    "[@name='" + propName + "']");
            log.debug("Using xpath " + xpath);
            // Label matches are appended to the property list, so both kinds are updated and
            // counted; transform passes BOTH, so labels are used only when no property matched.
            list.addAll(data.selectNodes(xpath));
        }

        // set the attribute on each matching element
        Iterator iter = list.iterator();
        Element prop = null;
        while (iter.hasNext()) {
            prop = (Element) iter.next();
            log.debug("Found property '" + prop.attributeValue("name") +
                    "', \t " + attrName + "=" + attrValue);
            // addAttribute replaces an existing attribute of the same name, so repeated calls
            // leave a single vieweditable value.
            prop.addAttribute(attrName, attrValue);

            numUpdates++;
        }

        return numUpdates;

    }
}
