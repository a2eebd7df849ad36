// Stand-in for the host calculation engine's action, written from the project's callers
// (LineItemCalc, DueDateCalc, DocGenDueDateCalcBusinessAction load it by name): it records the
// call with the event parameters it receives and answers status 0; it calculates nothing.
package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.standin.Recorder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records "CalcAction.execute" with the event parameters as "name=value", sorted by name.
 */
public class CalcAction implements BusinessAction {
    private UserEvent event;

    public void init(UserEvent event) {
        this.event = event;
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        Map<String, Object> params = new TreeMap<String, Object>(event.getParmeters());
        String[] args = new String[params.size()];
        int i = 0;
        for (Map.Entry<String, Object> param : params.entrySet()) {
            args[i++] = param.getKey() + "=" + param.getValue();
        }
        try {
            Recorder.call(conn, "CalcAction.execute", args);
        } catch (SQLException e) {
            throw new BusinessActionExecuteException(e.getMessage(), e);
        }
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        return response;
    }
}
