/*
 * When the DIST_SPLIT_TYPE property of the first object in the event document is marked 'modify',
 * copies its value onto the split key related to that object. The object's start date is fetched
 * as 'dd.mm.yyyy' text. That text is used to find the related SPLIT_KEY object at that date, and
 * it is passed again when setting two attributes on it. All three calls are prepared up front and
 * closed in the finally block.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class is for updating the SPLIT_KEY_METHOD and SPLIT_TYPE attributes of the
 * related split key when DIST_SPLIT_TYPE is modified.
 */
public class UpdateSplitKeyCtrTransGeneralBusinessAction implements BusinessAction {
    
    private static final Logger LOG = Logger.getLogger(UpdateSplitKeyCtrTransGeneralBusinessAction.class);

    /**
     * init must run before execute, which reads the document from this field.
     */
    protected UserEvent ue = null;

    public UpdateSplitKeyCtrTransGeneralBusinessAction() {
        super();
    }

    @Override
    public Object execute(Connection con) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        CallableStatement cstmt = null;
        CallableStatement cstmt2 = null;
        CallableStatement cstmtStartDate = null;

        try {
            Document document = ue.getDocument();
            // The start-date call returns the date already formatted as 'dd.mm.yyyy', which is why
            // the other two calls convert their date argument back with the same mask.
            cstmt = con.prepareCall("{? = call Ecdp_Objects.Getobjidtorel(?, ?, to_date(?,'dd.mm.yyyy'))}");
            cstmt2 = con.prepareCall("{call Ecdp_Objects.Setobjattrtext(?, to_date(?,'dd.mm.yyyy'), ?, ?, ?, ?, ? , ?)}");
            cstmtStartDate = con.prepareCall("{? = call to_char(Ecdp_Objects.Getobjstartdate(?),'dd.mm.yyyy')}");
            
            List list = document.selectNodes("/data/object");
           
            
            Element objectIdNode = null;
            Element fieldSplitTypeNode = null;
            
            // Only the first object element is read; any further objects in the document are
            // ignored.
            Element object = (Element) list.iterator().next();
            objectIdNode = (Element) object.selectSingleNode(
            "property[@name=\"OBJECT_ID\"]");
            fieldSplitTypeNode = (Element) object.selectSingleNode(
            "property[@name=\"DIST_SPLIT_TYPE\"]");
            
            
            // Nothing is updated unless the DIST_SPLIT_TYPE property exists and its status is
            // 'modify'; otherwise the response still reports success.
            if (fieldSplitTypeNode != null && fieldSplitTypeNode.attributeValue("status").equals("modify"))
            {
                // retrieve start date
                cstmtStartDate.registerOutParameter(1, Types.VARCHAR);
                String strObj = objectIdNode.attributeValue("datavalue");
                cstmtStartDate.setString(2,strObj);
                
                cstmtStartDate.execute();               
                String objectStartDate = cstmtStartDate.getString(1);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("TTObjectId: " + objectIdNode.attributeValue("datavalue"));
                    LOG.debug("startDate: " + objectStartDate);
                }               
                // retrieve the related SPLIT_KEY object id
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2,strObj);
                cstmt.setString(3, "SPLIT_KEY");
                cstmt.setString(4, objectStartDate);
                
                cstmt.execute();               
                String splitKeyObjectId = cstmt.getString(1);
                
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("SKObjectID: " + splitKeyObjectId);
                }
                // set SPLIT_KEY_METHOD from DIST_SPLIT_TYPE, then SPLIT_TYPE to STREAM_ITEM
                String user = ECSessionContext.getUserId(ue.getUserPrincipal());
                // A null or empty id means no split key is related at that date, so both attribute
                // writes are skipped and success is still reported.
                if (splitKeyObjectId != null && splitKeyObjectId.length() > 0)
                {
                    // The arguments are the split key id, start date, attribute name, value, a
                    // null date, a null text, the user and the property's datarevtext attribute.
                    cstmt2.setString(1, splitKeyObjectId);
                    cstmt2.setString(2, objectStartDate);
                    cstmt2.setString(3, "SPLIT_KEY_METHOD");
                    cstmt2.setString(4, fieldSplitTypeNode.attributeValue("datavalue"));
                    cstmt2.setNull(5, Types.DATE);
                    cstmt2.setNull(6, Types.VARCHAR);                
                    cstmt2.setString(7, user);
                    cstmt2.setString(8, fieldSplitTypeNode.attributeValue("datarevtext"));
                    cstmt2.execute();
                    
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("fieldSplitType: " + fieldSplitTypeNode.attributeValue("datavalue"));
                    }
                
                    // Only the attribute name and value are rebound; JDBC keeps the other six
                    // parameters from the first call, so the second write uses the same object,
                    // date, user and revision text.
                    cstmt2.setString(3, "SPLIT_TYPE");
                    cstmt2.setString(4, "STREAM_ITEM");
                    cstmt2.execute();
                }
            }    
            
            response.setStatusCode(0);
        } catch (SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: "+e.getMessage());
        } finally {
            // Each statement is closed here even when a prepare or execute failed partway through.
            ConnectionFactory.cleanUp(cstmt, null);
            ConnectionFactory.cleanUp(cstmt2, null);
            ConnectionFactory.cleanUp(cstmtStartDate, null);
        }

        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;
    }
}
