/*
 * Runs the journal mapping process by looking up JournalMappingBean through JNDI and calling its
 * run method with the current userEvent and true. Any exception from the lookup or from the run
 * turns the preset status 0 into 2, and its message is appended to "Data mapping process failed.".
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.sp.model.ejb.bean.JournalMappingBean;

import java.sql.Connection;

import javax.naming.InitialContext;

public class JournalMappingTestBusinessAction extends AbstractBusinessAction
{

    private UserEventResponse response;

    public JournalMappingTestBusinessAction()
    {
    }

    public Object execute(Connection connection)
            throws BusinessActionExecuteException
    {
        response = new UserEventResponse();
        response.setStatusCode(0);
        try
        {
            InitialContext initialContext = new InitialContext();
            JournalMappingBean journalMappingBean = (JournalMappingBean) initialContext.lookup(JournalMappingBean.JNDI_GLOBAL_NAME);
            // userEvent is inherited from AbstractBusinessAction; the connection passed to execute
            // is not used.
            journalMappingBean.run(userEvent, true);
        }
        catch (Exception ex)
        {
            response.setStatusCode(2);
            response.setText((new StringBuilder()).append("Data mapping process failed. ").append(ex.getMessage()).toString());
        }
        return response;
    }
}
