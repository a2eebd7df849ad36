/*
 * Fills in missing run parameters, normalises the period and validates the result before later
 * steps use it. Defaults are applied in order: the target daytime becomes today, the period falls
 * back to that daytime, and the user ID comes from the session. Each default is logged at debug
 * level. The period is then moved to the first of its month whether or not it was supplied,
 * validate runs on the completed parameters, and the key values are written to the log.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.JournalEntryKeyConverter;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.MappingParameters;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

import java.sql.Date;

/**
 * Initializes the data mapping process.
 */
public class InitializationStep extends ProcessStep<MappingContext> {
    @Override
    public String getDescription() {
        return "Initializing Data Mapping process.";
    }

    @Override
    public String getName() {
        return "Parameter Initialization";
    }

    @Override
    public void run(MappingContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        StepLogger logger = new StepLogger(context.getLogger());

        if (context.getParameters().getTargetDaytime() == null) {
            context.getParameters().setTargetDaytime(com.ec.eccore.util.date.DateHelper.toDate(DateHelper.getToday()));
            logger.onDefaultParameterValueApplied(context.getParameters(), "Daytime", context.getParameters().getTargetDaytime());
        }

        // This check must follow the daytime default, because a missing period copies the target
        // daytime.
        if (context.getParameters().getPeriod() == null) {
            context.getParameters().setPeriod(context.getParameters().getTargetDaytime());
            logger.onDefaultParameterValueApplied(context.getParameters(), "Period", context.getParameters().getPeriod());
        }
        // Always applied, so a mid-month period, supplied or defaulted, becomes the first day of
        // that month; later queries and the log see only the month start.
        context.getParameters().setPeriod(new Date(com.ec.revn.util.Dates.getFirstOfMonthMillis(context.getParameters().getPeriod())));

        if (context.getParameters().getUserID() == null) {
            context.getParameters().setUserID(ECSessionContext.getUserId());
            logger.onDefaultParameterValueApplied(context.getParameters(), "UserID", context.getParameters().getUserID());
        }
               // Runs after all defaults and the month normalisation, so it checks the completed
               // values.
               context.getParameters().validate();
        logger.afterInitializingParameters(context.getParameters());
    }

    private class StepLogger {
        private MappingLogger logger;

        private StepLogger(MappingLogger logger) {
            Guard.ensureArgumentIsNotNull("logger", logger);
            this.logger = logger;
        }

        public void onDefaultParameterValueApplied(MappingParameters parameters, String parameterName, Object defaultValue) {
            // A null default is shown as "[null]", for instance when the session has no user ID.
            logger.writeDebug("%s is not provided, %s is used by default.", parameterName, defaultValue == null ? "[null]" : defaultValue.toString());
        }

        public void afterInitializingParameters(MappingParameters parameters) {
            logger.writeInfo("Data Set: %s", parameters.getDataSet());
            logger.writeInfo("Period: %s", parameters.getPeriod());
            logger.writeInfo("Property id: %s", parameters.getContractGroupID());
            logger.writeInfo("Project id: %s", parameters.getContractId());
            logger.writeInfo("User Name: %s", parameters.getUserID());
            logger.writeInfo("Use Document Key: %s", parameters.getUseDocumentKey() == null ? "(N/A)" : parameters.getUseDocumentKey());
            // A failure while formatting the watched journal entries is printed and skipped, so
            // the remaining log lines and the document key still get written.
            try {
                logger.writeInfo("Data Entries to watch: %s", StringUtility.join(parameters.getWatchingJournalEntries(), ", ", new JournalEntryKeyConverter()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only an explicit UseDocumentKey is passed to the logger here; the key of a newly
            // created document is set later by DocumentPreparationStep.
            if (parameters.getUseDocumentKey() != null) {
                logger.setProcessingDocumentKey(parameters.getUseDocumentKey());
            }

            // Receives the period after it has been moved to the first of the month.
            logger.updateLogInfo(parameters.getDataSet(), parameters.getPeriod());
        }
    }
}
