/*
 * Saves edits to three code attributes of modified objects. The attributes are company category,
 * currency and unit of measure. For each object marked modify in the event document, it reads
 * OBJECT_ID, DAYTIME and the three code properties with their values, revision texts and statuses.
 * It then calls EcDp_Objects.setObjAttrText once for each code whose own status is modify, passing
 * the current user. One CallableStatement is prepared before the loop and reused for every call.
 * The first SQL error ends the loop and sets status 2 with ERR-00001 text. init must be called
 * first, because execute reads the user and document from the stored event.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class GeneralPricesTable1BusinessAction implements BusinessAction {
    private static final Logger LOG = Logger.getLogger(GeneralPricesTable1BusinessAction.class);

    protected UserEvent ue = null;

    public GeneralPricesTable1BusinessAction() {
        super();
    }

    @Override
    public Object execute(final Connection con) throws BusinessActionExecuteException {
        final UserEventResponse response = new UserEventResponse();
        CallableStatement cstmt = null;
        ResultSet rs = null;
        // The user is resolved once per execute call and passed as parameter 7 to every call.
        final String user = ECSessionContext.getUserId(ue.getUserPrincipal());

        try {
            final Document document = ue.getDocument();

            // Parameter 2 is parsed with the pattern 'YYYY-MM-DD"T"HH24:MI:SS', so DAYTIME must
            // arrive in that form. The escaped quotes make T a literal. The parameters in order
            // are object id, daytime, attribute name, value, a null date, a null text, user and
            // revision text.
            cstmt = con.prepareCall("{call EcDp_Objects.setObjAttrText(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?, ?, ?, ?)}");

            // Only objects whose status is modify are processed. An empty list means no calls and
            // status 0.
            final List list = document.selectNodes("/data/object[@status = 'modify']");
            Element object;

            // These values live outside the loop and only the three statuses are reset per object.
            // An object lacking, say, an OBJECT_ID property reuses the previous object's value.
            String object_id = "";
            String daytime = "";
            String company_category_code = "";
            String company_category_code_rev_text = "";
            String currency_code = "";
            String currency_code_rev_text = "";
            String uom_code = "";
            String uom_code_rev_text = "";
            String company_category_code_status = "";
            String currency_code_status = "";
            String uom_code_status = "";

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                object = (Element) iter.next();
                // Resetting the statuses keeps a code that is absent on this object from being
                // written again with the previous object's value.
                company_category_code_status = "";
                currency_code_status = "";
                uom_code_status = "";

                // Every child element is examined whatever its tag, and matching is on the exact,
                // case-sensitive name attribute.
                for (final Iterator pIt = object.elements().iterator(); pIt.hasNext();) {
                    final Element prop = (Element) pIt.next();

                    if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
                        object_id = prop.attributeValue("datavalue");

                    } else if ("DAYTIME".equals(prop.attributeValue("name"))) {
                        daytime = prop.attributeValue("datavalue");

                    } else if ("COMPANY_CATEGORY_CODE".equals(prop.attributeValue("name"))) {
                        company_category_code = prop.attributeValue("datavalue");
                        company_category_code_rev_text = prop.attributeValue("datarevtext");
                        company_category_code_status = prop.attributeValue("status");

                    } else if ("CURRENCY_CODE".equals(prop.attributeValue("name"))) {
                        currency_code = prop.attributeValue("datavalue");
                        currency_code_rev_text = prop.attributeValue("datarevtext");
                        currency_code_status = prop.attributeValue("status");

                    } else if ("UOM_CODE".equals(prop.attributeValue("name"))) {
                        uom_code = prop.attributeValue("datavalue");
                        uom_code_rev_text = prop.attributeValue("datarevtext");
                        uom_code_status = prop.attributeValue("status");
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("OBJECT_ID: " + object_id);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("DAYTIME: " + daytime);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("COMPANY_CATEGORY_CODE: " + company_category_code + ", " + company_category_code_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("CURRENCY_CODE: " + currency_code + ", " + currency_code_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("UOM_CODE: " + uom_code + ", " + uom_code_status);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User: " + user);
                }

                // Each code is written on its own, so an object with only CURRENCY_CODE modified
                // makes a single call with attribute name "CURRENCY_CODE".
                if (company_category_code_status.equals("modify")) {
                    cstmt.setString(1, object_id);
                    cstmt.setString(2, daytime);
                    cstmt.setString(3, "COMPANY_CATEGORY_CODE");
                    cstmt.setString(4, company_category_code);
                    // Parameters 5 and 6 are always sent as typed nulls.
                    cstmt.setNull(5, java.sql.Types.DATE);
                    cstmt.setNull(6, java.sql.Types.VARCHAR);
                    cstmt.setString(7, user);
                    cstmt.setString(8, company_category_code_rev_text);
                    // Parameters are overwritten before each reuse of the statement, so no value
                    // carries over between calls.
                    cstmt.execute();
                }

                if (currency_code_status.equals("modify")) {
                    cstmt.setString(1, object_id);
                    cstmt.setString(2, daytime);
                    cstmt.setString(3, "CURRENCY_CODE");
                    cstmt.setString(4, currency_code);
                    cstmt.setNull(5, java.sql.Types.DATE);
                    cstmt.setNull(6, java.sql.Types.VARCHAR);
                    cstmt.setString(7, user);
                    cstmt.setString(8, currency_code_rev_text);
                    cstmt.execute();
                }

                if (uom_code_status.equals("modify")) {
                    cstmt.setString(1, object_id);
                    cstmt.setString(2, daytime);
                    cstmt.setString(3, "UOM_CODE");
                    cstmt.setString(4, uom_code);
                    cstmt.setNull(5, java.sql.Types.DATE);
                    cstmt.setNull(6, java.sql.Types.VARCHAR);
                    cstmt.setString(7, user);
                    cstmt.setString(8, uom_code_rev_text);
                    cstmt.execute();
                }
            }

            // Reached only when every call for every object has succeeded.
            response.setStatusCode(0);

        } catch (java.sql.SQLException e) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();

        } finally {
            // The connection argument is null, so only the statement is handed to cleanUp. This
            // runs on both success and failure.
            ConnectionFactory.cleanUp(null, cstmt, rs);
        }
        return response;
    }

    @Override
    public void init(final UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.ue = userEvent;
    }

}
