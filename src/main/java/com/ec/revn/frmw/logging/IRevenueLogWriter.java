/*
 * Contract for writing a run's log: update methods change the status and attributes of the log
 * record, write methods add an item at a given severity and return a LogItem, and each comes in a
 * throwing and a silent form.
 */
package com.ec.revn.frmw.logging;

import java.sql.Date;

public interface IRevenueLogWriter {	
	/**
	 * In DbLogWriter the silent forms catch every exception, and the silent item writers return
	 * null on failure.
	 */
	void silentUpdateLog(LogStatus status, String description);
	
	void silentUpdateLog(LogStatus status, String description, String contractID, String[] stringAttributes, Date[] dateAttributes,
			Long[] numberAttributes);
	
	void updateLog(LogStatus status, String description) throws Exception;
	
	/**
	 * In DbLogWriter only the first five strings, first date and first number are stored, and null
	 * arrays count as empty.
	 */
	void updateLog(LogStatus status, String description, String contractID, String[] stringAttributes, Date[] dateAttributes,
			Long[] numberAttributes) throws Exception;
	
	void updateLog(String description) throws Exception ;
	
	/**
	 * Declares Exception even though DbLogWriter's version delegates to a form that catches
	 * everything.
	 */
	void silentUpdateLog(String description) throws Exception ;
	
	LogItem writeError(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception ;
	
	LogItem writeInfo(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception ;

	LogItem writeWarning(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception ;

	LogItem writeDebug(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception ;
	
	LogItem writeError(String text) throws Exception ;
	
	LogItem writeInfo(String text) throws Exception ;
	
	LogItem writeWarning(String text) throws Exception;
	
	LogItem writeDebug(String text) throws Exception;
	
	LogItem silentWriteError(String text, String[] stringAttributees, Date[] dateAttributes);
	
	LogItem silentWriteInfo(String text, String[] stringAttributees, Date[] dateAttributes);
	
	LogItem silentWriteWarning(String text, String[] stringAttributees, Date[] dateAttributes);
	
	LogItem silentWriteDebug(String text, String[] stringAttributees, Date[] dateAttributes);
	
	LogItem silentWriteError(String text);
	
	LogItem silentWriteInfo(String text);
	
	LogItem silentWriteWarning(String text);
	
	LogItem silentWriteDebug(String text);
	
	boolean isNoLogMode();	
	
	String getCategory();
	
	Long getLogNumber();
	
	LogStatus getStatus();
}
