/*
 * Deletes every forecast object marked with status delete in the request document by calling a
 * stored procedure with the object's id and the session user. Each object is attempted on its own:
 * a failure is logged and recorded in the response, and the loop moves on to the next object.
 * Objects deleted successfully are detached from the request document, so only the failed ones
 * remain in it. init must store the user event before execute runs.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteForecastBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(DeleteForecastBusinessAction.class);
    protected UserEvent ue = null;
    private UserEventResponse response;

    @SuppressWarnings("unchecked")
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        CallableStatement cstm = null;
        // The user id is resolved from the event's principal and passed as the second procedure
        // argument for every deletion.
        String user = ECSessionContext.getUserId(ue.getUserPrincipal());
        Document document = ue.getDocument();

        String xp = "/data/object[@status = 'delete']";
        List<Element> list = document.selectNodes(xp);
        Iterator<Element> iter = list.iterator();
        Element object;
        String objectId;
        boolean failed = false;

        while (iter.hasNext()) {
            object = iter.next();
            // Every delete object must carry an OBJECT_ID property; if it is missing,
            // selectSingleNode yields null and execute throws.
            objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");

            try {
                cstm = conn.prepareCall("{call EcDp_Revn_Forecast.delFcstObj(?, ?)}");
                cstm.setString(1, objectId);
                cstm.setString(2, user);
                cstm.execute();
                cstm.close();
                // The element is detached only after the procedure call succeeds.
                object.detach();
                // The status is set to success only while no earlier object has failed.
                if (!failed) {
                    response.setStatusCode(0);
                }
            } catch (SQLException e) {
                LOG.warn("Failed delete ");
                failed = true;
                // Once one object fails, the status stays 2 for the rest of the loop, and the text
                // holds the message of the most recent failure. When no object has status delete,
                // no status code is set at all.
                response.setStatusCode(2);
                response.setText("ERR-00001: " + e.getMessage());
            } finally{
                ConnectionFactory.cleanUp(cstm, null);
            }
        }
        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
       this.ue = userEvent;       
    }
}
