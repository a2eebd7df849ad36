/*
 * A cascade logging facade over a revenue log writer. Each write formats its text with
 * String.format and calls the writer's silent method, passing the current processing document key
 * as the only string attribute. Instances come from create, which builds a DbLogWriter for the
 * cascade category and level attribute, or from createWithNoActionMode, which wraps a DbLogWriter
 * made with no arguments.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.logging.DbLogWriter;
import com.ec.revn.frmw.logging.IRevenueLogWriter;
import com.ec.revn.frmw.logging.LogItem;
import com.ec.revn.frmw.logging.ProcessLoggerBase;

import java.sql.Connection;
import java.util.Date;

public class CascadeProcessLogger extends ProcessLoggerBase {
	private final static String LogCategory = "CASCADE";
	private final static String LogLevelSystemAttributeName = "CASCADE_LOG_LEVEL";

	private String processingDocumentKey;

	public CascadeProcessLogger(IRevenueLogWriter revenueLogWriter) {
		super(revenueLogWriter);
	}

	public static CascadeProcessLogger create(Connection connection) {
		return new CascadeProcessLogger(DbLogWriter.create(connection,
				LogCategory, LogLevelSystemAttributeName));
	}

	public static CascadeProcessLogger createWithNoActionMode() {
		return new CascadeProcessLogger(new DbLogWriter());
	}

	/**
	 * start must not be null because getTime is called on it; only the dataset and the start date
	 * are passed, and every other field is null.
	 */
	public void updateLogInfo(String dataSet, Date start) {
		underlyingWriter.silentUpdateLog(null, null, null,
				new String[] { dataSet },
				new java.sql.Date[] { new java.sql.Date(start.getTime()) },
				null);
	}

	/**
	 * text is used as a format pattern, so any % in it is read as a specifier and must match args;
	 * a literal message can be passed safely as writeInfo("%s", message).
	 */
	public LogItem writeError(String text, Object... args) {
		return underlyingWriter.silentWriteError(String.format(text, args),
				getStringAttributes(getProcessingDocumentKey()), null);
	}

	public LogItem writeInfo(String text, Object... args) {
		return underlyingWriter.silentWriteInfo(String.format(text, args),
				getStringAttributes(getProcessingDocumentKey()), null);
	}

	public LogItem writeWarning(String text, Object... args) {
		return underlyingWriter.silentWriteWarning(String.format(text, args),
				getStringAttributes(getProcessingDocumentKey()), null);
	}

	public LogItem writeDebug(String text, Object... args) {
		return underlyingWriter.silentWriteDebug(String.format(text, args),
				getStringAttributes(getProcessingDocumentKey()), null);
	}

	/**
	 * Set by callers so that later entries carry the document being processed; it is null until
	 * set.
	 */
	public String getProcessingDocumentKey() {
		return processingDocumentKey;
	}

	public void setProcessingDocumentKey(String processingDocumentKey) {
		this.processingDocumentKey = processingDocumentKey;
	}

	/**
	 * A null key yields a one-element array that holds null.
	 */
	private String[] getStringAttributes(String documentKey) {
		return new String[] { documentKey };
	}
}
