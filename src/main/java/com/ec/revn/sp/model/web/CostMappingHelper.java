/*
 * Builds the journal entry query that one journal mapping setup would run for a period, data set
 * and contract, and returns it as formatted SQL text. It fills MappingParameters from the
 * arguments and asks JournalMappingProcess, on a freshly obtained connection, for its queries. It
 * then picks the query keyed by the setup id and renders it with uppercase keywords and each
 * clause on its own line.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.sp.cost.journalMapping.DocumentCreationOption;
import com.ec.revn.sp.cost.journalMapping.JournalMappingProcess;
import com.ec.revn.sp.cost.journalMapping.MappingParameters;
import com.ec.revn.util.LetterCase;
import com.ec.revn.util.sql.builder.AdvancedSqlRenderer;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.sql.Connection;
import java.sql.Date;
import java.util.Dictionary;

import org.apache.log4j.Logger;

public class CostMappingHelper {
	private final static Logger log = Logger.getLogger(CostMappingHelper.class.getName());
	
	public static String getFormattedQueryString(String objectId, 
												   String contractId, 
												   String contractGroupId, 
												   String dataSet, 
												   String daytime){
		String formattedSQL = null;
        Connection connection = null;
		try{
			connection = ConnectionFactory.getConnection();
			// DateHelper must be able to turn daytime into a date. If it cannot, the catch below
			// logs the message and the method returns null.
			Date period = DateHelper.toDate(daytime);
			
			MappingParameters parameters = new MappingParameters();
			parameters.setPeriod(period);
			parameters.setDataSet(dataSet);
			parameters.setUseJournalMappingSetupID(objectId);
			parameters.setContractId(contractId);
			parameters.setContractGroupID(contractGroupId);
			
			parameters.setDocumentCreationOption(DocumentCreationOption.Create);
			
            JournalMappingProcess processor = null;
            processor = new JournalMappingProcess(connection);

            Dictionary<String, SqlBuilder> queriesAsDictionary = processor.collectJournalEntryQuery(parameters, null);

			com.ec.revn.util.sql.builder.SqlBuilder query = null;
			// Queries are keyed by setup id, so only the query for objectId is rendered. If there
			// is none, the result stays null.
			if((query = queriesAsDictionary.get(objectId)) != null){
                AdvancedSqlRenderer defaultRenderer = new AdvancedSqlRenderer();
                defaultRenderer.setConditionStartsANewLineEnabled(true);
                defaultRenderer.setFromTakesOneLineEnabled(true);
                defaultRenderer.setKeywordCase(LetterCase.Upper);
                defaultRenderer.setParenthesisesTakesOneLineEnabled(true);
                defaultRenderer.setSelectTakesOneLineEnabled(true);
                defaultRenderer.setWhereTakesOneLineEnabled(true);

				formattedSQL = query.render(defaultRenderer);
			}				
		}
		catch(Exception e){
			// Only the message is logged, and the caller gets null instead of an exception.
			log.fatal(e.getMessage());
		}
		finally{
			// Runs on every path, so the connection is handed back even after a failure.
			ConnectionFactory.cleanUp(connection);
		}
		
		return formattedSQL;
	}
}
