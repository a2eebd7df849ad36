package com.ec.revn.frmw.logging;

import com.ec.revn.util.Guard;
import com.ec.revn.util.TextWriter;

import java.sql.Date;

/**
 * Log writer that writes log entries as text lines into a {@link TextWriter}
 * instead of the main log. Status updates are only kept in memory.
 */
public class TextLogWriter implements IRevenueLogWriter {

	private TextWriter writer;
	private LogStatus logStatus;

	/** 
	 * Initializes a new instance of the {@link TextLogWriter} class with a TextWriter instance as the sole argument
	 * @param writer
	 */
	public TextLogWriter(TextWriter writer) {
		Guard.ensureArgumentIsNotNull("writer", writer);

		this.writer = writer;
        logStatus = LogStatus.Unknown;
	}

	@Override
	public void silentUpdateLog(LogStatus status, String message) {
        logStatus = status;
	}

	@Override
	public void silentUpdateLog(LogStatus status, String message, String contractID, String[] stringAttributes,
			Date[] attrTime, Long[] longAttributes) {
        logStatus = status;
	}

	@Override
	public void updateLog(LogStatus status, String message) throws Exception {
        if (status != null) {
            logStatus = status;
        }
	}

	@Override
	public void updateLog(LogStatus status, String message, String contractID, String[] stringAttributes,
			Date[] attrTime, Long[] longAttributes) throws Exception {
        logStatus = status;
	}

	@Override
	public void updateLog(String message) throws Exception {
	}

	@Override
	public void silentUpdateLog(String message) throws Exception {
	}

	/**
	 * Writes an error with the provided text into the underlying writer. The attributes are ignored.
	 */
	@Override
	public LogItem writeError(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Error] ").append(text);

		return logItem;
	}

	/**
	 * Writes an info with the provided text into the underlying writer. The attributes are ignored.
	 */
	@Override
	public LogItem writeInfo(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Info] ").append(text);

		return logItem;
	}

	/**
	 * Writes a warning with the provided text into the underlying writer. The attributes are ignored.
	 */
	@Override
	public LogItem writeWarning(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Warn] ").append(text);

		return logItem;
	}

	/**
	 * Writes a debug with the provided text into the underlying writer. The attributes are ignored.
	 */
	@Override
	public LogItem writeDebug(String text, String[] stringAttributes, Date[] dateAttributes) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Debug] ").append(text);

		return logItem;
	}

	/**
	 * Writes an error into the underlying writer.
	 */
	@Override
	public LogItem writeError(String text) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Error] ").append(text);

		return logItem;
	}

	/**
	 * Writes an info into the underlying writer.
	 */
	@Override
	public LogItem writeInfo(String text) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Info] ").append(text);

		return logItem;
	}

	/**
	 * Writes a warning into the underlying writer.
	 */
	@Override
	public LogItem writeWarning(String text) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Warn] ").append(text);

		return logItem;
	}

	/**
	 * Writes a debug into the underlying writer.
	 */
	@Override
	public LogItem writeDebug(String text) throws Exception {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Debug] ").append(text);

		return logItem;
	}

	@Override
	public LogItem silentWriteError(String message, String[] stringAttributes, Date[] dateAttributes) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(message);

		this.writer.newLine().append("[Error] ").append(message);

		return logItem;
	}

	@Override
	public LogItem silentWriteInfo(String message, String[] stringAttributes, Date[] dateAttributes) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(message);

		this.writer.newLine().append("[Info] ").append(message);

		return logItem;
	}

	@Override
	public LogItem silentWriteWarning(String message, String[] stringAttributes, Date[] dateAttributes) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(message);

		this.writer.newLine().append("[Warn] ").append(message);

		return logItem;
	}

	@Override
	public LogItem silentWriteDebug(String message, String[] stringAttributes, Date[] dateAttributes) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(message);

		this.writer.newLine().append("[Debug] ").append(message);

		return logItem;
	}

	@Override
	public LogItem silentWriteError(String text) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Error] ").append(text);

		return logItem;
	}

	@Override
	public LogItem silentWriteInfo(String text) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Info] ").append(text);

		return logItem;
	}

	@Override
	public LogItem silentWriteWarning(String text) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Warn] ").append(text);

		return logItem;
	}

	@Override
	public LogItem silentWriteDebug(String text) {
		LogItem logItem = new LogItem(-1L, -1L);
		logItem.setText(text);

		this.writer.newLine().append("[Debug] ").append(text);

		return logItem;
	}

	@Override
	public boolean isNoLogMode() {
		return false;
	}

	@Override
	public String getCategory() {
		return null;
	}

	@Override
	public Long getLogNumber() {
		return -1l;
	}

	@Override
	public LogStatus getStatus() {
        return this.logStatus;
    }
}
