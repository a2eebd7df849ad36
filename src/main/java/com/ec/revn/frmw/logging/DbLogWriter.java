/*
 * Writes a run's log to the database through stored routines. create obtains a log number from
 * CreateLog, the write methods add items under that number through CreateLogItem, and updateLog
 * changes the log's status and attributes through UpdateLog. Each write and update has a throwing
 * form and a silent form that swallows failures. A writer built with the no-argument constructor,
 * such as NoLogModeWriter, is in no-log mode and skips every database call. Failures are reported
 * as log4j warnings before being rethrown.
 */
package com.ec.revn.frmw.logging;

import com.ec.revn.frmw.model.ejb.util.DbHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Revenue system Log System.
 */
public class DbLogWriter implements IRevenueLogWriter {
	/**
	 * Names of the routines called through DbHelper; UpdateLog is run as a procedure, and the
	 * other two are run as functions whose return value is the new number.
	 */
	public final static String UpdateLogProcedureName		= "ECDP_REVN_LOG.UpdateLog";
	public final static String CreateLogItemProcedureName = "ECDP_REVN_LOG.CreateLogItem";
	public final static String CreateLogRecordProcedureName = "ECDP_REVN_LOG.CreateLog";
	
	protected final Logger serverLog = Logger.getLogger(getClass());
	/**
	 * Shared writer built by the no-argument constructor; its noLogMode is true, so every write
	 * returns null and every update does nothing.
	 */
	public final static DbLogWriter NoLogModeWriter = new DbLogWriter();
	private Connection connection;		
	private Long logNumber;
	private String category;
	private boolean noLogMode;	
	private String logLevelSystemAttributeName;
	private boolean includingCallerInfo;
	private boolean derived;	
	private boolean duplicateToServerLog;
	/**
	 * Last non-null status sent successfully through updateLogRecord; it stays null until then.
	 */
	private LogStatus status;
	
	/**
	 * The log record is created before the writer; if that fails, createLogRecord returns -1 and
	 * the writer is still built in normal mode, sending -1 as its log number.
	 */
	public static DbLogWriter create(Connection connection, String category, String logLevelSystemAttributename) {
		return new DbLogWriter(connection, createLogRecord(connection, category), category, logLevelSystemAttributename);
	}
	
	/**
	 * Initializes the log writer with a connection and a log number from the database.
	 * @param connection - Connection that the logger uses for all its operations.
	 * @param logNumber - Number of parent log where writer should write items in it.
	 * @param category - Category of the log.			
	 * @param logLevelSystemAttributename - Name of system attribute that represent the log level.
	 */
	public DbLogWriter(Connection connection, Long logNumber, String category, String logLevelSystemAttributename) {
		this.category = category;
		this.connection = connection;
		this.logNumber = logNumber;
		this.noLogMode = false;
		this.logLevelSystemAttributeName = logLevelSystemAttributename;
		this.includingCallerInfo = false;
	}
	
	/**
	 * Leaves connection, logNumber and category null; noLogMode makes every database path return
	 * before they are read.
	 */
	public DbLogWriter() {
		this.noLogMode = true;
	}

	@Override
	public void silentUpdateLog(LogStatus status, String description) {
		// Every exception is dropped here, but updateLogRecord has already written a warning to
		// the server log before rethrowing.
		try{
			updateLog(status, description, null, null, null, null);
		}
		catch(Exception ex){}	
	}
	
	@Override
	public void silentUpdateLog(LogStatus status, String description, String contractID, String[] stringAttributes, Date[] dateAttributes,
			Long[] numberAttributes) {
		try{
			updateLog(status, description, contractID, stringAttributes, dateAttributes, numberAttributes);
		}
		catch(Exception ex){}
	}	
	
	@Override
	public void updateLog(LogStatus status, String description) throws Exception{
		updateLog(status, description, null, null, null, null);
	}
	
	@Override
	public void updateLog(LogStatus status, String description, String contractID, String[] stringAttributes, Date[] dateAttributes,
			Long[] numberAttributes) throws Exception {
		updateLogRecord(status, description, contractID, stringAttributes, dateAttributes, numberAttributes);
	}
	
	@Override
	public void updateLog(String description) throws Exception {
		// A null status is sent to the procedure as a null code and leaves the stored status
		// unchanged.
		updateLog(null, description);
	}
	
	@Override
	public void silentUpdateLog(String description) throws Exception {
		silentUpdateLog((LogStatus) null, description);
	}

	@Override
	public LogItem writeError(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception{
		// getCallerStackInfo is called directly from this method so that its fixed stack index
		// lands on this method's caller.
		return this.createLogItemRecord(text, LogItemStatus.Error, getCallerStackInfo(), stringAttributes, dateAttributes);
	}

	@Override
	public LogItem writeInfo(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception{
		return this.createLogItemRecord(text, LogItemStatus.Info, getCallerStackInfo(), stringAttributes, dateAttributes);
	}

	@Override
	public LogItem writeWarning(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception{
		return this.createLogItemRecord(text, LogItemStatus.Warning, getCallerStackInfo(), stringAttributes, dateAttributes);
	}

	@Override
	public LogItem writeDebug(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception{
		return this.createLogItemRecord(text, LogItemStatus.Debug, getCallerStackInfo(), stringAttributes, dateAttributes);
	}
	
	@Override
	public LogItem writeError(String text) throws Exception {
		// Going through the three-argument overload adds a frame, so the caller info found there
		// is this method rather than its own caller; the silent single-argument forms behave the
		// same way.
		return writeError(text, null, null);
	}
	
	@Override
	public LogItem writeInfo(String text) throws Exception {
		return writeInfo(text, null, null);
	}
	
	@Override
	public LogItem writeWarning(String text) throws Exception {
		return writeWarning(text, null, null);
	}
	
	@Override
	public LogItem writeDebug(String text) throws Exception {
		return writeDebug(text, null, null);
	}
	
	@Override
	public LogItem silentWriteError(String text, String[] stringAttributees, Date[] dateAttributes) {
		return this.silentCreateLogItemRecord(text, LogItemStatus.Error, getCallerStackInfo(), stringAttributees, dateAttributes);
	}
	
	@Override
	public LogItem silentWriteInfo(String text, String[] stringAttributees, Date[] dateAttributes) {
		return this.silentCreateLogItemRecord(text, LogItemStatus.Info, getCallerStackInfo(), stringAttributees, dateAttributes);
	}
	
	@Override
	public LogItem silentWriteWarning(String text, String[] stringAttributees, Date[] dateAttributes) {
		return this.silentCreateLogItemRecord(text, LogItemStatus.Warning, getCallerStackInfo(), stringAttributees, dateAttributes);
	}
	
	@Override
	public LogItem silentWriteDebug(String text, String[] stringAttributees, Date[] dateAttributes) {
		return this.silentCreateLogItemRecord(text, LogItemStatus.Debug, getCallerStackInfo(), stringAttributees, dateAttributes);
	}
	
	@Override
	public LogItem silentWriteError(String text) {
		return silentWriteError(text, null, null) ;
	}
	
	@Override
	public LogItem silentWriteInfo(String text) {
		return silentWriteInfo(text, null, null) ;
	}
	
	@Override
	public LogItem silentWriteWarning(String text) {
		return silentWriteWarning(text, null, null) ;
	}
	
	@Override
	public LogItem silentWriteDebug(String text) {
		return silentWriteDebug(text, null, null) ;
	}
	
	/**
	 * On a JVM that reports every frame, index 0 is Thread.getStackTrace, 1 is this method, 2 is
	 * the write method that called it and 3 is that method's caller; any extra wrapper shifts the
	 * result by one frame.
	 */
	protected StackTraceElement getCallerStackInfo() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		return stackTraceElements[3];
	}
	
	/**
	 * Never throws: any failure, including a result that is not a BigDecimal, is logged as a
	 * warning and -1 is returned. A local Logger is used because a static method cannot reach
	 * serverLog. The Unknown status code is passed, while the writer's status field stays null.
	 */
	protected static long createLogRecord(Connection connection, String category) {
		long logNo = -1;		
		try {
			Object logNoObj = DbHelper.callFunction(connection, CreateLogRecordProcedureName, category, LogStatus.Unknown.getCode(), null);
			logNo = ((BigDecimal)(logNoObj)).longValue();
		} catch (Exception e) {
			Logger serverLog = Logger.getLogger(DbLogWriter.class);
			serverLog.warn("Cannot create Revenue Log, " + e.getMessage());
			serverLog.warn(e.toString());
		}			
		return logNo;
	}
	
	/**
	 * Returns null both on failure and in no-log mode, so a null result does not tell the two
	 * apart.
	 */
	private LogItem silentCreateLogItemRecord(String text, LogItemStatus status, StackTraceElement callerInfo, String[] stringAttributees, Date[] dateAttributes) {
		try {
			return this.createLogItemRecord(text, status, callerInfo, stringAttributees, dateAttributes);
		}
		catch(Exception e) {
			return null;
		}	
	}
	
	/**
	 * Null arrays become empty ones so the length checks below can run. Only the first five
	 * strings, first date and first number are sent, and missing ones go as null; for example
	 * {"a","b"} sends text_1 "a", text_2 "b" and null for text_3 to text_5.
	 */
	private void updateLogRecord(LogStatus status, String description, String contractID, String[] stringAttributes, Date[] dateAttributes,
			Long[] numberAttributes) throws NamingException, SQLException {		
		if(isNoLogMode())
			return;
		if(stringAttributes == null)
			stringAttributes = new String[0];
		if(dateAttributes == null)
			dateAttributes = new Date[0];
		if(numberAttributes == null)
			numberAttributes = new Long[0];
		
		String text_1 = stringAttributes.length >= 1 ? stringAttributes[0] : null;
		String text_2 = stringAttributes.length >= 2 ? stringAttributes[1] : null;
		String text_3 = stringAttributes.length >= 3 ? stringAttributes[2] : null;
		String text_4 = stringAttributes.length >= 4 ? stringAttributes[3] : null;
		String text_5 = stringAttributes.length >= 5 ? stringAttributes[4] : null;
		
		Date date_1 = dateAttributes.length >= 1 ? dateAttributes[0] : null;
		
		Long number_1 = numberAttributes.length >= 1 ? numberAttributes[0] : null;
		
		try {
			// Arguments are positional and must follow the parameter order of the UpdateLog
			// procedure.
			DbHelper.callProcedure(connection, UpdateLogProcedureName, logNumber, status == null ? null : status.getCode(),
					description, contractID,
					text_1, text_2, text_3, text_4, text_5, 
					date_1, 
					number_1);
			// Set only after the call succeeds, so a failed update keeps the previous status.
			this.status = status == null ? this.status : status;
		} catch (Exception e) {
			writeExceptionServerLog(e, "Cannot update Revenue Log");
			// Logged and then rethrown so the throwing overloads still report the failure, while
			// the silent ones drop it.
			throw e;
		}
	}
	
	private LogItem createLogItemRecord(String text, LogItemStatus status, StackTraceElement callerInfo, String[] stringAttributees, Date[] dateAttributes) throws Exception{
		if(isNoLogMode())
			return null;
		
		// Stays -1 when the function returns null. status is dereferenced below, so it must not be
		// null; the public callers pass only enum constants.
		long logItemNo = -1;					

		if(stringAttributees == null)
			stringAttributees = new String[0];
		if(dateAttributes == null)
			dateAttributes = new Date[0];

		String text_1 = stringAttributees.length >= 1 ? stringAttributees[0] : null;
		String text_2 = stringAttributees.length >= 2 ? stringAttributees[1] : null;
		String text_3 = stringAttributees.length >= 3 ? stringAttributees[2] : null;
		String text_4 = stringAttributees.length >= 4 ? stringAttributees[3] : null;
		String text_5 = stringAttributees.length >= 5 ? stringAttributees[4] : null;
		Date date_1 = dateAttributes.length >= 1 ? dateAttributes[0] : null;
		
		try {
			Object logItemNoObj = DbHelper.callFunction(connection, CreateLogItemProcedureName, logNumber,
					category,
					status.getCode(),
					"",
					limitStringLength(text, 2000, " ..."),
					logLevelSystemAttributeName,
					text_1, text_2, text_3, text_4, text_5,
					date_1);
			if(logItemNoObj != null)
				logItemNo = ((BigDecimal)(logItemNoObj)).longValue();
		} catch (Exception e) {
			writeExceptionServerLog(e, "Cannot create Revenue Log Item");
			throw e;
		}
		
		// The returned item keeps the full untruncated text and the normalised attribute arrays,
		// with empty class and method names.
		LogItem result = new LogItem(logNumber, logItemNo);
		result.setClassName("");
		result.setMethodName("");
		result.setText(text);
		result.setDateAttributes(dateAttributes);
		result.setStringAttributes(stringAttributees);
		return result;
	}
	
	private void writeExceptionServerLog(Exception e, String messageHeader) {
		this.serverLog.warn(String.format("%s, %s", messageHeader, e.getMessage()));
		this.serverLog.warn(e.toString());
	}

	public boolean isDuplicateToServerLog() {
		return this.duplicateToServerLog;
	}
	
	public void setDuplicateToServerLog(boolean duplicateToServerLog) {
		this.duplicateToServerLog = duplicateToServerLog;
	}	
	
	/**
	 * Null passes through, and strings up to maxLength come back as they are. A longer string
	 * keeps maxLength minus the ending's length characters, followed by the ending. An ending
	 * longer than maxLength is rejected.
	 */
	private String limitStringLength(String str, int maxLength, String endingWhenExceed) {
		if(str != null){
			if(endingWhenExceed == null)
				endingWhenExceed = "";
			if(endingWhenExceed.length() > maxLength)
				throw new IllegalArgumentException("Argument \"endingWhenExceed\" cannot be longer than the maximum length provided.");
			if(str.length() > maxLength)
				return str.substring(0, maxLength - endingWhenExceed.length()) + endingWhenExceed;
		}
		return str;		
	}

	@Override
	public boolean isNoLogMode() {		
		return noLogMode;
	}

	@Override
	public String getCategory() {		
		return category;
	}

	public boolean isIncludingCallerInfo() {
		return includingCallerInfo;
	}

	public void setIncludingCallerInfo(boolean includingCallerInfo) {
		this.includingCallerInfo = includingCallerInfo;
	}

	/**
	 * Null for a no-log writer, and -1 when create could not make the log record.
	 */
	@Override
	public Long getLogNumber() {	
		return logNumber;
	}

	@Override
	public LogStatus getStatus() {
		return status;
	}
}
