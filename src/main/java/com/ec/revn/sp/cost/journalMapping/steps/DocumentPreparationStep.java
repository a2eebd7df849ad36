/*
 * Establishes the mapping document that later steps write to and stores it on the context. The
 * parameters' document creation option chooses the path. Create builds and adds a new document
 * from the context's targets and the parameters, then has the document provider generate reversal
 * journal entries for it. ClearAndUseExisting and UseExisting load the document named by
 * UseDocumentKey, and ClearAndUseExisting also clears it once it is set as the target. A missing
 * document raises MappingParameterException before the context is changed.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.revn.frmw.entity.EntityMeta;
import com.ec.revn.frmw.entity.SimpleEntityKey;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingDocument;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.MappingParameterException;
import com.ec.revn.sp.cost.journalMapping.MappingParameters;
import com.ec.revn.util.Guard;

/**
 * Prepares the mapping document.
 */
public class DocumentPreparationStep extends ProcessStep<MappingContext> {
    @Override
    public String getDescription() {
        return "Preparing mapping document.";
    }

    @Override
    public String getName() {
        return "Mapping Document Preparation";
    }

    @Override
    public void run(MappingContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);

        MappingDocument document = null;
        boolean clearDocument = false;
        StepLogger logger = new StepLogger(context.getLogger());

        // A null option makes this switch throw NullPointerException; an option without a case
        // leaves document null and ends in the exception below.
        switch (context.getParameters().getDocumentCreationOption()) {
            case Create:
                logger.beforeCreatingDocument(context);
                document = createMappingDocument(context);
                logger.onDocumentCreated(document);
                logger.beforeReversingPrecedingDocument(context.getParameters(), document);
                // Reversal runs right after creation and is keyed by the new document's key, the
                // dataset and the user ID, so the document must already have been added through
                // the provider.
                context.getJournalMappingDocumentProvider().generateReversalJournalEntries(document.getDocumentKey(), context.getParameters().getDataSet(), context.getParameters().getUserID());
                logger.afterReversingPrecedingDocument(context.getParameters(), document);
                break;
            case ClearAndUseExisting:
                // getFirstInResult gives the first match for the key; when nothing is found,
                // document stays null.
                document = context.getJournalMappingDocumentProvider().get(new SimpleEntityKey<String>(context.getParameters().getUseDocumentKey())).getFirstInResult();
                clearDocument = true;
                break;
            case UseExisting:
                document = context.getJournalMappingDocumentProvider().get(new SimpleEntityKey<String>(context.getParameters().getUseDocumentKey())).getFirstInResult();
                break;
        }

        // Raised on either lookup path when UseDocumentKey finds nothing, before the context or
        // the logger is touched.
        if (document == null) {
            throw new MappingParameterException(String.format("Cannot find document %s.", context.getParameters().getUseDocumentKey()));
        }

        // The target is set before clearing, so the logger already holds the document key while
        // the clear is logged.
        context.setTargetDocument(document);
        logger.onTargetDocumentSet(context.getParameters(), document.getDocumentKey());

        if (clearDocument) {
            logger.beforeClearingDocument(context.getParameters(), document.getDocumentKey());
            // Clearing happens only for ClearAndUseExisting, and only after the document is known
            // to exist.
            context.getJournalMappingDocumentProvider().clear(document.getDocumentKey(), true);
            logger.afterClearingDocument(context.getParameters(), document.getDocumentKey());
        }
    }

    /**
     * Reads the target contract and group already on the context, so these must be set before this
     * step runs for the document to carry them.
     */
    private MappingDocument createMappingDocument(MappingContext context) throws Exception {
        MappingDocument document = new MappingDocument(null);
        document.setContractID(context.getTargetContractID());
        document.setContractGroupID(context.getTargetContractGroupID());
        document.setDataSet(context.getParameters().getDataSet());
        document.setPeriod(context.getParameters().getPeriod());
        document.setECInstanceMeta(new EntityMeta(context.getParameters().getUserID(), null));
        document.setAccrual(context.getParameters().getAccrual());

        // The document is stored through the provider before its key is logged or used for
        // reversal.
        context.getJournalMappingDocumentProvider().add(document);
        return document;
    }

    private class StepLogger {
        private MappingLogger logger;

        private StepLogger(MappingLogger logger) {
            Guard.ensureArgumentIsNotNull("logger", logger);
            this.logger = logger;
        }

        public void beforeCreatingDocument(MappingContext context) {
            context.getLogger().writeInfo("Creating data mapping document...");
        }

        public void onDocumentCreated(MappingDocument document) {
            logger.writeInfo("Document created, document key: %s", document.getDocumentKey());
        }

        public void beforeReversingPrecedingDocument(MappingParameters parameters, MappingDocument newDocument) {
            logger.writeInfo("Reversing document...");
        }

        public void afterReversingPrecedingDocument(MappingParameters parameters, MappingDocument newDocument) {
            logger.writeInfo("Document reversed.");
        }

        public void beforeClearingDocument(MappingParameters parameters, String documentKey) {
            logger.writeInfo("Clearing document...");
        }

        public void afterClearingDocument(MappingParameters parameters, String documentKey) {
            logger.writeInfo("Document cleared.");
        }

        public void onTargetDocumentSet(MappingParameters parameters, String documentKey) {
            // Passes the key to the logger through setProcessingDocumentKey.
            logger.setProcessingDocumentKey(documentKey);
        }
    }
}
