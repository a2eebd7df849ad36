/*
 * For each mapping item in the context, this step runs a configured data filter against class data
 * and turns each returned record into a journal entry through that item's mapping. The run method
 * opens bulk updates on the mapped and excluded journal entry providers, processes the items in
 * order, and then ends both updates. Any add made by an item therefore falls between the begin and
 * end calls. An item is skipped when its source is not class mapping, when it has no setup or an
 * invalid one, or when no filter version exists for the period. Otherwise each record becomes a
 * mapped entry, enriched with reference data from database calls, or an excluded entry, while the
 * private StepLogger counts records and reports progress.
 */
package com.ec.revn.sp.cost.journalMapping.steps;

import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.UnexpectedReturnValueException;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.entity.extract.ParameterValue;
import com.ec.revn.frmw.entity.extract.oracle.OracleDataFilterExecutor;
import com.ec.revn.frmw.processing.ObjectProcessContext;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.sp.cost.JournalEntry;
import com.ec.revn.sp.cost.JournalEntrySource;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.journalMapping.MappingContext;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.classDataMapping.ClassDataMappingSetup;
import com.ec.revn.sp.cost.journalMapping.classDataMapping.DataFilterParameterValueInfo;
import com.ec.revn.util.Guard;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.util.List;

public class PullingValueFromDataFilterStep extends ProcessStep<MappingContext> {
	/**
	 * Maximum length of the class parameter values stored on mapped Data entries.
	 * Longer values are trimmed.
	 */
	private static int MAX_ALLOW_CLASS_PARAM_VAL = 4000;
	
	@Override
	public String getDescription() {
		return "Generating Data entries from configured data filter.";
	}

	@Override
	public String getName() {
		return "Generating Data entries from configured data filter.";
	}

	@Override
	public void run(MappingContext context) throws Exception {
		Guard.ensureArgumentIsNotNull("context", context);
		
		// One logger instance serves the whole run, so its total counters cover every item and its
		// remaining counter starts from the full item count.
		StepLogger logger = new StepLogger(context.getLogger());
		
		// Must come before the loop, because the providers receive their add calls only inside the
		// bulk update begun here.
		beforeProcessing(context, logger);
		
		for (MappingItem mapping : context.getProcessingMappingItems()) {
			processMappingItem(context, mapping, logger);
		}
		
		afterProcessing(context, logger);
	}
	
	private void beforeProcessing(MappingContext context, StepLogger logger) throws Exception {
		logger.beforeProcessingMappingItems(context);
		
		// Both providers use the same flush option taken from the context.
		context.getMappedJournalEntryProvider().beginBulkUpdate(context.getJournalEntryFlushOption());
		context.getExcludedJournalEntryProvider().beginBulkUpdate(context.getJournalEntryFlushOption());
	}
	
	private void afterProcessing(MappingContext context, StepLogger logger) throws Exception {
		context.getMappedJournalEntryProvider().endBulkUpdate();
		context.getExcludedJournalEntryProvider().endBulkUpdate();
		
		logger.afterProcessingMappingItems();
	}
	
	private void processMappingItem(MappingContext context, 
			MappingItem mapping, 
			StepLogger logger) throws Exception { 
		
		logger.beforeProcessingMappingItem(mapping);
		
		ObjectProcessContext mappingItemContext = new ObjectProcessContext(context, mapping);
		
		// Only ClassMapping items continue. Each skip path also calls onMappingItemSkipped, so the
		// remaining count drops exactly once for each item, whether it is skipped or processed.
		if (mapping.getJournalEntrySource() != JournalEntrySource.ClassMapping) {
			logger.onNonClassMappingSource();
			logger.onMappingItemSkipped();
			return;
		}
		
		//Read the ClassDataMappingSetup
		GetActionResult<ClassDataMappingSetup> classDataMappingSetupResult = context.getClassDataMappingSetupProvider().get(
				new DataEntityKey(mapping.getObjectId(), mapping.getDaytime()));
		
		// The setup is looked up by the item's object id and daytime, and an empty result means no
		// setup exists for that version.
		if (classDataMappingSetupResult.getResult().size() == 0) {
			logger.onNoDataMappingSetupFound();
			logger.onMappingItemSkipped();
			return;
		}
		
		// When several setups match, only the first one is used.
		ClassDataMappingSetup mappingSetup = classDataMappingSetupResult.getFirstInResult();
		
		//If the mapping is not valid
		if (!mappingSetup.isValid()) {
			logger.onMappingSetupNotValid();
			logger.onMappingItemSkipped();
			return;
		}
		
		//Create an executor
		OracleDataFilterExecutor executor = new OracleDataFilterExecutor(
				ConnectionHelper.getOracleConnection(context.getConnection()));
		
		// The filter version is resolved for the run period. The code on the next line is fetched
		// before the null check and is used only in the log message.
		ObjectEntityKey dataFilterKey = context.getDataFilterProvider()
				.findKeyByID(mappingSetup.getDataFilterID(), context.getParameters().getPeriod());

		String dataFilterCode = context.getDataFilterProvider().getCodeByID(mappingSetup.getDataFilterID());
		
		if (dataFilterKey == null) {
			logger.onNoDataFilterFound(mappingSetup.getDataFilterID(), context.getParameters().getPeriod());
			logger.onMappingItemSkipped();
			return;
		}
		
		//Prepare ParameterValue objects.
		ParameterValue[] parameterValues = new ParameterValue[mappingSetup.getParameterValues().size()];
		// Converts each configured parameter in list order, resolving its value against the
		// per-item context so it can depend on the mapping item.
		for (int i = 0; i < parameterValues.length; i++) {
			parameterValues[i] = mappingSetup.getParameterValues().get(i).toParameterValue(mappingItemContext);
		}
		
		logger.onExecutingDataFilter(dataFilterKey, 
				dataFilterCode,
				mappingSetup.getSourceAttribute(), 
				parameterValues);
		
		// Each returned row carries the source attribute plus REC_ID and REV_NO, which the loop
		// below reads for reference fields.
		List<RawClassData> dataFilterResult = executor.execute(dataFilterKey, mappingSetup.getSourceAttribute(), 
				parameterValues);
		
		logger.onExecutingDataFilterFinished(dataFilterResult);
		
		for (int i = 0; i < dataFilterResult.size(); i++) {
			// The casts expect the source attribute and REV_NO to arrive as BigDecimal, and REC_ID
			// is read as a string. The revision is narrowed to a Float, so a REV_NO of 3 becomes
			// 3.0.
			BigDecimal origClsMapVal 
				= (BigDecimal)dataFilterResult.get(i).getAttributeValue(mappingSetup.getSourceAttribute()).getValue();
			String refRecId = dataFilterResult.get(i).getAttributeValue("REC_ID").getValueAsString();
			java.math.BigDecimal refRevNoBD = (java.math.BigDecimal)dataFilterResult.get(i).getAttributeValue("REV_NO").getValue();
			Float refRevNo = refRevNoBD.floatValue();
			
			mapBasedOnClassData(
					context, 
					mapping, 
					logger, 
					mappingSetup, 
					dataFilterResult.get(i),
					refRecId,
					refRevNo,
					origClsMapVal
					);
		}
		
		// Reached only on the non-skip path, so progress and the per-item counters are handled
		// here rather than in onMappingItemSkipped.
		logger.afterProcessingMappingItem();
	}
	
	private void mapBasedOnClassData(MappingContext context, 
			MappingItem mapping, 
			StepLogger logger,
			ClassDataMappingSetup mappingSetup,
			RawClassData data,
			String refRecId,
			Float refRevNo,
			BigDecimal origClsMapVal
			) 
			throws Exception {
		//Get the value based on which the journal entry will be mapped.
		AttributeValue value = data.getAttributeValue(mappingSetup.getSourceAttribute(), true);
		
		// The source entry is created as MappedOrGenerated and stamped with the run's target
		// daytime and period before the mapping item transforms it.
		JournalEntry sourceJournalEntry = JournalEntry.create(JournalEntryType.MappedOrGenerated);
		
		sourceJournalEntry.setDaytime(context.getParameters().getTargetDaytime());
		sourceJournalEntry.setPeriod(context.getParameters().getPeriod());
		
		// Only Quantity and Amount targets are supported. Any other target attribute throws before
		// the mapping is applied.
		switch (mappingSetup.getTargetAttribute()) {
		case Quantity:
			sourceJournalEntry.setQty1(value.getValueAsBigDecimal());
			break;
		case Amount:
			sourceJournalEntry.setAmount(value.getValueAsBigDecimal());
			break;
		default:
			throw new UnsupportedOperationException();
		}
		
		// The mapping item decides the resulting entry and its type, and a null result is treated
		// as an error rather than a skip.
		JournalEntry targetJournalEntry = mapping.map(sourceJournalEntry);
		
		if (targetJournalEntry == null) {
			throw new UnexpectedReturnValueException(
					"Unexpected null value was returned from method " + 
						"com.ec.revn.sp.cost.journalMapping.MappingItem.map(JournalEntry).");
		}
		
		targetJournalEntry.getECInstanceMeta().setCreatedBy(context.getParameters().getUserID());
		
		// Branches on the type returned by the mapping, not on the MappedOrGenerated type the
		// source entry was created with.
		switch (targetJournalEntry.getType()) {
		case MappedOrGenerated:
			// A database function returns the class name that the filter reads. The statement is
			// closed in finally even if the call fails.
			CallableStatement cstmt = ConnectionHelper.getOracleConnection(context.getConnection())
			.prepareCall("{? = call ec_revn_data_filter.class_to_read(?)}");
			String refClassName;
			try {
				cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
				cstmt.setString(2, mappingSetup.getDataFilterID());
				cstmt.execute();
				refClassName = cstmt.getString(1);
			} finally {
				cstmt.close();
			}
			targetJournalEntry.asMapped().setDocumentKey(context.getTargetDocument().getDocumentKey());
			targetJournalEntry.asMapped().setRefJournalEntrySrc(JournalEntrySource.ClassMapping);
			targetJournalEntry.asMapped().setRefClassName(refClassName);
			targetJournalEntry.asMapped().setRefAttributeName(mappingSetup.getSourceAttribute());
			targetJournalEntry.asMapped().setRefRecId(refRecId);
			targetJournalEntry.asMapped().setRefRevNo(refRevNo);
	
			
			// The entry period is converted to a SQL date for the per-parameter attribute lookup
			// below.
			java.sql.Date periodSql = new java.sql.Date(targetJournalEntry.getPeriod().getTime());
			
			// Builds "Filter_Id|<id>" followed by ";<name>|<raw value>" for each parameter. For
			// example, filter F1 with one parameter whose lookup returns ATTR and whose raw value
			// is 10 yields "Filter_Id|F1;ATTR|10".
			StringBuffer classParamHolder = new StringBuffer();
			classParamHolder.append("Filter_Id|" + 	mappingSetup.getDataFilterID());
			
			for(DataFilterParameterValueInfo obj:mappingSetup.getParameterValues())
			{
				// One database call is made per parameter for every record the filter returns, and
				// each statement is closed in finally.
				cstmt = ConnectionHelper.getOracleConnection(context.getConnection())
						.prepareCall(
								"{? = call EcDp_Revn_Data_Ext.GetAttributeNameFromFilterRule(?, ?, ?)}");
				
				String attributeName;
				try {
					cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
					cstmt.setString(2, mappingSetup.getDataFilterID());
					cstmt.setDate(3, periodSql);
					cstmt.setString(4, obj.getParameterName());
					cstmt.execute();
					
					attributeName = cstmt.getString(1);
				} finally {
					cstmt.close();
				}
				
				classParamHolder.append(";");
				// Falls back to the setup's parameter name when the lookup returns null or an
				// empty string.
				classParamHolder.append(attributeName != null && !"".equals(attributeName) ? attributeName: obj.getParameterName());
				classParamHolder.append("|");
				classParamHolder.append(obj.getRawValue());
			}
			
			targetJournalEntry.asMapped()
				.setClassMapParams(classParamHolder.length() > MAX_ALLOW_CLASS_PARAM_VAL ? 
						classParamHolder.substring(0, MAX_ALLOW_CLASS_PARAM_VAL): classParamHolder.toString());
			// Keeps the unmapped value read from the filter result next to the mapped amounts.
			targetJournalEntry.asMapped().setOrigClsMapValue(origClsMapVal);
			
			context.getMappedJournalEntryProvider().add(targetJournalEntry.asMapped());
			break;
		// Excluded entries get only the document key and source, with none of the class reference
		// or parameter fields.
		case Excluded:
			targetJournalEntry.asExcluded().setDocumentKey(context.getTargetDocument().getDocumentKey());
			targetJournalEntry.asExcluded().setRefJournalEntrySrc(JournalEntrySource.ClassMapping);
			context.getExcludedJournalEntryProvider().add(targetJournalEntry.asExcluded());
			break;
		// An Unknown type throws here, so onJournalEntryCreated is not called and nothing is
		// counted.
		case Unknown:
			throw new UnsupportedOperationException();
		}
		
		logger.onJournalEntryCreated(value, targetJournalEntry);
	}
	
	/**
	 * Keeps per-item counters (queried, mapped, excluded) that are reset after each processed
	 * item, totals that accumulate for the final summary, and a remaining count that drives
	 * progress reporting.
	 */
	private class StepLogger {
		private MappingLogger logger;
		private int totalItems;
		private int remainingItems;
		private int queriedCount;
		private int mappedCount;
		private int excludedCount;
		/**
		 * Held as a percentage for the log lines. A share of 0.25 is stored as 25.00, and a
		 * missing share is logged as "(empty)".
		 */
		private BigDecimal splitShare;
		private int totalMappedCount;
		private int totalExcludedCount;
		private int totalQueriedCount;
		
		private StepLogger(MappingLogger logger) {
			Guard.ensureArgumentIsNotNull("logger", logger);
			
			this.logger = logger;
		}
		
		public void beforeProcessingMappingItems(MappingContext context) {
			// Both counters start from the same item count, and only remainingItems is decremented
			// during the run.
			this.remainingItems = context.getProcessingMappingItems().size();
			this.totalItems = context.getProcessingMappingItems().size();
		}
		
		public void afterProcessingMappingItems() {
			logger.writeDebug("");
			logger.writeInfo(
					"%s Data mapping setups processed, %s class data records queried, %s mapped, %s excluded.",
					this.totalItems,
					this.totalQueriedCount,
					this.totalMappedCount,
					this.totalExcludedCount);
		}
		
		public void afterProcessingMappingItem() {
			// Any exception from debug logging or progress reporting is swallowed, so a failure
			// here does not stop the step.
			try {
				logger.writeDebug(
						"%s Data entries found, %s mapped, %s excluded.", 
						this.queriedCount, 
						this.mappedCount, 
						this.excludedCount);
				// Pre-decrement reports the count left after this item. With 3 items, the reported
				// values are 2, 1 and 0.
				logger.onStepProgress(--this.remainingItems);
				
				// The reset runs only when the writes above succeed, so the next item starts from
				// zero counts in that case.
				this.queriedCount = 0;
				this.mappedCount = 0;
				this.excludedCount = 0;
			} catch (Exception e) {
			}
		}
		
		public void beforeProcessingMappingItem(MappingItem item)
		{
			if (item.getSplitShare() != null) {
				this.splitShare = item.getSplitShare().multiply(new BigDecimal(100));
			} else {
				this.splitShare = null;
			}

			logger.writeDebug("");
			logger.writeDebug(
					"Processing mapping setup %s. Code: %s, Version: %s, Mapping Type: %s, Target Account: %s.", 
					item.getName(),
					item.getCode(),
					item.getDaytime(),
					item.getMappingType() == null ? "[null]" : item.getMappingType().getCode(),
							item.getTargetFinAccountCode());
		}
		
		public void onMappingItemSkipped() {
			logger.writeDebug("Mapping setup is skipped.");
			try {
				// Skipped items advance progress the same way as processed ones, keeping the
				// countdown consistent.
				logger.onStepProgress(--this.remainingItems);
			} catch (Exception e) {
			}
		}
		
		public void onNonClassMappingSource()
		{
			logger.writeDebug("Mapping setup does not use Class Mapping as Data entry source.");
		}
		
		public void onNoDataMappingSetupFound()
		{
			logger.writeDebug("No data mapping setup found.");
		}
		
		public void onNoDataFilterFound(String dataFilterID, java.util.Date period) {
			logger.writeDebug("Data filter version is not found for period %s.", period);
		}
		
		public void onExecutingDataFilter(
				ObjectEntityKey dataFilterKey,
				String dataFilterCode,
				String sourceAttribute, 
				ParameterValue[] parameterValues) {
			logger.writeDebug(
					"Executing data filter \"%s\", attribute \"%s\". Parameters:",
					dataFilterCode,
					sourceAttribute	);
			for (ParameterValue value : parameterValues)
			{
				logger.writeDebug(
						"    %s: %s", 
						value.getName(),
						value.getValueString());
			}
		}
		
		public void onExecutingDataFilterFinished(List<RawClassData> result) {
			logger.writeDebug("Executing data filter finished, %s items found.", result.size());
			
			// Assigned rather than added, since each item runs its filter at most once, while the
			// total accumulates across items.
			this.queriedCount = result.size();
			this.totalQueriedCount += result.size();
		}
		
		/**
		 * Only Excluded and MappedOrGenerated entries are counted, and any other type falls
		 * through without logging.
		 */
		public void onJournalEntryCreated(AttributeValue sourceValue, JournalEntry newJE) {
			switch (newJE.getType()) {
			case Excluded:
				this.excludedCount++;
				this.totalExcludedCount++;
				
				logger.writeDebug(
						"A Data entry is generated as excluded based on class data, split share is %s%%. " +
						"Class data: %s = %s. " +
						"Data Entry: qty = %s, amount = %s",
						StringUtility.convertToString(this.splitShare, "(empty)"),
						sourceValue.getName(), 
						StringUtility.convertToString(sourceValue.getValue(), "(empty)"),
						StringUtility.convertToString(newJE.getQty1(), "(empty)"), 
						StringUtility.convertToString(newJE.getAmount(), "(empty)"));
				break;
			// Only mapped entries report a tax amount, read through asMapped.
			case MappedOrGenerated:
				this.mappedCount++;
				this.totalMappedCount++;
				
				logger.writeDebug(
						"A Data entry is generated as mapped based on class data, split share is %s%%. " +
						"Class data: %s = %s. " +
						"Data Entry: qty = %s, amount = %s, tax amount = %s",
						StringUtility.convertToString(this.splitShare, "(empty)"),
						sourceValue.getName(),
						StringUtility.convertToString(sourceValue.getValue(), "(empty)"),
						StringUtility.convertToString(newJE.getQty1(), "(empty)"),
						StringUtility.convertToString(newJE.getAmount(), "(empty)"),
						StringUtility.convertToString(newJE.asMapped().getTaxAmount(), "(empty)"));
				break;
			}
		}
		
		public void onMappingSetupNotValid() {
			logger.writeDebug("Class mapping setup is not valid, please ensure all fields are filled in.");
		}
	}

}
