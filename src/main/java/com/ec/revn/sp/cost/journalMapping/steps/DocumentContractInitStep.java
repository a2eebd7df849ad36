/*
 * Settles which contract group and contract the mapping document targets. When the context already
 * holds either target, the step leaves both as they are and only logs them. Otherwise it asks the
 * mapping item provider for the first setup that matches the parameters and throws
 * MappingParameterException if there is none. It then copies the contract group ID and, when
 * present, the contract ID from the parameters onto the context. The resulting pair is logged as
 * group/contract through the inner StepLogger.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.MappingParameterException;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

/**
 * Initializes property/project from parameters
 */
public class DocumentContractInitStep extends ProcessStep<MappingContext> {

    @Override
    public String getDescription() {
        return "Looking for Document Project.";
    }

    @Override
    public String getName() {
        return "Document Project Initialization";
    }

    @Override
    public void run(MappingContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        StepLogger logger = new StepLogger(context.getLogger());
        String contractCode = null;
        /*If neither target ContractGroup nor Project is set on the context.*/
        if (context.getTargetContractID() == null && context.getTargetContractGroupID() == null) {

            /*First try to get a first Mapping Setup meeting the criteria.*/
            GetActionResult<MappingItem> firstMappingSetupFound = context.getMappingItemProvider().findFirst(
                context.getParameters().getDataSet(),
                com.ec.revn.util.Dates.toSqlDate(context.getParameters().getPeriod()),
                context.getParameters().getUseJournalMappingSetupID(),
                context.getParameters().getContractGroupID(),
                context.getParameters().getContractId(),
                context.getParameters().getAccrual());

            // An empty result stops the run here, so a setup matching dataset, period, setup ID,
            // group, contract and accrual must exist before any target is set.
            if (firstMappingSetupFound.getResult().size() == 0) {
                throw new MappingParameterException(String.format("Cannot decide project for mapping document as there is no data mapping setup found for dataset \"%s\", period \"%s\", Property Id \"%s\", and Project Id \"%s\"data mapping setup id \"%s\".",
                    context.getParameters().getDataSet(),
                    context.getParameters().getPeriod(),
                    context.getParameters().getContractGroupID(),
                    context.getParameters().getContractId(),
                    context.getParameters().getUseJournalMappingSetupID()));
            }

            /*Get ContractGroup and Project from that Mapping Setup.*/
            contractCode = firstMappingSetupFound.getResult().get(0).getTargetContractGroupCode() + "/" + firstMappingSetupFound.getResult().get(0).getTargetContractCode() + "/" + context.getParameters().getContractId();

            /*Set the target ContractGroup and Project from the parameters.*/
            if (context.getParameters().getContractId() != null) {
                // A null contract ID leaves the target contract unset, while the group below is
                // copied even when it is null.
                context.setTargetContractID(context.getParameters().getContractId());
            }
            context.setTargetContractGroupID(context.getParameters().getContractGroupID());
        }
        // Joins group and contract with a slash, so "G1" and "C1" give "G1/C1"; a null part prints
        // as "null", as in "G1/null".
        contractCode = context.getTargetContractGroupID() + "/" + context.getTargetContractID();

        logger.onContractFound(contractCode);
    }

    /**
     * Wraps the context's MappingLogger for this step; the constructor rejects a null logger, so
     * run fails early when the context has none.
     */
    private class StepLogger {
        private MappingLogger logger;

        private StepLogger(MappingLogger logger) {
            Guard.ensureArgumentIsNotNull("logger", logger);
            this.logger = logger;
        }

        public void onContractFound(String contractCode) {
            // The contract text fills the %s placeholder of the info message.
            logger.writeInfo("Property/Project to use on document: %s.", contractCode);
        }
    }

}
