/*
 * Maps source journal entries into mapped or excluded entries for each mapping item in the
 * context. run opens bulk updates on the mapped and excluded providers, then handles each item in
 * turn: it fills the item's setups, queries source entries filtered by those setups and the
 * period, maps each entry and adds the result to the provider for the target type, then closes
 * both bulk updates. The inner StepLogger is shared across the whole run; it keeps per-item
 * counters that reset for each item and totals that build up for the final summary.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.sql.SqlGetActionResult;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.sp.cost.ExcludedJournalEntry;
import com.ec.revn.sp.cost.InterfacedJournalEntry;
import com.ec.revn.sp.cost.JournalEntry;
import com.ec.revn.sp.cost.JournalEntryKey;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.MappedJournalEntry;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceMappingProcessStep extends ProcessStep<MappingContext> {

	private static final int JournalEntryProviderBatchSize = 100;

	@Override
	public String getDescription() {
		return "Processing Data Mapping Setups.";
	}

	@Override
	public String getName() {
		return "Mapping";
	}

	@Override
	public void run(MappingContext context) throws Exception {
		// A null context is rejected before the logger wrapper reads the context's logger.
		Guard.ensureArgumentIsNotNull("context", context);

		StepLogger logger = new StepLogger(context.getLogger());

		// Both bulk updates must be open before any item is processed, because
		// mapAndSaveJournalEntries adds entries to these providers.
		beforeProcessingMappingItems(context, logger);

		for (MappingItem mapping : context.getProcessingMappingItems()) {
			processMappingItem(context, mapping, logger);
		}

		// Reached only if every item finishes; an exception from an item propagates out of run
		// before the bulk updates are ended.
		afterProcessingMappingItems(context, logger);
	}

	private void beforeProcessingMappingItems(MappingContext context, StepLogger logger)
			throws Exception {

		logger.beforeProcessingMappingItems(context);

		// The mapped and excluded providers share the same flush option for the whole run.
		context.getMappedJournalEntryProvider().beginBulkUpdate(context.getJournalEntryFlushOption());
		context.getExcludedJournalEntryProvider().beginBulkUpdate(context.getJournalEntryFlushOption());
	}

	private void afterProcessingMappingItems(MappingContext context, StepLogger logger)
			throws Exception {

		context.getMappedJournalEntryProvider().endBulkUpdate();
		context.getExcludedJournalEntryProvider().endBulkUpdate();

		logger.afterProcessingMappingItems();
	}

	private void processMappingItem(MappingContext context, MappingItem mapping, StepLogger logger)
			throws Exception {

		logger.beforeProcessingMappingItem(mapping);

		// Must run before querying, since the filter built in querySourceJournalEntries reads the
		// setups this call fills.
		context.getSourceMappingProvider().fillMappingSetup(mapping);

		List sourceJEs = querySourceJournalEntries(context, mapping, logger);
		mapAndSaveJournalEntries(context, mapping, sourceJEs, logger);

		// The setups filled at the start are cleared once this item's entries are saved, so they
		// are held only while the item runs.
		mapping.getSourceMappingSetups().clear();

		logger.afterProcessingMappingItem();
	}

	@SuppressWarnings("unchecked")
	private List querySourceJournalEntries(MappingContext context,
			MappingItem mappingItem, StepLogger logger) throws Exception {

		// An empty item yields an empty list, so nothing is mapped and onJournalEntryFetched is
		// never called; queriedCount stays at the zero left by the previous item's reset.
		if (mappingItem.isEmpty()) {
			logger.onMappingItemSkipped();
			return new ArrayList();
		}

		List journalEntries = null;
		JournalEntryType sourceJournalEntryType = mappingItem
				.getJournalEntrySource().toJournalEntryType();

		// An Unknown source type is skipped the same way and logs the same "empty" message.
		if (sourceJournalEntryType == JournalEntryType.Unknown) {
			logger.onMappingItemSkipped();
			return new ArrayList();
		}

		SqlBuilder jeFilters = new SqlBuilder();
		// The filter combines the item's source setups with the run's period; the same builder is
		// passed to whichever provider is chosen below.
		mappingItem.getSourceMappingSetups().buildQuery(jeFilters,
				context.getParameters().getPeriod());

		SqlBuilder jeQuery = null;

		// A missing source type is treated as interfaced entries.
		if (sourceJournalEntryType == null) {
			sourceJournalEntryType = JournalEntryType.Interfaced;
		}
		
		// Each branch queries the provider that matches the source type, and casts the result to
		// SqlGetActionResult only to read the executed SQL for the debug log.
		switch (sourceJournalEntryType) {
		case Interfaced:
			GetActionResult<InterfacedJournalEntry> ifacJEDataResult = context
					.getInterfacedJournalEntryProvider().get(jeFilters);

			journalEntries = ifacJEDataResult.getResult();
			jeQuery = ((SqlGetActionResult) ifacJEDataResult).getSql();

			break;
		case MappedOrGenerated:
			GetActionResult<MappedJournalEntry> mappedJEDataResult = context
					.getMappedJournalEntryProvider().get(jeFilters);

			journalEntries = mappedJEDataResult.getResult();
			jeQuery = ((SqlGetActionResult) mappedJEDataResult).getSql();
			break;

		case Excluded:
			GetActionResult<ExcludedJournalEntry> excludedJEDataResult = context
					.getExcludedJournalEntryProvider().get(jeFilters);

			journalEntries = excludedJEDataResult.getResult();
			jeQuery = ((SqlGetActionResult) excludedJEDataResult).getSql();
			break;
		default:
			// Any enum value without a branch above fails the whole run here.
			throw new UnsupportedOperationException();
		}

		logger.onJournalEntryFetched(jeQuery, journalEntries.size());

		return journalEntries;
	}

	private void mapAndSaveJournalEntries(MappingContext context,
			MappingItem mappingItem, List sourceJournalEntries, StepLogger logger)
			throws Exception {

		for (Iterator journalEntryIterator = sourceJournalEntries.iterator(); journalEntryIterator
				.hasNext();) {

			JournalEntry je = (JournalEntry) journalEntryIterator.next();
			// The mapping item builds the new entry from the source entry; the type of the
			// returned entry decides how the logger counts it.
			JournalEntry newJE = mappingItem.map(je);
			// Each new entry is stamped with the current session user as its creator.
			newJE.getECInstanceMeta().setCreatedBy(ECSessionContext.getUserId());

			// The target type comes from the item's mapping type, not from the new entry.
			// Interfaced and Unknown targets throw; any other unlisted value saves nothing but is
			// still passed to the logger.
			switch (mappingItem.getMappingType().getTargetJournalEntryType()) {
			case Interfaced:
				throw new UnsupportedOperationException();
			case MappedOrGenerated:
				// Each saved entry is tied to the context's target document through its document
				// key.
				newJE.asMapped().setDocumentKey(
						context.getTargetDocument().getDocumentKey());
				context.getMappedJournalEntryProvider().add(newJE.asMapped());
				break;
			case Excluded:
				newJE.asExcluded().setDocumentKey(
						context.getTargetDocument().getDocumentKey());
				context.getExcludedJournalEntryProvider().add(
						newJE.asExcluded());
				break;
			case Unknown:
				throw new UnsupportedOperationException();
			default:
				break;
			}

			logger.onJournalEntryMapped(je, newJE);
		}
	}

	/**
	 * Per-item counters are reset for each item, while the total counters keep growing until
	 * afterProcessingMappingItems prints them.
	 */
	private class StepLogger {

		private MappingLogger logger;

		private int totalItems;
		private int remainingItems;

		private int queriedCount;
		private int mappedCount;
		private int excludedCount;
		/**
		 * Holds the item's split share as a percentage, or null when the item has none.
		 */
		private BigDecimal splitShare;
		
		private int totalMappedCount;
		private int totalExcludedCount;
		private int totalQueriedCount;

		/**
		 * Keys of entries whose mapping is logged at info level rather than debug level.
		 */
		private List<JournalEntryKey> journalEntriesToWatch;
		private String mappingItemCode;

		private StepLogger(MappingLogger logger) {
			Guard.ensureArgumentIsNotNull("logger", logger);
			this.logger = logger;
		}

		public void afterProcessingMappingItem() {
			// Any exception thrown in this block is swallowed, and the statements after the one
			// that threw are skipped.
			try {
				logger.writeDebug("%s Data entries found, %s mapped, %s excluded.", queriedCount, mappedCount, excludedCount);

				// Pre-decrement reports the count still left; with three items the values reported
				// are 2, 1 and 0.
				logger.onStepProgress(--remainingItems);

				queriedCount = 0;
				mappedCount = 0;
				excludedCount = 0;
				mappingItemCode = null;
			} catch (Exception e) {

			}
		}

		public void onJournalEntryFetched(SqlBuilder journalEntryQuery,
				int journalEntryQueried) {
			
			logger.writeDebug("Data entry fetched. Query: %s", journalEntryQuery.toString());

			// The per-item count is replaced, not added to, while the total accumulates; for
			// example, fetches of 5 then 3 entries give queriedCount 3 and totalQueriedCount 8.
			queriedCount = journalEntryQueried;
			totalQueriedCount += journalEntryQueried;
			mappedCount = 0;
			excludedCount = 0;
		}

		public void beforeProcessingMappingItems(MappingContext context) {
			// Both counters start at the item count; only remainingItems is decremented
			// afterwards.
			remainingItems = context.getProcessingMappingItems().size();
			totalItems = context.getProcessingMappingItems().size();
			journalEntriesToWatch = context.getParameters()
					.getWatchingJournalEntries();

			// A null watch list is replaced with an empty one, so the contains checks in
			// onJournalEntryMapped never see null.
			if (journalEntriesToWatch == null) {
				journalEntriesToWatch = new ArrayList<JournalEntryKey>();
			}
		}

		public void beforeProcessingMappingItem(MappingItem item) {
			if (item.getSplitShare() != null) {
				// The fraction is scaled to a percentage: a share of 0.25 becomes 25.00, logged as
				// "25.00%".
				splitShare = item.getSplitShare().multiply(new BigDecimal(100));
			} else {
				splitShare = null;
			}
			mappingItemCode = item.getCode();

			// The blank debug line separates one item's output from the next.
			logger.writeDebug("");
			logger.writeDebug(
					"Processing mapping setup %s. Code: %s, Version: %s, Mapping Type: %s, Target Account: %s.",
					item.getName(), item.getCode(), item.getDaytime(),
					item.getMappingType() == null ? "[null]" : item
							.getMappingType().getCode(), item
							.getTargetFinAccountCode());
		}

		/**
		 * The new entry's type decides which counters grow. A watched source key switches the
		 * message from debug to info with a "[WATCHING]" prefix.
		 */
		public void onJournalEntryMapped(JournalEntry oldJE, JournalEntry newJE) {
			BigDecimal oldTaxAmount = getTaxAmount(oldJE);

			switch (newJE.getType()) {
			case MappedOrGenerated:
				mappedCount++;
				totalMappedCount++;

				// Matches by JournalEntryKey equality against the source entry's key, not the new
				// entry's.
				if (journalEntriesToWatch.contains(oldJE.getKey())) {
					logger.writeInfo(
							"[WATCHING] A Data entry is mapped (by Data Mapping Setup \"%s\"), split share is %s%%. Old: number = %s, qty = %s, amount = %s, tax amount = %s. New: qty = %s, amount = %s, tax amount = %s",
							mappingItemCode, splitShare == null ? "(empty)"
									: splitShare,
							oldJE.getJournalEntryNo(), oldJE.getQty1(),
							oldJE.getAmount(), oldTaxAmount == null ? "(empty)"
									: oldTaxAmount.toString(),
							newJE.getQty1() == null ? "(empty)"
									: newJE.getQty1().toString(),
							newJE.getAmount() == null ? "(empty)"
									: newJE.getAmount().toString(), newJE
									.asMapped().getTaxAmount() == null ? "(empty)"
									: newJE.asMapped().getTaxAmount()
											.toString());
				} else {
					logger.writeDebug(
							"A Data entry is mapped, split share is %s%%. Old: number = %s, qty = %s, amount = %s, tax amount = %s. New: qty = %s, amount = %s, tax amount = %s",
							splitShare == null ? "(empty)" : splitShare,
							oldJE.getJournalEntryNo(), oldJE.getQty1(),
							oldJE.getAmount(), oldTaxAmount == null ? "(empty)"
									: oldTaxAmount.toString(),
							newJE.getQty1() == null ? "(empty)"
									: newJE.getQty1().toString(),
							newJE.getAmount() == null ? "(empty)"
									: newJE.getAmount().toString(), newJE
									.asMapped().getTaxAmount() == null ? "(empty)"
									: newJE.asMapped().getTaxAmount()
											.toString());
				}
				break;

			case Excluded:
				excludedCount++;
				totalExcludedCount++;
				if (journalEntriesToWatch.contains(oldJE.getKey())) {
					// Unlike the mapped message, this one does not print a tax amount for the new
					// entry.
					logger.writeInfo(
							"[WATCHING] A Data entry is excluded, split share is %s%%. Old: number = %s, qty = %s, amount = %s, tax amount = %s. New: qty = %s, amount = %s",
							splitShare == null ? "(empty)" : splitShare,
							oldJE.getJournalEntryNo(), oldJE.getQty1(),
							oldJE.getAmount(), oldTaxAmount == null ? "(empty)"
									: oldTaxAmount.toString(),
							newJE.getQty1() == null ? "(empty)"
									: newJE.getQty1().toString(),
							newJE.getAmount() == null ? "(empty)"
									: newJE.getAmount().toString());
				} else {
					logger.writeDebug(
							"A Data entry is excluded, split share is %s%%. Old: number = %s, qty = %s, amount = %s, tax amount = %s. New: qty = %s, amount = %s",
							splitShare == null ? "(empty)" : splitShare,
							oldJE.getJournalEntryNo(), oldJE.getQty1(),
							oldJE.getAmount(), oldTaxAmount == null ? "(empty)"
									: oldTaxAmount.toString(),
							newJE.getQty1() == null ? "(empty)"
									: newJE.getQty1().toString(),
							newJE.getAmount() == null ? "(empty)"
									: newJE.getAmount().toString());
				}
				break;

			// Entries of any other type are neither counted nor logged.
			default:
				break;
			}
		}

		/**
		 * Only Interfaced and MappedOrGenerated entries carry a tax amount here; any other type
		 * returns null, which the messages print as "(empty)".
		 */
		private BigDecimal getTaxAmount(JournalEntry je) {
			BigDecimal taxAmount = null;

			switch (je.getType()) {
			case Interfaced:
				taxAmount = je.asInterfaced().getTaxAmount();
				break;

			case MappedOrGenerated:
				taxAmount = je.asMapped().getTaxAmount();
				break;

			default:
				break;
			}

			return taxAmount;
		}

		/**
		 * Used both for empty items and for items whose source type is Unknown, so the message
		 * does not tell the two apart.
		 */
		public void onMappingItemSkipped() {
			logger.writeDebug("Mapping setup is empty (no source Data mapping defined), skip.");
		}

		public void afterProcessingMappingItems() {
			logger.writeDebug("");
			// The summary uses the totals gathered across every item, including skipped ones in
			// the item count.
			logger.writeInfo(
					"%s Data mapping setups processed, %s Data entries queried, %s mapped, %s excluded.",
					totalItems, totalQueriedCount, totalMappedCount, totalExcludedCount);
		}
	}

}
