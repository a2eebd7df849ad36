/*
 * Loads every mapping setup that matches the run parameters and queues the setups on the context
 * for later processing. The provider's find uses the same six criteria as
 * DocumentContractInitStep's findFirst: dataset, period, setup ID, contract group, contract and
 * accrual. The count and the SQL used are then logged.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.sql.SqlGetActionResult;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.MappingParameters;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

/**
 * Prepares mapping setups to be processed.
 */
public class ItemPreparationStep extends ProcessStep<MappingContext> {
    @Override
    public String getDescription() {
        return "Preparing mapping setups to be processed.";
    }

    @Override
    public String getName() {
        return "Mapping Setup Preparation";
    }

    @Override
    public void run(MappingContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        StepLogger logger = new StepLogger(context.getLogger());

        GetActionResult<MappingItem> journalMappingSetups = context.getMappingItemProvider().find(
                context.getParameters().getDataSet(),
                Dates.toSqlDate(context.getParameters().getPeriod()),
                context.getParameters().getUseJournalMappingSetupID(),
                context.getParameters().getContractGroupID(),
                context.getParameters().getContractId(),
                context.getParameters().getAccrual());

        // Appends to the context's processing list rather than replacing it; an empty result adds
        // nothing.
        context.getProcessingMappingItems().addAll(journalMappingSetups.getResult());
        logger.onItemsQueried(context.getParameters(), journalMappingSetups);
    }

    private class StepLogger {
        private MappingLogger logger;

        private StepLogger(MappingLogger logger) {
            Guard.ensureArgumentIsNotNull("logger", logger);
            this.logger = logger;
        }

        public void onItemsQueried(MappingParameters parameters, GetActionResult<MappingItem> queryResult) {
            logger.writeInfo("%s data mapping setups queried.", queryResult.getResult().size());
            // Requires the result to be a SqlGetActionResult, because the cast is what exposes the
            // executed SQL for the debug line.
            logger.writeDebug("    Query: %s", ((SqlGetActionResult) queryResult).getSql().toString());
        }
    }
}
