/*
 * Turns a saved contract document into the parameters for a payment due date calculation, and
 * starts that calculation when the document's payment term uses a calculation rule. `execute`
 * reads the first object in the event's XML and splits its id into a contract ID and a document
 * key. It then runs one database query that looks up the contract document, payment term, calendar
 * collection, document date and payment term method in force at the object's DAYTIME. These
 * values, plus fixed job settings, are written back onto the same event. `init` must run before
 * `execute`, because `execute` reads and writes the event stored by `init`.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DocGenDueDateCalcBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(DocGenDueDateCalcBusinessAction.class);
    /**
     * Set by `init`. Because the event is shared, the parameters that `execute` adds here are what
     * the calculation action sees.
     */
    protected UserEvent ue = null;

    public Object execute(Connection con) throws BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();
        PreparedStatement ps = null;
        ResultSet rs = null;

        String contractID = "";
        String date = "", docKey = "", ecQuery = "";
        String paymentTermID = "";
        String paymentTermMethod = "";
        String contractDocID = "";
        String calendarCollectionID = "";
        String logLevel = "";
        Date docDate = null;
        Object result = null;

        try {

            Document document = ue.getDocument();

            Element object = (Element) document.selectSingleNode("/data/object");
            // When the event has no object, success is returned without touching the database.
            if (object == null) {
                // No object in the event => nothing to do
                response.setStatusCode(0);
                return response;
            }

            Element id = (Element) object.selectSingleNode("id");
            contractID = id.getText();
            // The contract ID is the id text before the first '$'; for example, "C1$X$D9" gives
            // "C1". An id with no '$' makes `substring` throw `StringIndexOutOfBoundsException`,
            // which is not among the caught types.
            contractID = contractID.substring(0, contractID.indexOf('$'));

            /*Get the Daytime for the document*/
            Element daytime = (Element) object.selectSingleNode("property[@name=\"DAYTIME\"]");
            // This value is passed unchanged to `to_date` with the mask YYYY-MM-DD"T"HH24:MI:SS,
            // so it must follow that layout or the query fails.
            date = daytime.attributeValue("datavalue");
            
            Element documentKey = (Element) object.selectSingleNode("id");
            // The document key is the text after the last '$'; for example, "C1$X$D9" gives "D9".
            // With no '$', `lastIndexOf` returns -1, so the whole id is used.
            docKey = documentKey.getText().substring(documentKey.getText().lastIndexOf('$') + 1);
           
            // Every column is a function call selected from dual, so the query yields one row.
            // Each '<=' lookup picks the version in effect at the DAYTIME.
            ecQuery = "select ec_cont_document.contract_doc_id(?) contract_doc_id,"
                    + " ec_contract_doc_version.payment_term_id(ec_cont_document.contract_doc_id("
                    + "?),to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') payment_term_id,"
                    + " ec_contract_doc_version.payment_calendar_coll_id(ec_cont_document.contract_doc_id("
                    + "?),to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') payment_calendar_coll_id,"
                    + " ecdp_contract_setup.getDocDate(?,?,"
                    + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') doc_date,"
                    + " ec_payment_term_version.payment_term_method(ec_contract_doc_version.payment_term_id(ec_cont_document.contract_doc_id("
                    + "?),to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<='),to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') payment_term_method from dual";

            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing: " + ecQuery);
            }

            // There are eleven placeholders, numbered in the order they appear in the query text:
            // the document key at 1, 2, 4, 7 and 9, the daytime at 3, 5, 8, 10 and 11, and the
            // contract ID at 6. Editing the query means renumbering these.
            ps = con.prepareStatement(ecQuery);
            ps.setString(1, docKey);
            ps.setString(2, docKey);
            ps.setString(3, date);
            ps.setString(4, docKey);
            ps.setString(5, date);
            ps.setString(6, contractID);
            ps.setString(7, docKey);
            ps.setString(8, date);
            ps.setString(9, docKey);
            ps.setString(10, date);
            ps.setString(11, date);

            rs = ps.executeQuery();

            // Only the last row's values are kept. If no row comes back, `docDate` stays null and
            // the later date conversions receive null.
            while (rs.next()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Resultset: " + rs.getString(1));
                }
                paymentTermID = rs.getString("payment_term_id");
                contractDocID = rs.getString("contract_doc_id");
                calendarCollectionID = rs.getString("payment_calendar_coll_id");
                paymentTermMethod = rs.getString("payment_term_method");
                docDate = rs.getDate("doc_date");
            }

            CustomiseView custview = CustomiseMgr.getCustomiseView();
            CustomiseProperty cp = custview.getProperty("/com/ec/revn/sp/calc/defaultvalue/loglevel");
            // The log level is the customised property value that applies at the document date.
            logLevel = cp.getValueString(docDate);

            ue.setParameter("contract_id", contractID);
            ue.setParameter("contract_doc_id", contractDocID);
            ue.setParameter("document_key", docKey);
            ue.setParameter("payment_term_id", paymentTermID);
            ue.setParameter("calendar_collection_id", calendarCollectionID);
            // The end date is the day after the start date, so the calculation covers a single
            // day, matching period DAY.
            ue.setParameter("startdate", DateHelper.toIsoDate(docDate));
            ue.setParameter("enddate", DateHelper.getTomorrow(DateHelper.toIsoDate(docDate)));
            ue.setParameter("context", "EC_REVN_DD");
            ue.setParameter("jobcode", "PAYMENT_DUE_DATE_CALC");
            ue.setParameter("jobname", "PaymenDueDateCalc");
            ue.setParameter("loglevel", logLevel);
            ue.setParameter("period", "DAY");
            ue.setParameter("logclass", "CALC_REVN_LOG");

            if (LOG.isDebugEnabled()) {
                LOG.debug("The following arguments where added for calculation purposes:");
                LOG.debug("contractID: " + contractID);
                LOG.debug("contractDocID: " + contractDocID);
                LOG.debug("docKey: " + docKey);
                LOG.debug("payment_term_id: " + paymentTermID);
                LOG.debug("calendar_collection_id: " + calendarCollectionID);
                LOG.debug("date: " + date);
                // These debug lines print the event's daytime, not the document date that the
                // start and end parameters were built from.
                LOG.debug("enddate: " + DateHelper.getTomorrow(date));
                LOG.debug("context: EC_REVN_DD");
                LOG.debug("jobcode: PAYMENT_DUE_DATE_CALC");
                LOG.debug("PaymenDueDateCalc: PaymenDueDateCalc");
                LOG.debug("loglevel: " + logLevel);
                LOG.debug("period: DAY");
                LOG.debug("logclass: CALC_REVN_LOG");
            }

            // Set before the branch, so a payment term that is not CALC_RULE still returns success
            // with the parameters attached.
            response.setStatusCode(0);

            // This is an exact, case-sensitive match. A null method skips the calculation.
            if (paymentTermMethod != null && paymentTermMethod.compareTo("CALC_RULE") == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Payment term is CALC_RULE. Initiating the due date calculation");
                }
                /*
                 * Then initiate the due date calculation
                 */
                Class cls = Class.forName("com.ec.frmw.bs.calc.engine.CalcAction");
                // The class is loaded by name at run time. Load or instantiation failures are
                // `ReflectiveOperationException`s, caught below.
                BusinessAction calcAction = (BusinessAction) cls.newInstance();
                // The calculation receives the same event, carrying the parameters set above.
                calcAction.init(ue);
                result = calcAction.execute(con);

                // The calculation's result becomes this action's response, so its status and text
                // reach the caller.
                response = (UserEventResponse) result;
                response.setStatusCode(((UserEventResponse) result).getStatusCode());

            }

        } catch (ReflectiveOperationException | UnableToMakeBusinessAction | IOException | EJBException | FinderException | NamingException | ParseException | SQLException | ExecutionException e) {
            LOG.error("Executing DocGenDueDateCalcBusinessAction", e);
            // Every checked failure is logged and rethrown as an `EJBException`; the `finally`
            // block still releases the statement.
            throw new EJBException("Executing DocGenDueDateCalcBusinessAction failed", e);
        } finally {
            // This runs on every exit, including the early return, and releases the statement and
            // result set.
            ConnectionFactory.cleanUp(ps, rs);
        }
        return response;

    }

    /**
     * Returns true as soon as any direct child with status "modify" has the name
     * PAYMENT_DUE_BASE_DATE, ignoring case, and false otherwise, including for an object with no
     * children. A modified child without a name attribute throws `NullPointerException`.
     */
    public boolean baseDateUpdated(Element object) {

        String attrName = "";
        String attrValue = "";
        String attrDataType = "";
        String status = "";

        Iterator pIt = object.elements().iterator();
        while (pIt.hasNext()) {
            Element prop = (Element) pIt.next();
            status = prop.attributeValue("status");
            if ((status != null) && (status.equals("modify"))) {
                attrName = prop.attributeValue("name");
                if (attrName.equalsIgnoreCase("PAYMENT_DUE_BASE_DATE")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.ue = userEvent;
    }

}
