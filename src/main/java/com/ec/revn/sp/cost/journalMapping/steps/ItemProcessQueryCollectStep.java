/*
 * Builds one source-data query per queued mapping setup and records it in the context's query
 * collector under the setup's object ID. For each item, it loads the item's source mappings
 * through the source mapping provider and turns them into journal entry filters. It wraps those
 * filters in the SQL of the provider that matches the item's journal entry source, then clears the
 * mappings again. Items without source mappings get an empty SqlBuilder.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;

/**
 * Collects queries for querying source data entries of mapping setups.
 */
public class ItemProcessQueryCollectStep extends ProcessStep<MappingContext> {
    @Override
    public String getDescription() {
        return "Collecting queries for querying source data entries.";
    }

    @Override
    public String getName() {
        return "Mapping Setup Query Collection";
    }

    @Override
    public void run(MappingContext context) throws Exception {
        Guard.ensureArgumentIsNotNull("context", context);
        MappingLogger logger = context.getLogger();

        // The context must carry a logger; a null one ends the step with IllegalArgumentException
        // before any item is touched.
        if (logger == null) {
            throw new IllegalArgumentException("Logger is not provided.");
        }

        for (MappingItem mapping : context.getProcessingMappingItems()) {
            context.getSourceMappingProvider().fillMappingSetup(mapping);
            collectQuery(context, mapping);
            // Clearing after use matters because fillMappingSetup only appends, so a second pass
            // over the same item would otherwise duplicate its mappings.
            mapping.getSourceMappingSetups().clear();
        }
    }

    private void collectQuery(MappingContext context, MappingItem mappingItem) throws Exception {
        SqlBuilder sql = new SqlBuilder();

        if (mappingItem.getSourceMappingSetups().size() > 0) {
            SqlBuilder jeFilters = new SqlBuilder();
            // The filters come from the item's source mappings and the run period; the chosen
            // provider wraps them into its full query.
            mappingItem.getSourceMappingSetups().buildQuery(jeFilters, context.getParameters().getPeriod());

            JournalEntryType sourceJournalEntryType = mappingItem.getJournalEntrySource().toJournalEntryType();
            // A source with no journal entry type is treated as Interfaced.
            if (sourceJournalEntryType == null) {
                sourceJournalEntryType = JournalEntryType.Interfaced;
            }

            switch (sourceJournalEntryType) {
                case Interfaced:
                    sql = context.getInterfacedJournalEntryProvider().buildSql(jeFilters);
                    break;
                case MappedOrGenerated:
                    sql = context.getMappedJournalEntryProvider().buildSql(jeFilters);
                    break;
                case Excluded:
                    sql = context.getExcludedJournalEntryProvider().buildSql(jeFilters);
                    break;
                case Unknown:
                    // Unknown has no provider, so an item with this type stops the whole step.
                    throw new UnsupportedOperationException();
            }
        }

        // Stored for every item, including one that got no filters, in which case the value is the
        // empty builder created at the start.
        context.getQueryCollector().put(mappingItem.getObjectId(), sql);
    }
}
