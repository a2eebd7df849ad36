/*
 * Builds and renders one journal mapping setup's entry query for a period, data set and contract,
 * just as CostMappingHelper does, with uppercase keywords and one line per clause. Unlike that
 * helper, it never returns null. Its starting value is a query that selects a single null from
 * dual, and that value is returned unchanged when no query exists for the setup id or when any
 * step throws.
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

public class CostMappingViewResultHelper {
	private final static Logger log = Logger.getLogger(CostMappingHelper.class.getName());
	
	public static String getFormattedQueryString(String objectId, 
												   String contractId, 
												   String contractGroupId, 
												   String dataSet, 
												   String daytime){
		// Stays the result whenever no query is rendered, so callers receive SQL text in every
		// case.
		String formattedSQL = "select null from dual";
        Connection connection = null;
		try{
			connection = ConnectionFactory.getConnection();
			// A daytime that DateHelper cannot parse lands in the catch and leaves the placeholder
			// query as the result.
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
			// Only the query keyed by objectId is rendered. The other queries the process
			// collected are ignored.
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
			// Failures are logged at fatal level with their message only, and then swallowed.
			log.fatal(e.getMessage());
		}
		finally{
			// Runs on every path, including when getConnection itself threw and connection is
			// still null.
			ConnectionFactory.cleanUp(connection);
		}
		
		return formattedSQL;
	}
}
