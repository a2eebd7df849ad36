/*
 * Runs the journal mapping process by looking up JournalMappingBean through JNDI and passing it
 * the current user event.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.sp.model.ejb.bean.JournalMappingBean;

import java.sql.Connection;

import javax.naming.InitialContext;

public class CostMappingBusinessAction extends AbstractBusinessAction {

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);

        try {
            InitialContext initialContext = new InitialContext();
            JournalMappingBean journalMappingBean = (JournalMappingBean) initialContext.lookup(JournalMappingBean.JNDI_GLOBAL_NAME);
            // userEvent comes from AbstractBusinessAction. Any exception from the lookup or the
            // run yields status 2 with its message; otherwise the status stays 0.
            journalMappingBean.run(userEvent);
        
        } catch (Exception ex) {
            response.setStatusCode(2);
            response.setText("Data mapping process failed. " + ex.getMessage());
        }

        return response;
    }
    
}
