/*
 * Validates a submitted set of split key objects against the rows stored in split_key_setup, then
 * marks newly created rows. For each object that is not being removed, the stored shares for its
 * object id and month must add up to exactly 1 and must include exactly one TERM member and one
 * SPOT member. In addition, at least one non-removed object must fall in January. The first failed
 * check throws, which skips every later check and the whole update pass; the catch turns the
 * message into a status 2 response. Only when all checks pass are the create-status rows given
 * class_name SPLIT_SPLIT_ITEM_OTHER and the status set to 0.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Kontrollerer at andelene under Split summerer til 100 % per måned,
 * at hver måned har et SPOT og et TERM ledd, og at andeler for Januar finnes.
 * Nye rader oppdateres deretter med class_name SPLIT_SPLIT_ITEM_OTHER.
 */
public class PostProcessSplitShares implements BusinessAction {
    private Logger log = Logger.getLogger(PostProcessSplitShares.class);
    protected UserEvent ue = null;

    @SuppressWarnings("unchecked")
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();

        List<Element> objListAll = document.selectNodes("/data/object");
        // Both lists are selected up front, so create-status objects are validated in the first
        // pass and then updated in the second.
        List<Element> objListCreate = document.selectNodes("/data/object[@status = 'create']");
        String foundJan = "N";

        Iterator<Element> iter;
        Element object;
        String objectId;
        String dayTime;
        String splitMemberId;
        String objectStatus;

        PreparedStatement pstm = null;
        ResultSet rsd = null;

        try {
            iter = objListAll.iterator();
            while (iter.hasNext()) {
                object = iter.next();
                objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
                dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
                objectStatus = object.attributeValue("status");

                String errText = "";

                // Each of the three scalar subqueries filters on the same object id and daytime,
                // so the single query needs six placeholders. Selecting from DUAL returns exactly
                // one row.
                String sql =
                        " SELECT " +
                        " ( " +
                        " SELECT SUM(sks.split_share_mth) " +
                        " FROM split_key_setup sks " +
                        " WHERE sks.object_id = ? " +
                        " AND sks.daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " ) sum_split_share_mth, " +

                        " ( " +
                        " SELECT COUNT(*) " +
                        " FROM split_key_setup sks " +
                        " WHERE sks.object_id = ? " +
                        " AND sks.daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
                        " AND sks.split_member_id = ec_split_item_other.object_id_by_uk('TERM') " +
                        " ) count_term, " +

                        " ( " +
                        " SELECT COUNT(*) " +
                        " FROM split_key_setup sks " +
                        " WHERE sks.object_id = ? " +
                        " AND sks.daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " AND sks.split_member_id = ec_split_item_other.object_id_by_uk('SPOT')" +
                        " ) count_spot " +

                        " FROM DUAL ";

                // The first seven characters of the ISO daytime are its year and month, and the
                // messages rely on this too, so daytime must have at least seven characters.
                log.debug("Validating split keys shares for object " + objectId + " in month " + dayTime.substring(0, 7));
                log.debug("Query SQL: \n\n" + sql);
                log.debug("Object status:" + objectStatus);

                // The previous iteration's statement and result set are handed to cleanUp before
                // pstm is reassigned. On the first pass both are still null. rsd is cleared so
                // that a later cleanUp does not receive it again.
                ConnectionFactory.cleanUp(pstm, rsd);
                rsd = null;
                pstm = conn.prepareStatement(sql);
                // The placeholders alternate: odd indexes take the object id and even indexes take
                // the daytime, matching the order of the subqueries.
                pstm.setString(1, objectId);
                pstm.setString(3, objectId);
                pstm.setString(5, objectId);

                pstm.setString(2, dayTime);
                pstm.setString(4, dayTime);
                pstm.setString(6, dayTime);

                rsd = pstm.executeQuery();

                while (rsd.next()) {

                    // The query still runs for removed objects, but its result is ignored for
                    // them.
                    if (!"remove".equals(objectStatus)) {
                        log.debug("sum_split_share_mth:" + rsd.getDouble("sum_split_share_mth"));

                        // check de andele per maaned...
                        if (rsd.getDouble("sum_split_share_mth") != 1) {
                            // A NULL sum, meaning no stored rows, is read as 0 by getDouble, which
                            // gives "(0.0)". Stored shares of 0.6 and 0.3 give 0.9, reported as
                            // "(90.0)". The TERM/SPOT count is checked only once the sum equals 1.
                            errText = "Split shares for month " + dayTime.substring(0, 7) + " (" + Double.toString(rsd.getDouble("sum_split_share_mth") * 100) + ") do not add up to 100 %.";
                        }

                        // alle måneder må ha et SPOT og et TERM ledd
                        else if (!(rsd.getInt("count_term") == 1 && rsd.getInt("count_spot") == 1)) {
                            errText = "Split must contain one Spot and one Term item per month (" + dayTime.substring(0, 7) + ").";
                        }
                    }


                }


                if (!"remove".equals(objectStatus)) {
                    // sjekk januar...

                    Calendar cal = DateHelper.toCalendar(dayTime);

                    // Calendar months are zero-based, so a daytime in January gives MONTH 0 and
                    // passes this test.
                    if (cal.get(Calendar.MONTH) + 1 == 1) {
                        foundJan = "Y";
                    }
                }

                if (!"".equals(errText)) {
                    // Stops at the first object that fails, so only that object's message reaches
                    // the response.
                    throw new Exception(errText);
                }
            }

            log.debug("January found: " + foundJan);


            // Removed objects never set the flag, so the January check needs a non-removed object
            // dated in January; an empty document fails here as well.
            if ("N".equals(foundJan)) {
                throw new Exception("Split shares for January are missing.");
            }


            iter = objListCreate.iterator();
            while (iter.hasNext()) {
                object = iter.next();
                objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
                dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
                splitMemberId = ((Element) object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");


                // Matches the stored row by object id, month and split member, the same three
                // properties read from each create-status object.
                String sql =
                        " UPDATE split_key_setup " +
                        " SET class_name = 'SPLIT_SPLIT_ITEM_OTHER' " +
                        " WHERE object_id = ? " +
                        " AND daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " AND split_member_id = ? ";

                log.debug("Updating class_name with SQL: \n\n" + sql);

                ConnectionFactory.cleanUp(pstm, rsd);
                rsd = null;
                pstm = conn.prepareStatement(sql);
                pstm.setString(1, objectId);
                pstm.setString(2, dayTime);
                pstm.setString(3, splitMemberId);

                pstm.execute();
            }
            response.setStatusCode(0);
        } catch (SQLException e) {
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            response.setStatusCode(2);
            // Validation failures arrive here as plain Exceptions, so their messages reach the
            // caller with the same ERR-00001 prefix as database errors.
            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } finally {
            ConnectionFactory.cleanUp(pstm, rsd);
        }

        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        ue = userEvent;

        // The document is serialized only for debug logging; a failure to serialize it aborts
        // construction of the action.
        if (log.isDebugEnabled()) {
            try {
                log.debug("Recieved XML for PostProcessSplitShares: \n" + XMLFormatHelper.toXml(ue.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }
}
