/*
 * Writes edited monthly values of yearly summary rows into cont_journal_summary. For each object
 * with status modify, every property also marked modify names a month in characters 6 to 8 and
 * carries the new value. Each such property becomes one UPDATE of the object's VALUE_COLUMN
 * column, matched by summary setup id, that month's document key, first-of-month period and tag.
 * Statements are cached per column name and batched, and the batches run only after every object
 * has been read; an SQLException yields status 2.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveYearlySummaryDocValue implements BusinessAction {
    protected final Logger log = Logger.getLogger(this.getClass());
    protected UserEvent ue = null;
    private Map<String, String> mthDocKeys = new HashMap<String, String>();



    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
  public Object execute(Connection conn) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();
        // Keyed by value column, so objects sharing a column reuse one statement and one batch;
        // insertion order fixes the order in which the batches execute.
        Map<String, PreparedStatement> statements = new LinkedHashMap<String, PreparedStatement>();
        response.setStatusCode(0); // Initialize with Success.

        String updateSQL = " UPDATE cont_journal_summary SET ";
        // Parameters: 1 the new value, 2 the setup id, 3 the document key, 4 the period as
        // YYYY-MM-DD, 5 the tag.
        String whereSQL = " WHERE summary_setup_id = ? "
                          + " AND document_key = ? "
                          + " AND period = to_date(?,'YYYY-MM-DD') "
                          + " AND tag = ? ";

        try {
            List modifyList = document.selectNodes("/data/object[@status = 'modify']") ;

            Iterator iter = modifyList.iterator();
            while (iter.hasNext()) {
                Iterator propIter;
                Element object = (Element) iter.next();
                // These four properties are looked up and dereferenced directly, so each modified
                // object must carry them.
                String ssId = ((Element)object.selectSingleNode("property[@name=\"SUMMARY_SETUP_ID\"]")).attributeValue("datavalue");
                String valueColumn = ((Element)object.selectSingleNode("property[@name=\"VALUE_COLUMN\"]")).attributeValue("datavalue");
                String summaryYear = ((Element)object.selectSingleNode("property[@name=\"SUMMARY_YEAR\"]")).attributeValue("datavalue");
                String tag =  ((Element)object.selectSingleNode("property[@name=\"TAG\"]")).attributeValue("datavalue");

                // Loops through all col properties modified
                propIter = object.selectNodes("property[@status='modify']").iterator();
                while (propIter.hasNext()) {

                    String batchSQL = "";

                    String docKey = "";
                    String period = "";
                    String mth    = "";
                    String mthNum = "";

                    Element prop = (Element) propIter.next();
                    String propName = prop.attributeValue("name");
                    String propValue = prop.attributeValue("datavalue");

                    // Positions 6 to 8 are read as a three-letter month, e.g. "MAR" gives mthNum
                    // "03", period "Y-03-01" for summaryYear Y, and docKey from property
                    // DOC_KEY_MAR. A name shorter than nine characters throws
                    // StringIndexOutOfBoundsException, which the SQLException catch does not
                    // handle.
                    mth = propName.substring(6, 9);
                    mthNum = resolveMthNum(mth);
                    period = summaryYear + "-" + mthNum + "-01";
                    docKey = resolveDocKey(object, mth);

                    // A blank value is written as SQL NULL, clearing the column.
                    if (propValue == null || "".equals(propValue)) {
                        propValue = null;
                    }

                    PreparedStatement pstm = statements.get(valueColumn);
                    if (pstm == null) {
                        // The column name goes into the SQL text rather than being bound, so it is
                        // checked once, when its statement is first created; a failing name raises
                        // SQLException and status 2.
                        checkColumnName(valueColumn);
                        batchSQL = updateSQL + valueColumn + " = ?" + whereSQL;
                        pstm = conn.prepareStatement(batchSQL);
                        statements.put(valueColumn, pstm);
                    }

                    if (propValue == null) {
                        pstm.setNull(1, Types.VARCHAR);
                    } else {
                        pstm.setString(1, propValue);
                    }
                    pstm.setString(2, ssId);
                    pstm.setString(3, docKey);
                    pstm.setString(4, period);
                    pstm.setString(5, tag);

                    log.debug("SQL Update created for batch: " + updateSQL + valueColumn + " = ?" + whereSQL
                            + " [" + propValue + ", " + ssId + ", " + docKey + ", " + period + ", " + tag + "]");

                    // Nothing is executed yet; the row waits in its column's batch until all
                    // objects are read.
                    pstm.addBatch();
                } // Prop Iterator

            } // Object Iterator

            // Batches run in the order columns were first met; a failure in one skips the
            // remaining batches and sets status 2.
            for (PreparedStatement pstm : statements.values()) {
                pstm.executeBatch();
            }

        }
        catch (SQLException e) {
            response.setStatusCode(2);
            e.printStackTrace();
            return response;
        } finally {
            // Every cached statement is closed whether or not its batch ran.
            for (PreparedStatement pstm : statements.values()) {
                ConnectionFactory.cleanUp(pstm, null);
            }
        }
        return response;
    } // END execute

    private static void checkColumnName(String column) throws SQLException {
        // Accepts a letter followed by letters, digits, _, $ or #, e.g. AMOUNT_1 passes while "A
        // B" or an empty string fails.
        if (column == null || !column.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            throw new SQLException("Invalid value column: " + column);
        }
    }


    private String resolveMthNum(String mth) {
        // Unknown abbreviations, including lowercase ones, return "", giving a period of
        // summaryYear + "--01".
        String retVal = "";

        if ("JAN".equals(mth)) {
            retVal = "01";
        } else if ("FEB".equals(mth)) {
            retVal = "02";
        } else if ("MAR".equals(mth)) {
            retVal = "03";
        } else if ("APR".equals(mth)) {
            retVal = "04";
        } else if ("MAY".equals(mth)) {
            retVal = "05";
        } else if ("JUN".equals(mth)) {
            retVal = "06";
        } else if ("JUL".equals(mth)) {
            retVal = "07";
        } else if ("AUG".equals(mth)) {
            retVal = "08";
        } else if ("SEP".equals(mth)) {
            retVal = "09";
        } else if ("OCT".equals(mth)) {
            retVal = "10";
        } else if ("NOV".equals(mth)) {
            retVal = "11";
        } else if ("DEC".equals(mth)) {
            retVal = "12";
        }

        return retVal;
    }

  private String resolveDocKey(Element object, String mth) {
        // The property DOC_KEY_ followed by the month, e.g. DOC_KEY_JAN, must exist on the object.
        return ((Element)object.selectSingleNode("property[@name=\"DOC_KEY_" + mth + "\"]")).attributeValue("datavalue");
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // Only the event is stored; execute fetches the document from ue. With debug logging on,
        // serializing the document can also fail init with an IOException.
        ue = userEvent;
        if (log.isDebugEnabled()) {
            try {
                log.debug( "Received xml for SaveYearlySummaryDocValue: \n" + XMLFormatHelper.toXml( ue.getDocument() ) );
            } catch( IOException e ) {
                throw new UnableToMakeBusinessAction( "Error parsing document." );
            }
        }
    }

}
