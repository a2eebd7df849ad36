/*
 * Runs the cascade for all pending jobs of the calling user: a CascadeProcess on the given
 * connection reads Sync, Async and AsyncInBulk jobs through three PendingJobReader instances keyed
 * by the principal name, not by the session user id that CascadeBusinessAction uses. Unlike that
 * action, failures are caught and reported as status code 2 instead of being thrown.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;

import java.sql.Connection;

public class CascadeJob extends AbstractBusinessAction
{
    /**
     * Executes the Cascade Job.
     *
     * @param conn the Database Connection
     * @return Object of UserEventResponse.
     * @throws BusinessActionExecuteException
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException
    {
        log.debug("In execute of CascadeJob");
        log.debug("Connection conn:"+conn);
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);

        CascadeProcess process = new CascadeProcess( conn );
        try
        {
            process.process(
                    CascadeProcessLogger.create( conn ),
                    new PendingJobReader( userEvent.getUserPrincipal().getName( ), conn, PendingJobType.Sync ),
                    new PendingJobReader( userEvent.getUserPrincipal().getName( ), conn, PendingJobType.Async ),
                    new PendingJobReader( userEvent.getUserPrincipal().getName(), conn, PendingJobType.AsyncInBulk ));
        }
        catch (Exception e)
        {
            log.error("CascadeJob failed with exception: " + e.getMessage() );
            response.setStatusCode(2);
            response.setText("Error : " + e.getMessage());
        }

        // On failure the error text set in the catch is replaced here by the generic message, so
        // the exception message only appears in the log.
        if ( response.getStatusCode() == 0  )
        {
            response.setText( "Cascade Job executed successfully." );
        }
        else
        {
            response.setText( "Cascade Job failed." );
        }
        log.debug( "Cascade Job executed, returning status code: " + response.getStatusCode()
                +  ", and text: " + response.getText() );

        return response;
    }
}
