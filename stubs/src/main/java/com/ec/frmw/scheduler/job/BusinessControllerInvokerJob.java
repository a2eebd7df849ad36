// Stand-in for the host framework's BusinessControllerInvokerJob, written from the project's
// callers: the quartz job that runs a scheduled business action.
package com.ec.frmw.scheduler.job;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.standin.HostRunner;
import com.ec.standin.Recorder;

import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Records its run in the call log as BusinessControllerInvokerJob(key=value, ...) with the job's
 * data, then runs the business action that EC_CALL_RESULT answers for that call, if any, through
 * the runner's dispatch; the data are the event's parameters, the document is an empty data
 * document.
 */
public class BusinessControllerInvokerJob implements Job {
    private static final Logger LOG = Logger.getLogger(BusinessControllerInvokerJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        Map<String, String> params = new TreeMap<String, String>();
        for (Object entry : context.getMergedJobDataMap().entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        Connection conn = null;
        try {
            String[] args = new String[params.size()];
            int i = 0;
            for (Map.Entry<String, String> param : params.entrySet()) {
                args[i++] = param.getKey() + "=" + param.getValue();
            }
            conn = ConnectionFactory.getConnection();
            String action = Recorder.call(conn, "BusinessControllerInvokerJob", args);
            if (action != null) {
                UserEvent event = HostRunner.event(DocumentHelper.createDocument(DocumentHelper.createElement("data")),
                        params);
                UserEventResponse response = HostRunner.action(action, event, null);
                LOG.info(action + ": status " + response.getStatusCode() + ", " + response.getText());
            }
        } catch (Exception e) {
            throw new JobExecutionException(e);
        } finally {
            ConnectionFactory.cleanUp(conn);
        }
    }
}
