/*
 * Transfers the contract documents selected in a user event and then hands their keys to a
 * configurable ERP interface action. init stores the event and two parameters, and execute returns
 * at once when SKIP_TRANSFER is true. Otherwise getDocumentsToTransfer keeps only documents that
 * are flagged SET_TO_NEXT_IND, exist in CONT_DOCUMENT, sit at level TRANSFER and book to the
 * financial system. transfer routes each of them to one TransferBusinessAction method while
 * building a comma-separated key list, and sendToErp passes that list to the class named by the
 * ERP_INTERFACE_CLASS system attribute.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.cd.model.ejb.TransferBusinessAction;
import com.ec.revn.frmw.BooleanString;
import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.util.Strings;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.StringReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Transfer a contract document. Note: the assigned "FINANCIAL_CODE" for a document controls which transfer logic
 * is performed.
 */
public class TransferSP implements BusinessAction {

    /**
     * Event parameter read by execute; any value other than a case-insensitive true leaves the
     * transfer enabled.
     */
    private static final String RETRIEVE_ARG_SKIP_TRANSFER = "SKIP_TRANSFER";
    private static Logger log = Logger.getLogger(TransferSP.class);
    /**
     * Reads one CONT_DOCUMENT row by DOCUMENT_KEY and maps it through Document.RecordReader; the
     * static query is shared by all instances.
     */
    private static Query<Document> GetDocumentInfoQuery = new Query<Document>(
            "SELECT OBJECT_ID, DOCUMENT_KEY, BOOK_DOCUMENT_IND, FINANCIAL_CODE, EXT_DOCUMENT_KEY, DOCUMENT_TYPE, DOCUMENT_LEVEL_CODE " + //
                    "FROM CONT_DOCUMENT " + //
                    "WHERE DOCUMENT_KEY = ?", //
            new Document.RecordReader());
    /**
     * Reads the ERP_INTERFACE_CLASS attribute text, taken at the database's current time, from the
     * class_name column.
     */
    private static Query<String> GetErpInterfaceClassName = new Query<String>(
            "select ec_ctrl_system_attribute.attribute_text(sysdate, 'ERP_INTERFACE_CLASS', '<=') as class_name from dual",
            new StringReader("class_name"));
    private UserEvent event;
    /**
     * Taken from SaveArgs.ScreenOrigin in init and only written to the debug log in transfer.
     */
    private String global_from_application;
    /**
     * Taken from RetrieveArgs.FINANCIAL_CODE in init and applied to documents whose FINANCIAL_CODE
     * column is null.
     */
    private String defaultFinancialCode;

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        // A null or empty parameter becomes false before parsing, so only a value such as true or
        // TRUE skips the transfer, while yes or 1 parse to false.
        Boolean skipTransfer =
                Boolean.parseBoolean(Strings.replaceNullOrEmpty(this.event.getParameter(RETRIEVE_ARG_SKIP_TRANSFER), Boolean.toString(false)));
        if(skipTransfer) {
            log.debug("Transfer skipped.");
            return response;
        }
        try {
            List<Document> documents = getDocumentsToTransfer(conn);
            // With nothing selected, neither transfer nor the ERP call runs, and the response
            // keeps status 0.
            if (documents.size() > 0) {
                StringBuilder documentIdCsv = new StringBuilder();
                // The index and the full list are passed so transfer can spot the last element and
                // leave off its trailing comma. Every document is transferred before the ERP
                // interface is called once with the whole list.
                for (int i = 0; i < documents.size(); i++) {
                    transfer(i, documents, conn, documentIdCsv);
                }
                sendToErp(conn, documentIdCsv);
            }
           
        } catch (BusinessActionExecuteException | DAOException e) {
            // Both a DAO lookup failure and an ERP interface failure land here; status 2 is
            // returned with the exception message, or with a generic text when that message is
            // null or empty.
            log.error("Failed to transfer document(s).", e);
            response.setStatusCode(2);
            response.setText(Strings.replaceNullOrEmpty(e.getMessage(), "Failed to transfer document(s) with unexpected error."));
        }

        return response;
    }

    private void sendToErp(Connection conn, StringBuilder documentIdCsv) throws BusinessActionExecuteException {
        // A null or empty class name means no ERP interface is configured, and the method then
        // does nothing.
        String erpInterfaceClass = GetErpInterfaceClassName.getOne(conn);
        if(!Strings.isNullOrEmpty(erpInterfaceClass)) {
            try {
                Class c = Class.forName(erpInterfaceClass);
                // The named class is loaded by reflection, built through its no-argument
                // constructor, then driven through the usual init-then-execute order on the same
                // connection.
                BusinessAction businessAction = (BusinessAction) c.newInstance();
                // A fresh event carries only the documentId parameter holding the comma-separated
                // keys, not the original screen data.
                com.ec.eccore.controller.event.UserEvent event = new com.ec.eccore.controller.event.UserEvent();
                event.setParameter("documentId", documentIdCsv.toString());
                businessAction.init(event);
                businessAction.execute(conn);
            } catch (ReflectiveOperationException | UnableToMakeBusinessAction | ExecutionException e) {
                String tag = "[feedback]";
                String detail = e.getMessage();
                String message;
                // When the message contains the [feedback] tag, only the text after its first
                // occurrence is shown: abc[feedback]Missing account yields the reason Missing
                // account.
                if(detail != null && detail.contains(tag)) {
                    detail = detail.substring(detail.indexOf(tag) + tag.length(), detail.length());
                    message =  "Selection is set to Transfer, but ERP interface processing failed. Possible reason for failure: " + detail;
                }else{
                    message = "Selection is set to Transfer, but ERP interface processing failed. Detail: " + detail;
                }
                // Wrapped as BusinessActionExecuteException so execute reports it as status 2 with
                // this message.
                throw new BusinessActionExecuteException(message, e);
            }
        }
    }

    /**
     * Appends the document's key to the CSV builder, then calls the TransferBusinessAction method
     * that matches the document. For keys K1, K2 and K3 the builder ends as K1,K2,K3, because only
     * the element at the last index gets no comma. A document whose code matches no branch,
     * including a null code, is still added to the list sent to the ERP interface.
     */
    private void transfer(int documentIdx, List<Document> documents, Connection conn, StringBuilder documentKeyCsv) {
        Document tmpObject = documents.get(documentIdx);
        log.debug("Object Id: " + tmpObject.getObject_id());
        log.debug("Document Key: " + tmpObject.getDocument_id());
        log.debug("From Application: " + this.global_from_application);
        if (documentIdx == (documents.size() - 1)) {
            documentKeyCsv.append(tmpObject.getDocument_id());
        } else {
            documentKeyCsv.append(tmpObject.getDocument_id() + ",");
        }

        // An ERP document key takes precedence over the financial code
        if (tmpObject.getExtDocumentKey() != null && !"".equals(tmpObject.getExtDocumentKey())) {
            log.debug("Found ExtDocumentKey: " + tmpObject.getExtDocumentKey()
                    + ". Running TransferBusinessAction.transferERPDocument for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferERPDocument(conn, tmpObject.getDocument_id());
        } else if ("SALE".equals(tmpObject.getFinancial_code())) {
            log.debug("Found Financial Code: " + tmpObject.getFinancial_code()
                + ". Running TransferBusinessAction.transferSPSales for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferSPSales(conn, tmpObject.getDocument_id());
        } else if ("PURCHASE".equals(tmpObject.getFinancial_code())) {
            log.debug("Found Financial Code: " + tmpObject.getFinancial_code()
                    + ". Running TransferBusinessAction.transferSPPurchases for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferSPPurchases(conn, tmpObject.getDocument_id());
        } else if ("TA_INCOME".equals(tmpObject.getFinancial_code())) {
            log.debug("Found Financial Code: " + tmpObject.getFinancial_code()
                    + ". Running TransferBusinessAction.transferSPTariffIncome for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferSPTariffIncome(conn, tmpObject.getDocument_id());
        } else if ("TA_COST".equals(tmpObject.getFinancial_code())) {
            log.debug("Found Financial Code: " + tmpObject.getFinancial_code()
                    + ". Running TransferBusinessAction.transferSPTariffCost for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferSPTariffCost(conn, tmpObject.getDocument_id());
        } else if ("JOU_ENT".equals(tmpObject.getFinancial_code())) {
            log.debug("Found Financial Code: " + tmpObject.getFinancial_code()
                    + ". Running TransferBusinessAction.transferSPJournalEntry for document " + tmpObject.getDocument_id());
            TransferBusinessAction.transferSPJournalEntry(conn, tmpObject.getDocument_id());
        }
    }

    /**
     * Returns the documents to transfer in the order of the modified objects in the event. An
     * element that lacks an id or SET_TO_NEXT_IND, or whose flag is not True, is ignored.
     * Duplicates are not removed, so a document listed twice is queued twice.
     */
    private List<Document> getDocumentsToTransfer(Connection connection) throws DAOException {
        List<Document> documents = new LinkedList<Document>();
        List modifiedDocs = this.event.getDocument().selectNodes("/data/object[@status = 'modify']");
        if (!modifiedDocs.isEmpty()) {
            for (Object el : modifiedDocs) {
                Element element = (Element) el;
                /*
                 * If SET_TO_NEXT_IND is set to true, look up the document by its key and queue it for transfer
                 * when it is at level TRANSFER and books to the financial system.
                 */
                Element idEl = element.element("id");
                // Properties are looked up by name through DAOHelper, and the flag comes from the
                // element's datavalue attribute.
                Map properties = DAOHelper.getPropertyMap(element);
                Element setToNextEl = (Element) properties.get("SET_TO_NEXT_IND");

                if (setToNextEl != null && idEl != null) {
                    // BooleanString.False is the fallback handed to Codes.parse, so an unreadable
                    // flag counts as not set.
                    BooleanString setToNext = Codes.parse(BooleanString.class, Strings.toString(setToNextEl.attributeValue("datavalue")), BooleanString.False);
                    if (setToNext == BooleanString.True) {
                        // Splits the id text into CONT_DOCUMENT key columns; a map without
                        // DOCUMENT_KEY skips the element without logging.
                        Map keys = DAOHelper.convertIDToMap("CONT_DOCUMENT", idEl.getText());
                        String documentKey = Strings.toString(keys.get("DOCUMENT_KEY"), null);
                        if (documentKey == null) {
                            continue;
                        }

                        // Fetches the current database row, so level, book indicator and routing
                        // come from the table, not from the screen data.
                        Document doc = GetDocumentInfoQuery.getOne(connection, documentKey);
                        if (doc == null) {
                            log.warn("Cannot find document " + documentKey + ".");
                            continue;
                        }

                        // The level test ignores case, so Transfer and TRANSFER both pass.
                        if (!doc.getDocumentLevel().equalsIgnoreCase("TRANSFER")) {
                            log.debug("Document " + documentKey + " is not at level TRANSFER, it is now skipped.");
                            continue;
                        }

                        if (!doc.isBookDocument()) {
                            log.debug("Document " + documentKey + " is configured to not book to financial system, it is now skipped.");
                            continue;
                        }

                        // Only a null column value is replaced by the default taken in init.
                        if (doc.getFinancial_code() == null) {
                            doc.setFinancial_code(this.defaultFinancialCode);
                        }

                        documents.add(doc);
                    }
                }
            }
        }

        return documents;
    }

    /**
     * Must run before execute, which reads the stored event and parameters.
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.event = userEvent;
        this.global_from_application = this.event.getParameter("SaveArgs.ScreenOrigin");
        this.defaultFinancialCode = this.event.getParameter("RetrieveArgs.FINANCIAL_CODE");
        log.debug("Screen Origin from user event: " + this.global_from_application);
        log.debug("Financial Code from user event: " + this.defaultFinancialCode);
    }

    /**
     * Holds one CONT_DOCUMENT row; document_id carries DOCUMENT_KEY, the key used for routing and
     * for the ERP list.
     */
    private static class Document {
        private String object_id;
        private String document_id;
        private String financial_code;
        private String document_type;
        private String ext_document_key;
        private boolean bookDocument;
        private String documentLevel;

        public String getDocument_id() {
            return document_id;
        }

        public void setDocument_id(String string) {
            this.document_id = string;
        }

        public String getObject_id() {
            return object_id;
        }

        public void setObject_id(String string) {
            this.object_id = string;
        }

        public String getDocument_type() {
            return document_type;
        }

        public void setDocument_type(String string) {
            this.document_type = string;
        }

        public String getExtDocumentKey() {
            return ext_document_key;
        }

        public void setExtDocumentKey(String extDocumentKey) {
            this.ext_document_key = extDocumentKey;
        }

        public String getFinancial_code() {
            return financial_code;
        }

        public void setFinancial_code(String string) {
            this.financial_code = string;
        }

        public boolean isBookDocument() {
            return bookDocument;
        }

        public void setBookDocument(boolean bookDocument) {
            this.bookDocument = bookDocument;
        }

        public String getDocumentLevel() {
            return documentLevel;
        }

        public void setDocumentLevel(String documentLevel) {
            this.documentLevel = documentLevel;
        }

        public static class RecordReader implements com.ec.revn.util.sql.RecordReader {
            @Override
            public Object readRow(ResultSet resultSet) throws Exception {
                Document document = new Document();
                document.setDocument_id(resultSet.getString("DOCUMENT_KEY"));
                document.setDocument_type(resultSet.getString("DOCUMENT_TYPE"));
                document.setExtDocumentKey(resultSet.getString("EXT_DOCUMENT_KEY"));
                document.setFinancial_code(resultSet.getString("FINANCIAL_CODE"));
                document.setObject_id(resultSet.getString("OBJECT_ID"));
                // BooleanString.True is the fallback here, unlike for SET_TO_NEXT_IND, so an
                // unreadable BOOK_DOCUMENT_IND counts as booking to the financial system.
                document.setBookDocument(Codes.parse(BooleanString.class, resultSet.getString("BOOK_DOCUMENT_IND"), BooleanString.True).toBoolean());
                document.setDocumentLevel(resultSet.getString("DOCUMENT_LEVEL_CODE"));
                return document;
            }
        }
    }


}
