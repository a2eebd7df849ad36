/*
 * Writes cost-mapping log messages through an underlying revenue log writer. Each message is built
 * with String.format and carries the current processing document key as its single string
 * attribute. create attaches a database writer for the COST_MAP category, and
 * createWithNoActionMode uses a default-constructed DbLogWriter instead.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.logging.DbLogWriter;
import com.ec.revn.frmw.logging.IRevenueLogWriter;
import com.ec.revn.frmw.logging.LogItem;
import com.ec.revn.frmw.logging.ProcessLoggerBase;

import java.sql.Connection;
import java.util.Date;

public class MappingLogger extends ProcessLoggerBase {

    /**
     * Category and system attribute name handed to DbLogWriter.create; the attribute name is the
     * setting the writer reads for the log level.
     */
    private static final String LogCategory = "COST_MAP";

    private static final String LogLevelSystemAttributeName = "JOURNAL_MAP_LOG_LEVEL";

    /**
     * Tagged onto every message written after it is set; it stays null until a caller sets it.
     */
    private String processingDocumentKey;

    public MappingLogger(IRevenueLogWriter revenueLogWriter) {
        super(revenueLogWriter);
    }

    public static MappingLogger create(Connection connection) {
        return new MappingLogger(DbLogWriter.create(connection, LogCategory, LogLevelSystemAttributeName));
    }

    public static MappingLogger createWithNoActionMode() {
        return new MappingLogger(new DbLogWriter());
    }

    /**
     * Passes the data set and period as log attributes. period must be non-null, because getTime
     * is called on it to build the java.sql.Date.
     */
    public void updateLogInfo(String dataSet, Date period) {
        underlyingWriter.silentUpdateLog(null, null, null, new String[]{dataSet},
                new java.sql.Date[]{new java.sql.Date(period.getTime())}, null);
    }

    /**
     * text is a format pattern, so a literal percent sign must be written as %% or String.format
     * throws.
     */
    public LogItem writeError(String text, Object... args) {
        return underlyingWriter.silentWriteError(String.format(text, args), getStringAttributes(this.getProcessingDocumentKey()), null);
    }

    public LogItem writeInfo(String text, Object... args) {
        return underlyingWriter.silentWriteInfo(String.format(text, args), getStringAttributes(this.getProcessingDocumentKey()), null);
    }

    public LogItem writeWarning(String text, Object... args) {
        return underlyingWriter.silentWriteWarning(String.format(text, args), getStringAttributes(this.getProcessingDocumentKey()), null);
    }

    public LogItem writeDebug(String text, Object... args) {
        return underlyingWriter.silentWriteDebug(String.format(text, args), getStringAttributes(this.getProcessingDocumentKey()), null);
    }

    public String getProcessingDocumentKey() {
        return processingDocumentKey;
    }

    public void setProcessingDocumentKey(String processingDocumentKey) {
        this.processingDocumentKey = processingDocumentKey;
    }

    /**
     * Wraps the document key as the one-element attribute array that every write method sends.
     */
    private String[] getStringAttributes(String documentKey) {
        return new String[]{documentKey};
    }
}
