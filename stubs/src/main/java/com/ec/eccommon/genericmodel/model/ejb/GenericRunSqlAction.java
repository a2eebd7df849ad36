// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.genericmodel.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Runs the SQL function call given in the event parameter "sql" (e.g. "call pkg.fn('x')") on the
 * transaction connection and returns its text result as the response attribute "returnValue".
 */
public class GenericRunSqlAction implements BusinessAction
{
    private final Logger logger = Logger.getLogger(getClass());

    private UserEvent userEvent;

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
        this.userEvent = userEvent;
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException
    {
        String sql = userEvent.getParameter("sql");
        if (sql == null)
        {
            throw new BusinessActionExecuteException("No sql parameter given");
        }
        CallableStatement cstmt = null;
        try
        {
            cstmt = conn.prepareCall("{?=" + sql + "}");
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.execute();
            UserEventResponse response = new UserEventResponse();
            response.setAttribute("returnValue", cstmt.getString(1));
            getLogger().debug("Ran " + sql);
            return response;
        }
        catch (SQLException e)
        {
            throw new BusinessActionExecuteException(e.getMessage(), e);
        }
        finally
        {
            ConnectionFactory.cleanUp(null, cstmt, null);
        }
    }

    protected Logger getLogger()
    {
        return logger;
    }
}
