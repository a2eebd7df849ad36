/*
 * Turns removal requests into end-dating. For each object marked status 'remove', setVariables
 * copies OBJECT_START_DATE into OBJECT_END_DATE and changes the object's status to 'modify'.
 * execute only edits the event's XML document and issues no SQL on the given connection.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteContTextItemBusinessAction implements BusinessAction {

    protected UserEvent ue = null;

    private static final Logger LOG = Logger.getLogger(DeleteContTextItemBusinessAction.class);


    /**
     * Scratch fields overwritten for each object; after execute they hold only the last object's
     * values.
     */
    private Element elm = null;

    private String object_start_date = "";

    @SuppressWarnings("rawtypes")
    public Object execute(Connection con) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();
        List list = document.selectNodes("/data/object[@status = 'remove']");

        for (Iterator iter = list.iterator(); iter.hasNext();) {

            // Root element
            Element object = (Element) iter.next();
            /* Mapping for variables */
            setVariables(object);

            // Set inside the loop, so with no listed objects the response keeps whatever status
            // code it was created with.
            response.setStatusCode(0);
        }

        return response;
    }

    private void setVariables(Element object) {

        elm = (Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]");
        // A missing start date property yields an empty string, which is then written as the end
        // date.
        object_start_date = elm == null ? "" : elm.attributeValue("datavalue");
        if (LOG.isDebugEnabled()) {
            LOG.debug("OBJECT_START_DATE: " + object_start_date);
        }

        Element end_date = (Element) object.selectSingleNode("property[@name=\"OBJECT_END_DATE\"]");

        // The object changes only when OBJECT_END_DATE exists; without it the object keeps status
        // 'remove'. The end date is overwritten regardless of its current value.
        if (end_date != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("OBJECT_END_DATE is empty, setting to " + object_start_date);
            }
            end_date.addAttribute("datavalue", object_start_date);
            end_date.addAttribute("status", "modify");
            object.addAttribute("status", "modify");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("OBJECT_END_DATE: " + (end_date == null ? null : end_date.attributeValue("datavalue")));
            LOG.debug("OBJECT STATUS: " + object.attributeValue("status"));
        }
    }

    /**
     * Stores the event; execute reads its document.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
    }
}
