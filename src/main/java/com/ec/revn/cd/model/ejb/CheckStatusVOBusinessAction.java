package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Runs the status check for the VO module.
 */
public class CheckStatusVOBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(CheckStatusVOBusinessAction.class);
    protected UserEvent ue;
   
    /**
     * Implementation of method defined in com.ec.eccore.controller.event.BusinessAction
     * @param conn - database connection.
     * @return UserEventResponse.
     * @throws BusinessActionExecuteException
     **/
    public Object execute(java.sql.Connection conn)
            throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        try {
            String moduleCode = "VO";
            // The module code picks which module CheckStatusBusinessAction checks. The IN and SP
            // actions differ from this one only in this value.
            CheckStatusBusinessAction csba = new CheckStatusBusinessAction(conn, moduleCode);
            csba.execute();
            // Status 0 marks success. Both failure paths below set status 2 with an "ERR-00001: "
            // prefix and return the response instead of throwing.
            response.setStatusCode(0);
        } catch (GenericException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            }catch (SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }
        return response;
    }

    /**
     * Implementation of method defined in com.ec.eccore.controller.event.BusinessAction
     *
     * Binds the event with this BusinessAction.
     * 
     * @param userEvent UserEvent to to be executed by this BusinessAction.
     * @throws UnableToMakeBusinessAction exception.
     **/
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;

        // The document is serialized only when debug logging is on, so an IOException can fail
        // init only in that case.
        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }
}
