/*
 * Builds text in a StringBuilder while keeping a table of line lengths, so callers can read the
 * current line's length, map a character index to a line, and delete ranges without rescanning the
 * text. Each append updates the table before writing, and delete updates it before removing
 * characters, because both computations read the table as it stood beforehand. The table always
 * holds at least one entry, the last being the line now being written, and each entry counts its
 * own trailing separator. newLine writes the separator followed by indentationLevel copies of a
 * four-space indentation string.
 */
package com.ec.revn.util;

import java.util.ArrayList;
import java.util.Iterator;

public class TextBuilder {
    //====================================================
    private class Position {
        private int lineIndex;
        private int characterIndexInLine;
        private boolean inNewLineString;

        private Position(int lineIndex, int characterIndexInLine, boolean inNewLineString) {
            this.lineIndex = lineIndex;
            this.characterIndexInLine = characterIndexInLine;
            this.inNewLineString = inNewLineString;
        }
    }
    //====================================================

    private final String newLineChar;
    private StringBuilder text;
    /**
     * One entry per line; entries sum to text.length().
     */
    private ArrayList<Integer> lineLengths;

    private int indentationLevel;
    private String indentationString;

    private boolean hasTextAppendedOnCurrentLine;

    public TextBuilder() {
        this(String.format("%n"));
    }

    public TextBuilder(String newLineChar) {
        this.newLineChar = newLineChar;

        text = new StringBuilder();
        lineLengths = new ArrayList<Integer>();
        // Seeds the table with a single zero entry so getLineLength and getPositionInfo always
        // find a current line.
        resetStatistics();

        indentationString = "    ";
    }

    public TextBuilder newLine() {
        // Passes the very newLineChar reference so the identity test in
        // updateStatisticsOnAppending takes its fast path; indentation must come after, since it
        // is only allowed on an empty line.
        append(newLineChar);
        appendIndentation();
        return this;
    }

    private void appendIndentation() {
        StringBuilder indentationStrBuilder = new StringBuilder();
        for (int i = 0; i < indentationLevel; i++)
            indentationStrBuilder.append(indentationString);
        String indentationStr = indentationStrBuilder.toString();
        // Indentation counts toward the line length but not as text, so afterwards isOnNewLine is
        // false while hasTextAppendedOnCurrentLine stays false.
        updateStatisticsOnAppendingIndentation(indentationStr);
        doAppend(indentationStr);
    }

    public TextBuilder clear() {
        text.delete(0, text.length());
        setIndentationLevel(0);
        resetStatistics();

        return this;
    }

    private void resetStatistics() {
        lineLengths.clear();
        updateStatisticsOnNewLine();
    }

    private void updateStatisticsOnNewLine() {
        lineLengths.add(0);
        hasTextAppendedOnCurrentLine = false;
    }

    public boolean isOnNewLine() {
        return getLineLength() == 0;
    }

    public TextBuilder append(String str) {
        updateStatisticsOnAppending(str);
        doAppend(str);
        return this;
    }

    public TextBuilder append(String str, LetterCase letterCase) {
        append(changeLetterCase(str, letterCase));
        return this;
    }

    private String changeLetterCase(String str, LetterCase letterCase) {
        // Values other than Lower and Upper return str unchanged.
        switch (letterCase) {
            case Lower:
                str = str.toLowerCase();
                break;
            case Upper:
                str = str.toUpperCase();
                break;
        }
        return str;
    }

    private void updateStatisticsOnAppendingIndentation(String indentationString) {
        if (!isOnNewLine())
            throw new IllegalStateException("Indentation can only be put on a new line.");
        increaseCurrentLineLength(indentationString.length(), true);
    }

    private void updateStatisticsOnAppending(String str) {
        // Reference comparison; an equal but distinct string takes the general path, which yields
        // the same counts.
        if (str == newLineChar) {
            increaseCurrentLineLength(newLineChar.length(), false);
            updateStatisticsOnNewLine();
            return;
        }

        if (str.length() == 0)
            return;

        // Separators are recognised only inside one appended string. With "\n" and "ab\ncd": the
        // first hit at 2 minus the start of -1 adds 3 ("ab\n") and opens a line, then 5-(2+1) adds
        // 2 to the new line.
        int newLinePos = str.indexOf(newLineChar);
        int previousLinePos = newLineChar.length() * -1;

        while (newLinePos >= 0) {
            increaseCurrentLineLength(newLinePos - previousLinePos, false);
            updateStatisticsOnNewLine();
            previousLinePos = newLinePos;
            newLinePos = str.indexOf(newLineChar, newLinePos + 1);
        }

        if (previousLinePos >= 0) {
            increaseCurrentLineLength(str.length() - (previousLinePos + newLineChar.length()), false);
        } else { //Line didn't contain newline so simply add all line lengths
            increaseCurrentLineLength(str.length(), false);
        }
    }

    private void setLineLength(int lineIndex, int newLength) {
        lineLengths.set(lineIndex, newLength);
    }

    private void doIncreaseLineLength(int lineIndex, int increase) {
        lineLengths.set(lineIndex, lineLengths.get(lineIndex) + increase);
    }

    private void increaseCurrentLineLength(int increase, boolean isIndentation) {
        int currentLineIdx = lineLengths.size() - 1;
        doIncreaseLineLength(currentLineIdx, increase);
        if (!isIndentation && increase > 0) {
            hasTextAppendedOnCurrentLine = true;
        }
    }

    private void doAppend(String str) {
        text.append(str);
    }

    public int getLineLength() {
        return lineLengths.get(lineLengths.size() - 1);
    }

    public int length() {
        return text.length();
    }

    public String getNewLineChar() {
        return newLineChar;
    }

    @Override
    public String toString() {
        return text.toString();
    }

    public TextBuilder delete(int start, int end) {
        updateStatisticsOnDeleting(start, end);
        text.delete(start, end);
        return this;
    }

    public TextBuilder delete(int start) {
        return delete(start, text.length());
    }

    private void updateStatisticsOnDeleting(int start, int end) {
        if (start >= end)
            return;

        Position startPosition = getPositionInfo(start);
        Position endPosition = getPositionInfo(end);

        if (start == -1) {
            return;
        }

        if (end == -1) {
            end = length();
            endPosition = new Position(lineLengths.size() - 1, getLineLength() - 1, false);
        }

        int deleteFrom = startPosition.lineIndex + 1;
        int deleteTo = endPosition.inNewLineString ? endPosition.lineIndex + 1 : endPosition.lineIndex;

        int currentStartLineLength = lineLengths.get(startPosition.lineIndex);
        int currentEndLineLength = lineLengths.get(endPosition.lineIndex);

        // Reduces to the start offset: the part of the start line kept before the deletion.
        int startLineRemainingLength = currentStartLineLength - (currentStartLineLength - startPosition.characterIndexInLine);
        int endLineRemainingLength = currentEndLineLength - endPosition.characterIndexInLine;

        // The kept end-line tail joins the start line; if end falls inside a separator, the
        // following line is merged in as well.
        int startLineNewLength = startLineRemainingLength +
                (endPosition.inNewLineString ?
                        endLineRemainingLength + lineLengths.get(endPosition.lineIndex + 1)
                        :
                        endLineRemainingLength);

        setLineLength(startPosition.lineIndex, startLineNewLength);

        for (int deleteCount = deleteTo - deleteFrom + 1; deleteCount > 0; deleteCount--) {
            lineLengths.remove(startPosition.lineIndex + 1);
        }

    }

    public int findLineIndex(int characterIndex) {
        return getPositionInfo(characterIndex).lineIndex;
    }

    private Position getPositionInfo(int characterIndex) {
        if (characterIndex < 0) { return new Position(-1, -1, false); }

        Iterator<Integer> lineLengthIterator = lineLengths.iterator();

        int currentLineIndex = 0;
        int currentPos = lineLengthIterator.next();
        // Advances while the running total does not pass the index, so the loop stops on the line
        // containing it; an index beyond the text lands on the last line.
        while (lineLengthIterator.hasNext() && currentPos <= characterIndex) {
            currentLineIndex++;
            currentPos += lineLengthIterator.next();
        }

        int lineLength = lineLengths.get(currentLineIndex);
        int characterIndexInLine = characterIndex - (currentPos - lineLength);
        boolean isCurrentLine = lineLengths.size() == currentLineIndex + 1;

        // Only a non-last line can report a separator hit. With "\r\n" and line "ab\r\n", index 3
        // gives offset 3 > 4-2 (true) and index 2 gives false; a one-character separator never
        // reports true.
        return new Position(
                currentLineIndex,
                characterIndexInLine,
                isCurrentLine ? false : lineLength - newLineChar.length() < characterIndexInLine);
    }

    public int getIndentationLevel() {
        return indentationLevel;
    }

    private void setIndentationLevel(int indentationLevel) {
        this.indentationLevel = indentationLevel;
    }

    /**
     * Clamped at zero; the new level applies from the next newLine, not to the current line.
     */
    public TextBuilder increaseIndentationLevel(int increase) {
        indentationLevel += increase;
        if (indentationLevel < 0)
            indentationLevel = 0;

        return this;
    }

    public TextBuilder decreaseIndentationLevel() {
        increaseIndentationLevel(-1);
        return this;
    }

    public TextBuilder increaseIndentationLevel() {
        increaseIndentationLevel(1);
        return this;
    }

    public TextBuilder resetIndentationLevel() {
        setIndentationLevel(0);
        return this;
    }

    /**
     * Reset only when a separator is counted, so it is not recomputed after delete or clear.
     */
    public boolean hasTextAppendedOnCurrentLine() {
        return hasTextAppendedOnCurrentLine;
    }
}
