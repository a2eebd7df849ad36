package com.ec.revn.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An encapsulation of a helper for appending text to a stream and do so with a few
 * adornments like indentation.
 */
public class TextWriter implements Appendable, Closeable, Flushable  {
    //------------------------------------------ State ------------------------------------------------------------
    private final String newLineChar = String.format("%n");
    /**
     * Writer that will receive the text that is encapsulated with styles.
     */
    private Writer writer;
    /**
     * Current level of indentation. Can be 0 in which case, no indentation is added.
     */
    private int indentationLevel;
    private String indentationString;

    //------------------------------------------ Object Initialization --------------------------------------------------
    public TextWriter() {
        // Defaults to an in-memory StringWriter, so toString returns the written text.
        this(new StringWriter());
    }

    /**
     * Create TextWriter instance that writes its content to a particular stream.
     * @param writer Writer to save text to
     */
    public TextWriter(Writer writer) {
        Guard.ensureArgumentIsNotNull("writer", writer);

        this.writer = writer;
        this.indentationString = "    ";
    }

    //------------------------------------------ Logic ------------------------------------------------------------
    /**
     * Append a system dependent line-separator and add indentation specific to
     * the surrent indentation level of this text builder instance.
     *
     * @return Reference to self.
     */
    public TextWriter newLine() {
        // newLineChar is a String, so this picks append(String) and passes through beforeDoAppend,
        // unlike append(CharSequence).
        append(newLineChar);
        appendIndentation();
        return this;
    }

    /**
     * Append an indentation string onto here writer.
     *
     * This is usually done after a line separator has been appended.
     */
    private void appendIndentation() {
        StringBuilder indentationStrBuilder = new StringBuilder();
        for(int i = 0; i < indentationLevel; i++) indentationStrBuilder.append(indentationString);
        String indentationStr = indentationStrBuilder.toString();
        doAppend(indentationStr);
    }

    /**
     * Appends the string form of any object onto the underlying writer.
     *
     * @param obj Object to append
     * @return Reference to this TextWriter instance.
     */
    public TextWriter append(Object obj) {
        // A null obj reaches the writer as null, and Writer.append writes the text "null" in that
        // case.
        doAppend(Strings.toString(obj));
        return this;
    }

    /**
     * Appends a single string onto the underlying writer without any discrimination.
     * @param str String to send to output
     * @return Reference to this TextWriter instance.
     */
    public TextWriter append(String str) {
        doAppend(str);
        return this;
    }


    /**
     * Formats a string form of input parameters onto the output of this TextWriter using the specified format.
     *
     * Usage:
     * <code>
     *   this.appendFormat("Number: %d", 4);
     * </code>
     *
     * See {@link java.util.Formatter} for a detailed description of how the formatting works.
     *
     * @param format String formatting
     * @param args Arguments to combine with the <code>format</code>
     * @return Reference to self
     */
    public TextWriter appendFormat(String format, Object... args) {
        doAppend(String.format(format, args));
        return this;
    }

    /**
     * Appends text with the specified character cases.
     * @param str String to send to output
     * @param letterCase LetterCase to use for the characters appended to output.
     * @return Reference to this TextWriter instance
     */
    public TextWriter append(String str, LetterCase letterCase) {
        append(changeLetterCase(str, letterCase));
        return this;
    }

    /**
     * Change the specified string to the appropriate letter case.
     * @param str string to change case
     * @param letterCase LetterCase to change str to
     * @return A string with the letters corresponding to the specified LetterCase.
     */
    private String changeLetterCase(String str, LetterCase letterCase) {
        switch(letterCase) {
            case Lower:
                // toLowerCase and toUpperCase use the default locale. A null letterCase makes the
                // switch throw NullPointerException.
                str = str.toLowerCase();
                break;
            case Upper:
                str = str.toUpperCase();
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * Encapsulated simple append of text onto the underlying writer.
     * @param str String to append
     * @throws IllegalStateException Error was encountered appending
     */
    private void doAppend(String str) {
        try {
            // The hook runs before every write, including the empty string appended for
            // indentation at level 0.
            beforeDoAppend(str);
            writer.append(str);
        }
        catch(IOException e) {
            // Wrapping the IOException lets the fluent append methods avoid declaring it.
            throw new IllegalStateException("Failed when appending string to writer", e);
        }
    }

    /**
     * Sub classes can use this method to do some logic or make some alteration
     * to the incomming string or any other data before it is written to the
     * underlying writer.
     *
     * @param str String that is pending append to underlying writer.
     */
    protected void beforeDoAppend(String str) {
    }

    /**
     * Gets the new line character that this writer uses.
     * @return See summary.
     */
    public String getNewLineChar() {
        return newLineChar;
    }

    /**
     * Gets the text content of the underlying writer as a string.
     *
     * @return Current content in string form.
     */
    @Override
    public String toString() {
        // With the default StringWriter this is everything written so far; other writers return
        // whatever their own toString gives.
        return writer.toString();
    }

    /**
     * Gets the current indentation level of this writer.
     * @return See summary.
     */
    public int getIndentationLevel() {
        return indentationLevel;
    }


    /**
     * Sets the indentation level of this writer. This will ultimately affect how much indentation is added to the resulting output per new line.
     * @param indentationLevel Number of indentations added per new line.
     */
    private void setIndentationLevel(int indentationLevel) {
        this.indentationLevel = indentationLevel;
    }


    /**
     * Increases the indentation level of this writer.
     * @param increase Relative increase in the indentation level.
     */
    public TextWriter increaseIndentationLevel(int increase) {
        indentationLevel += increase;
        // The level never goes below zero, so decreasing from 0 leaves it at 0.
        if (indentationLevel < 0) indentationLevel = 0;
        return this;
    }

    /**
     * Decrease the indentation level of this writer.
     * @return Reference to this object.
     */
    public TextWriter decreaseIndentationLevel() {
        increaseIndentationLevel(-1);
        return this;
    }

    /**
     * Increases the indentation level of this writer by 1.
     * @return Reference to this object.
     */
    public TextWriter increaseIndentationLevel() {
        increaseIndentationLevel(1);
        return this;
    }

    /**
     * Sets the indentation level of this writer back to zero.
     * @return Reference to this object.
     */
    public TextWriter resetIndentationLevel() {
        setIndentationLevel(0);
        return this;
    }

    public TextWriter appendWhen(boolean predicate, String str){
        // When predicate is false, nothing is written and beforeDoAppend is not called.
        if(predicate) return append(str);

        return this;
    }

    // Interfaces

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        // These Appendable overloads write straight to the writer, skipping beforeDoAppend. They
        // return the writer itself rather than this TextWriter, so a chained call continues on the
        // writer.
        return writer.append(csq);
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        return writer.append(csq, start, end);
    }

    @Override
    public Appendable append(char c) throws IOException {
        return writer.append(c);
    }

    @Override
    public void close() throws IOException {
        // This also closes the writer given to the constructor, so the caller's writer cannot be
        // used afterwards.
        writer.close();
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }
}
