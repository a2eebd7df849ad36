/*
 * Runs a post-update stored procedure for each object marked with status modify in the request
 * document, passing the object's member number and daytime. The procedure calls run in document
 * order, and the response status becomes 0 only after all of them succeed. The first SQLException
 * stops the loop, leaving earlier calls already executed, and sets status 2 with the database
 * message. init must store the user event before execute runs.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PostUpdFcstRevnQuantitiesBusinessAction implements BusinessAction {
    private Logger log = Logger.getLogger(PostUpdFcstRevnQuantitiesBusinessAction.class);

    protected UserEvent ue = null;

    @SuppressWarnings("unchecked")
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();

        String xp = "/data/object[@status = 'modify']";
        List<Element> objList = document.selectNodes(xp);
        Iterator<Element> iter;
        Element object;

        long memberNo;
        String dayTime;

        CallableStatement cstmtUpdate = null;
        PreparedStatement pstm = null;

        try {
            iter = objList.iterator();

            while (iter.hasNext()) {
                object = iter.next();

                // MEMBER_NO must parse as a long: a non-numeric value throws
                // NumberFormatException, which passes out of execute because only SQLException is
                // caught.
                memberNo = Long.parseLong(((Element) object.selectSingleNode("property[@name=\"MEMBER_NO\"]")).attributeValue("datavalue"));
                dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");

                cstmtUpdate = conn.prepareCall("{call EcDp_Revn_Forecast.postUpdateFcstRevnQuantities(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
                // The long member number is bound with setDouble, so it is widened to a double
                // value.
                cstmtUpdate.setDouble(1, memberNo);
                cstmtUpdate.setString(2, dayTime);

                log.debug("memberNo: " + memberNo);
                log.debug("dayTime: " + dayTime);

                cstmtUpdate.execute();
                cstmtUpdate.close();
                // Clearing the reference after close means the cleanUp in finally only sees a
                // statement left open by a failed call.
                cstmtUpdate = null;
            }

            response.setStatusCode(0);
        } catch (SQLException e) {
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } finally {
            ConnectionFactory.cleanUp(pstm, null);
            ConnectionFactory.cleanUp(cstmtUpdate, null);
        }

        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
    }
}
