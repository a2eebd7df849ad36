/*
 * Runs journal mapping as an ordered list of steps over one shared MappingContext. A static block
 * builds two fixed step lists once, a six-step normal run and a three-step query-collect run,
 * along with matching description lists. Both public entry points go through runSteps, which
 * builds a context wired with repositories over the one connection, runs the steps in order and
 * reports start, each step, errors and end through ProcessLogger. process then calls the
 * dataset-flow procedure with the target document's key and returns that document, while
 * collectJournalEntryQuery returns the context's query collector.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.FlushOption;
import com.ec.revn.frmw.entity.extract.oracle.DataFilterRepository;
import com.ec.revn.frmw.logging.LogStatus;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.frmw.processing.ProcessStepDescription;
import com.ec.revn.sp.cost.ExcludedJournalEntryRepository;
import com.ec.revn.sp.cost.InterfacedJournalEntryRepository;
import com.ec.revn.sp.cost.JournalEntryKeyConverter;
import com.ec.revn.sp.cost.MappedJournalEntryRepository;
import com.ec.revn.sp.cost.journalMapping.classDataMapping.ClassDataMappingSetupRepository;
import com.ec.revn.sp.cost.journalMapping.sourceMapping.SourceMappingRepository;
import com.ec.revn.sp.cost.journalMapping.steps.DocumentContractInitStep;
import com.ec.revn.sp.cost.journalMapping.steps.DocumentPreparationStep;
import com.ec.revn.sp.cost.journalMapping.steps.InitializationStep;
import com.ec.revn.sp.cost.journalMapping.steps.ItemPreparationStep;
import com.ec.revn.sp.cost.journalMapping.steps.ItemProcessQueryCollectStep;
import com.ec.revn.sp.cost.journalMapping.steps.PullingValueFromDataFilterStep;
import com.ec.revn.sp.cost.journalMapping.steps.SourceMappingProcessStep;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class JournalMappingProcess {
  
    /**
     * The step objects are static, so one instance of each serves every JournalMappingProcess
     * object and every run.
     */
    private static final List<ProcessStep<MappingContext>> normalSteps = new ArrayList<ProcessStep<MappingContext>>();
	/**
	 * runSteps pairs description i with step i, so this list must stay the same length and order
	 * as normalSteps.
	 */
	private static final List<ProcessStepDescription> normalStepsDesc = new ArrayList<ProcessStepDescription>();
  
    private static final List<ProcessStep<MappingContext>> queryCollectSteps = new ArrayList<ProcessStep<MappingContext>>();
    private static final List<ProcessStepDescription> queryCollectStepsDesc = new ArrayList<ProcessStepDescription>();
  
    private Connection connection;

    static {
		// runSteps executes the steps in the order they are added here.
		normalSteps.add(new InitializationStep());
        normalSteps.add(new DocumentContractInitStep());
		normalSteps.add(new DocumentPreparationStep());
		normalSteps.add(new ItemPreparationStep());
        normalSteps.add(new SourceMappingProcessStep());
      
        normalSteps.add(new PullingValueFromDataFilterStep());
      
        // The query-collect run uses its own step instances and leaves out document contract init,
        // document preparation, source mapping and data-filter pulling, ending with
        // ItemProcessQueryCollectStep.
        queryCollectSteps.add(new InitializationStep());
        queryCollectSteps.add(new ItemPreparationStep());
        queryCollectSteps.add(new ItemProcessQueryCollectStep());


        // Filled only after both step lists are complete, so fromSteps sees every step.
        normalStepsDesc.addAll(ProcessStepDescription.fromSteps(normalSteps));
        queryCollectStepsDesc.addAll(ProcessStepDescription.fromSteps(queryCollectSteps));
    }

    public JournalMappingProcess(Connection connection) {
        Guard.ensureArgumentIsNotNull("connection", connection);

        this.connection = connection;
    }

    public MappingDocument process(MappingParameters parameters) throws Exception {
        return process(parameters, null);
    }
    
    /**
     * A null logger is replaced by a no-action logger, so the steps and ProcessLogger always have
     * one to call. The dataset-flow call is reached only if every step succeeds, because runSteps
     * rethrows any failure, and it relies on the steps having set a target document on the
     * context.
     */
    public MappingDocument process(MappingParameters parameters, MappingLogger logger) throws Exception {
        Guard.ensureArgumentIsNotNull("parameters", parameters);
        

        if (logger == null)
            logger = MappingLogger.createWithNoActionMode();

        MappingContext context = runSteps(parameters, logger, normalSteps, normalStepsDesc);
              
        
        // This call runs after runSteps has returned, so the process end has already been logged;
        // a failure here goes to the caller without going through ProcessLogger.
        CreateEntryForDatasetFlow datasetFlow = new CreateEntryForDatasetFlow(connection);
        datasetFlow.insert(connection,context.getTargetDocument().getDocumentKey());  
      	
        return context.getTargetDocument();
    }

    /**
     * Builds a fresh context for each run, with every repository created over the same connection
     * and journal entries set to flush every 100 commands, then runs the steps in order.
     * onProcessStart sits inside the try, so a failure there also reaches onProcessError. On any
     * exception the error is logged and printed, then rethrown, and the finally block writes the
     * end record on both success and failure.
     */
    private MappingContext runSteps(MappingParameters parameters, MappingLogger logger, List<ProcessStep<MappingContext>> steps,
            List<ProcessStepDescription> stepDescriptions) throws Exception {
        ProcessLogger processLogger = new ProcessLogger(logger);

        try {

            processLogger.onProcessStart(parameters, stepDescriptions);

            MappingContext context = new MappingContext(parameters);

            context.setLogger(logger);
            context.setExcludedJournalEntryProvider(new ExcludedJournalEntryRepository(connection));
            context.setInterfacedJournalEntryProvider(new InterfacedJournalEntryRepository(connection));
            context.setJournalMappingDocumentProvider(new MappingDocumentRepository(connection));
            context.setMappedJournalEntryProvider(new MappedJournalEntryRepository(connection));
            context.setMappingItemProvider(new MappingItemRepository(connection));
            context.setSourceMappingProvider(new SourceMappingRepository(connection));
            context.setClassDataMappingSetupProvider(new ClassDataMappingSetupRepository(connection));
            context.setDataFilterProvider(new DataFilterRepository(connection));

            context.setJournalEntryFlushOption(FlushOption.AutoFlushPer100Command);

            context.setConnection(connection);

            // A failing step stops the loop; onStepFinished is not called for it.
            for (int i = 0; i < steps.size(); i++) {
                processLogger.onStepStart(stepDescriptions.get(i));
                steps.get(i).run(context);
                processLogger.onStepFinished();

            }

            return context;
        } catch (Exception ex) {
            processLogger.onProcessError(ex);
            ex.printStackTrace();
            throw ex;
        } finally {
            processLogger.onProcessEnd();
        }
    }

    /**
     * Takes the same null-logger fallback as process but runs the query-collect steps, returning
     * the context's query dictionary as the steps left it.
     */
    public Dictionary<String, SqlBuilder> collectJournalEntryQuery(MappingParameters parameters, MappingLogger logger) throws Exception {
        Guard.ensureArgumentIsNotNull("parameters", parameters);

        if (logger == null)
            logger = MappingLogger.createWithNoActionMode();

        MappingContext context = runSteps(parameters, logger, queryCollectSteps, queryCollectStepsDesc);

        return context.getQueryCollector();
    }
    
    /**
     * Translates run lifecycle events into calls on the MappingLogger and keeps its status in step
     * with the outcome.
     */
    private class ProcessLogger {

        private MappingLogger logger;

        private ProcessLogger(MappingLogger logger) {
            Guard.ensureArgumentIsNotNull("logger", logger);
            this.logger = logger;
        }

        /**
         * Sets the status to Running, which onProcessEnd later turns into Success. The watching
         * line is written only when at least one watched entry exists; for two entries it lists
         * both, joined by ", ".
         */
        public void onProcessStart(MappingParameters parameters, List<ProcessStepDescription> steps) throws Exception {
            logger.setSteps(steps);
            logger.writeDebug("Log number: %s", logger.getUnderlyingWriter().getLogNumber());
            logger.updateStatus(LogStatus.Running);
            logger.writeInfo("");
            if (parameters.getWatchingJournalEntries().size() > 0) {
                logger.writeInfo("Process log for Data entries (%s) will be marked with tag \"[WATCHING]\".", StringUtility.join(parameters.getWatchingJournalEntries(),
                        ", ", new JournalEntryKeyConverter()));
            }
        }

        /**
         * Derives the final status: Running becomes Success and is written back to the logger, any
         * other status such as Error set by onProcessError is kept as is, and a null status leaves
         * Unknown without updating the logger. For example, a step that throws leads to Error, and
         * the end text then carries the stored error message.
         */
        public void onProcessEnd() throws Exception {
            LogStatus finishStatus = LogStatus.Unknown;

            if (logger.getStatus() != null) {
                switch (logger.getStatus()) {
                case Running:
                    finishStatus = LogStatus.Success;
                    logger.updateStatus(finishStatus);
                    break;

                default:
                    finishStatus = logger.getStatus();
                    break;
                }
            }

            String logText;

            if (finishStatus == LogStatus.Error)
                logText = String.format("Data Mapping finished with %s. %s", finishStatus.getCode(), logger.getErrorMessage());
            else
                logText = String.format("Data Mapping finished with %s.", finishStatus.getCode());

            logger.writeInfo(logText);
            // The same end text is written both to the log and through the writer's
            // silentUpdateLog.
            logger.getUnderlyingWriter().silentUpdateLog(logText);
        }

        public void onStepStart(ProcessStepDescription step) {
            logger.onStepStart(step);

            logger.writeInfo(step.getDescription());
        }

        public void onStepFinished() {
            logger.writeInfo("--------------------------------------------");
        }

        /**
         * Stores the message and sets Error, and onProcessEnd reads both to build the final text.
         */
        public void onProcessError(Exception exception) {
            logger.writeError("Error occurred during process. " + StringUtility.convertToString(exception.getMessage(), ""));
            logger.setErrorMessage(exception.getMessage());
            logger.updateStatus(LogStatus.Error);
        }               
    }
}
