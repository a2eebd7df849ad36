/*
 * Runs one cascade pass for the current user by handing a CascadeProcess, built on the request
 * connection, a process logger and a merged job source. The source combines the jobs carried by
 * the incoming user event with the user's pending Async and Sync jobs, looked up under the session
 * user id derived from the principal. Success returns status 0, and any exception is rethrown
 * wrapped, so the caller sees the failure instead of a status code.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.JobReaderResultMerge;
import com.ec.revn.vo.cascading.job.PendingJobReader;
import com.ec.revn.vo.cascading.job.PendingJobType;
import com.ec.revn.vo.cascading.job.UserEventJobReader;

import java.sql.Connection;

public class CascadeBusinessAction extends AbstractBusinessAction
{
    public Object execute( Connection con ) throws BusinessActionExecuteException
    {
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode( 0 );

        try
        {
            String userId = ECSessionContext.getUserId( userEvent.getUserPrincipal() );
            CascadeProcess process = new CascadeProcess( con );
            process.process( CascadeProcessLogger.create( con ),
                    new JobReaderResultMerge(
                        new UserEventJobReader( userEvent ),
                        new PendingJobReader( userId, con, PendingJobType.Async ),
                        new PendingJobReader( userId, con, PendingJobType.Sync )
                    )
            );
        }
        catch ( Exception ex )
        {
            throw new BusinessActionExecuteException( "Failed to run cascade business action", ex );
        }

        return response;
    }
}
