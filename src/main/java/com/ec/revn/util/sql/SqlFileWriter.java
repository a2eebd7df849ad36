/*
 * TextWriter for SQL scripts that can start its output with a header: a set define line chosen by
 * defineOn, preceded and followed by newLine. When autoWriteHeader is on, beforeDoAppend writes
 * that header ahead of the first text appended.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.TextWriter;

import java.io.Writer;

public class SqlFileWriter extends TextWriter {

    /**
     * False until set, so the header says define off by default. It must be set before the header
     * is written to take effect.
     */
    private boolean defineOn;

    private boolean headerWritten;
    private boolean autoWriteHeader;
    private boolean inBeforeDoAppend;

    public SqlFileWriter(boolean autoWriteHeader) {
        super();
        this.autoWriteHeader = autoWriteHeader;
    }

    public SqlFileWriter(Writer writer, boolean autoWriteHeader) {
        super(writer);
        this.autoWriteHeader = autoWriteHeader;
    }

    /**
     * Writes the header on every call; headerWritten only prevents the automatic one.
     */
    public SqlFileWriter writeFileHeader() {
        writeSetDefine(defineOn);
        newLine();
        headerWritten = true;
        return this;
    }

    @Override
    protected void beforeDoAppend(String str) {

        // If appending the header text reaches this hook again, the flag makes that call return at
        // once instead of starting another header.
        if (inBeforeDoAppend) return;

        inBeforeDoAppend = true;
        try {
            if (!headerWritten && autoWriteHeader) {
                writeFileHeader();
            }
        } finally {
            // Reset in finally, so an exception while writing the header still lets later appends
            // try again.
            inBeforeDoAppend = false;
        }
    }


    public void setAutoWriteHeader(boolean autoWriteHeader) {
        this.autoWriteHeader = autoWriteHeader;
    }

    public boolean isHeaderWritten() {
        return headerWritten;
    }

    public boolean isAutoWriteHeader() {
        return autoWriteHeader;
    }

    protected void writeSetDefine(boolean on) {
        newLine().append("set define ").appendWhen(on, "on").appendWhen(!on, "off").append(";");
    }

    public boolean isDefineOn() {
        return defineOn;
    }

    public void setDefineOn(boolean defineOn) {
        this.defineOn = defineOn;
    }
}
