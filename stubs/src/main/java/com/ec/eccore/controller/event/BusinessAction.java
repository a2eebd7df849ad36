// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.sql.Connection;

/**
 * A business action: created by name, given the event with init, then run with execute on the
 * transaction connection of the request. execute returns a UserEventResponse.
 */
public interface BusinessAction
{
    void init(UserEvent userEvent) throws UnableToMakeBusinessAction;

    Object execute(Connection conn) throws BusinessActionExecuteException;
}
