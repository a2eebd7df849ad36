/*
 * Reads a delimited text file row by row for a load whose settings come from an XML element. The
 * constructor builds the ordered record types, the per-type column-name lists, the open reader and
 * the optional error and bad-row writers. Each moveNext reads lines until one matches a record
 * type, splits it into the current column list and passes that list through the transform handler.
 * Callers read the row through getColumn, getColumns, getRecordType and getColumnNames, and report
 * failed rows through setError. They end with release, which closes the files and deletes an error
 * or bad file left empty.
 */
package com.ec.revn.dataloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class CSVFileSource implements IDataReader {
    private static final Logger LOG = Logger.getLogger("ECScheduler.CSVFileSource");
    /**
     * Constructor
     * 
     * @param eLoad Contains the load specifications
     * @exception Exception
     */
    public CSVFileSource(Element eLoad) throws Exception {
        List records = eLoad.getChildren("record");
        Iterator iRecords;
        Element record = null;

        recordTypes = new ArrayList();
        columns = new HashMap();
        currData = new ArrayList();

        // Process the control file
        iRecords = records.iterator();
        // Record types are added in the order of the record elements, which is the order
        // setRecordType tries them in.
        while (iRecords.hasNext()) {
            record = (Element) iRecords.next();
            String recordName = record.getChildText("recordType");
            Integer colCount = null;
            String keyValue = null;
            Integer keyPos = null;
            String value;

            if (recordName == null) {
                recordName = "";
            }

            value = record.getChildText("columnCount");
            // Delimiter and strip character are single fields shared by all record types, so each
            // record element overwrites them and the values from the last one are used for every
            // row.
            delimiter = record.getChildText("delimiter");
            if ((delimiter == null) || ("".equals(delimiter))) {
                delimiter = DEFAULT_DELIMITER;
            }

            // Pick up the strip character
            stripChar = record.getChildText("stripCharacter");

            // A columnCount or keyColumn that is not an integer makes new Integer throw
            // NumberFormatException, so the constructor fails before the data file is opened.
            if (value != null) {
                colCount = new Integer(value);
            }

            // keyColumn is a zero-based index into the split row, as isRecord uses it with
            // cols.get.
            value = record.getChildText("keyColumn");
            if (value != null) {
                keyPos = new Integer(value);
            }
            keyValue = record.getChildText("keyValue");

            recordTypes.add(new CSVFileSource.RecordType(recordName, colCount, keyPos, keyValue));

            List cols = record.getChild("columnMap") == null ? new ArrayList() : record.getChild("columnMap").getChildren("column");
            // A name list is stored only when the columnMap has at least one column, so
            // getColumnNames returns null for other types; a second record element with the same
            // type name replaces the earlier list.
            if (cols.size() > 0) {
                Iterator iCols = cols.iterator();
                Element col = null;
                String format;
                String type;
                String name;
                int index = 0;
                ArrayList names = new ArrayList();
                columns.put(recordName, names);

                while (iCols.hasNext()) {
                    index++;
                    col = (Element) iCols.next();
                    name = col.getChildTextTrim("id");
                    type = col.getChildTextTrim("dataType");
                    format = col.getChildTextTrim("format");
                    // Ids are added in the order of the column elements.
                    names.add(name);
                }
            }
        }

        String fName = eLoad.getChildText("dataFilename");
        // The data file is opened before the try block; if a later step fails, release closes this
        // reader and any writer already created before the exception is rethrown.
        inReader = new BufferedReader(new FileReader(fName));
        try {
        LOG.info("Starting to load file:" + fName);
        String sIgnoreFirstRow = eLoad.getChildText("ignoreFirstRow");
        if (sIgnoreFirstRow != null) {
            // Only TRUE or YES, in any letter case, turn on skipping of the first line; any other
            // value, or no element, leaves it off.
            bIgnoreFirstRow = sIgnoreFirstRow.toUpperCase().equals("TRUE") || sIgnoreFirstRow.toUpperCase().equals("YES");
        }
        // Create the error file and writer
        String errFName = eLoad.getChildText("errorFileName");
        if (errFName != null && !errFName.equals("")) {
            errFile = new File(errFName);
            // FileWriter creates or truncates the file at once, so the file exists even for a
            // clean load until release deletes it as empty.
            errWriter = new BufferedWriter(new FileWriter(errFName));
        }
        // Create the bad file and writer
        String badFName = eLoad.getChildText("badFileName");
        if (badFName != null && !badFName.equals("")) {
            badFile = new File(badFName);
            badWriter = new BufferedWriter(new FileWriter(badFName));
        }
        } catch (Exception e) {
            release();
            throw e;
        }
    }

    /**
     * The handler must be set before the first moveNext that finds a matching row, because
     * moveNext calls it on every matched row and the field starts null.
     */
    public void setDataTransformHandler(IDataTransformHandler pDataTransformHandler) {
        DataTransformHandler = pDataTransformHandler;
    }

    //
    // Functions for interface IDataReader
    //

    /**
     * Moves to the next row in the input file. Returns true if successful.
     * Returns an empty string in Strings if the column does not contain a value
     * 
     * @return boolean True if successful. False if at the end of the file.
     * @exception Exception
     */
    public boolean moveNext() throws Exception {
        boolean bNextSuccess = false;

        currData.clear();
        line = inReader.readLine();
        // unformattedLine keeps the raw line so setError can write it exactly as read, before
        // stripping and delimiter padding change line.
        unformattedLine = line;
        lRecordType = null;
        while (line != null && !bNextSuccess) {
            // Every physical line read is counted, including a skipped header and rows that match
            // no type, so the number setError reports is the line's position in the file.
            iRowsRead++;
            // Only the very first line this reader returns is skipped; the flag is cleared so
            // later calls never skip again.
            if (bIgnoreFirstRow) {
                bIgnoreFirstRow = false;
            } else {
                if (stripChar != null && !"".equals(stripChar)) {
                    // Every occurrence of the strip string is removed before splitting; with
                    // stripCharacter set to a double quote, the line "a";"b" becomes a;b.
                    line = replace(line, stripChar, "");
                }
                // StringTokenizer drops empty fields, so a leading or trailing empty field is
                // given delimiters on both sides here and then a quote placeholder below; ';a;'
                // becomes ';;a;;', then ';';a;';', which splits into '', 'a', ''.
                if (line.indexOf(delimiter) == 0) {
                    line = delimiter + line;
                }
                if ((line.length() - 1) == line.lastIndexOf(delimiter)) {
                    line = line + delimiter;
                }
                // Each pair of adjacent delimiters gets a quote between them, which the loop below
                // turns into an empty column. Matches don't overlap, so a second pass is needed:
                // ';;;' becomes ';';;' after the first pass and ';';';' after the second.
                line = replace(line, EMPTY_SPACE + delimiter + delimiter, delimiter + "'" + delimiter);
                line = replace(line, EMPTY_SPACE + delimiter + delimiter, delimiter + "'" + delimiter);
                // StringTokenizer treats each character of the delimiter string as a separator.
                StringTokenizer csvt = new StringTokenizer(line, delimiter);
                String prev = null;
                while (csvt.hasMoreTokens()) {
                    strToken = csvt.nextToken().trim();
                    // A token that is a lone double or single quote, including the placeholder,
                    // becomes an empty column; every token is trimmed of surrounding whitespace
                    // first.
                    if (strToken.equals("\"") || strToken.equals("'")) {
                        currData.add("");
                    } else {
                        if (strToken.equals(delimiter)) {
                            if (strToken.equals(prev)) {
                                currData.add("");
                            }
                        } else {
                            currData.add(strToken);
                        }
                    }
                    prev = strToken;
                }
                if (prev != null && prev.equals(delimiter)) {
                    currData.add("");
                }
                // If no record type takes a row whose column count mismatched, the exception
                // leaves moveNext instead of skipping the row.
                setRecordType(currData);
                if (lRecordType != null) {
                    bNextSuccess = true;
                    // The handler's returned list becomes currData, so getColumn and getColumns
                    // see the transformed row, while record type matching used the columns before
                    // the transform.
                    currData = DataTransformHandler.execOnMoveNext(currData);
                }
            }
            // A row that matches no record type is dropped without a report and the next line is
            // read.
            if (!bNextSuccess) {
                currData.clear();
                line = inReader.readLine();
                unformattedLine = line;
            }
        }
        if (line == null) {
            // The reader is closed at end of file, so moveNext must not be called again after it
            // returns false.
            inReader.close();
        }
        return bNextSuccess;
    }

    public void setError(String errString) throws Exception {
        // Writes about the row last read by moveNext: the error block holds the physical line
        // number, the raw line and the message, and the bad file gets just the raw line. Writes
        // are buffered and reach disk when release closes the writers.
        if (errWriter != null) {
            errWriter.write((new StringBuilder().append("--Error Begin-- Error loading Source - Source Line/Row number ")).append(iRowsRead).toString());
            errWriter.newLine();
            errWriter.write(unformattedLine);
            errWriter.newLine();
            errWriter.write(errString);
            errWriter.newLine();
            errWriter.write("--Error End--");
            errWriter.newLine();
        }
        if (badWriter != null) {
            badWriter.write(unformattedLine);
            badWriter.newLine();
        }
    }

    /**
     * returns the contents of the specified column.
     * 
     * @param columnIndex
     * @return
     */
    public String getColumn(int columnIndex) {
        // Indexes are zero-based; an index at or past the column count throws
        // IndexOutOfBoundsException.
        return (String) currData.get(columnIndex);
    }

    /**
     * Returns the current record type.
     * 
     * @return
     */
    public String getRecordType() {
        return lRecordType;
    }

    /**
     * Retruns all of the columns in the current row.
     * 
     * @return
     */
    public List getColumns() {
        // Returns the row list itself, which the next moveNext clears, so a caller that keeps
        // values across rows must copy them.
        return currData;
    }

    /**
     * Returns the destination column name associated with the current source
     * column.
     * 
     * @return
     * @exception Exception
     */
    public List getColumnNames() throws Exception {
        // Looks up the list stored under the current record type name; the result is null when
        // that type had no column map.
        return (ArrayList) columns.get(lRecordType);
    }

    /**
     * Called when the object is no longer needed.
     */
    public void release() {
        // Each resource is set to null after closing so a second call, such as from finalize after
        // an explicit release, skips it; failures are printed and not rethrown.
        try {
            if (inReader != null) {
                inReader.close();
                inReader = null;
            }
            if (errWriter != null) {
                errWriter.close();
                errWriter = null;
                // If size of error file is zero delete the empty file
                if (errFile.length() <= 0) {
                    errFile.delete();
                }
            }
            if (badWriter != null) {
                badWriter.close();
                badWriter = null;
                // If size is zero delete the empty file
                if (badFile.length() <= 0) {
                    badFile.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void finalize() throws Exception {
        release();
    }

    private void setRecordType(List cols) throws Exception {
        Iterator iTypes = recordTypes.iterator();
        RecordType rec;

        // Reset first so a row that matches no type leaves null, which moveNext takes as the
        // signal to skip it.
        lRecordType = null;
        Exception countMismatch = null;
        while (iTypes.hasNext()) {
            rec = (RecordType) iTypes.next();
            // The first matching type wins, and a type with an empty name matches every row. A
            // wrong column count is reported only when no later type takes the row.
            try {
                if (rec.isRecord(cols)) {
                    lRecordType = rec.getName();
                    return;
                }
            } catch (Exception ex) {
                if (countMismatch == null) {
                    countMismatch = ex;
                }
            }
        }
        if (countMismatch != null) {
            throw countMismatch;
        }
    }

    /**
     * Subclass to store the various Record descriptions.
     */
    private class RecordType {
        public RecordType(String IRecType, Integer ICount, Integer IKeyCol, String IKeyVal) {
            name = IRecType;
            colCount = ICount;
            keyColumn = IKeyCol;
            keyValue = IKeyVal;
        }

        public String getName() {
            return name;
        }

        /**
         * Checks whether the given columns belong to this record type.
         * 
         * @param cols
         * @return
         * @exception Exception
         */
        public boolean isRecord(List cols) throws Exception {
            // An empty type name, which a record element without recordType also gets, accepts
            // every row before any count or key check.
            if (name.equals("")) {
                return true;
            }

            // The count is checked before the key, so a row of another type with a different
            // column count makes this type throw instead of returning false. With type H declaring
            // 3 columns and key 0 equal to H, the row D;1;2;3 throws here for H, and setRecordType
            // then tries the later types.
            if (colCount != null) {
                if (colCount.intValue() != cols.size()) {
                    throw new Exception(
                            (new StringBuilder().append("Wrong number of arguments given. There are ")).append(cols.size()).append(" arguments on the line, there should be ")
                                    .append(colCount.intValue()).toString());
                }
            }

            if (keyColumn != null) {
                // A row too short to have the key column does not match.
                if (keyColumn.intValue() >= cols.size()) {
                    return false;
                }
                String colVal = (String) cols.get(keyColumn);
                // The match is an exact, case-sensitive comparison with the trimmed token; without
                // a keyValue element keyValue is null, so no row matches a type that has a key
                // column.
                if (colVal == null || !colVal.equals(keyValue)) {
                    return false;
                }
            }

            return true;
        }

        private String name = "";
        private String keyValue = null;
        private Integer keyColumn = null;
        private Integer colCount = null;
    }

    /**
     * Replaces occurrences left to right without overlap, resuming after each match; replace must
     * have at least one character because replace[0] is read. Replacing 'aa' with 'b' in 'aaa'
     * gives 'ba'.
     */
    public static StringBuffer replace(char string[] /*original string*/, char replace[] /*string to be replaced*/, char replaceWith[] /*what to replace with*/) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < string.length; i++) {
            if (string[i] == (replace[0])) {
                boolean found = true;
                for (int j = 0; j < replace.length; j++) {
                    // A partial match that runs past the end counts as no match, and the character
                    // is copied as is.
                    if (i + j >= string.length || string[i + j] != (replace[j])) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    sb.append(replaceWith);
                    i += replace.length - 1;
                    continue;
                }
            }
            sb.append(string[i]);
        }
        return sb;
    }

    public static String replace(String string, String replace, String replaceWith) {
        return replace(string.toCharArray(), replace.toCharArray(),
                replaceWith.toCharArray()).toString();
    }

    /**
     * Name of the type matched by the last moveNext, or null after a line matched none.
     */
    private String lRecordType = "";
    private ArrayList recordTypes = null;
    /**
     * Columns of the current row, replaced by the transform handler's list on each matched row.
     */
    private ArrayList currData = null;
    /**
     * Maps a record type name to its column ids from the columnMap.
     */
    private HashMap columns = null;
    private String delimiter;
    private String stripChar;
    private File errFile;
    private File badFile;
    private BufferedReader inReader = null;
    private BufferedWriter errWriter = null;
    private BufferedWriter badWriter = null;
    private final static String EMPTY_SPACE = "";
    private final static String DEFAULT_DELIMITER = ";";
    private boolean bIgnoreFirstRow = false;
    private IDataTransformHandler DataTransformHandler = null;
    private String strToken;
    private String line;
    private String unformattedLine;
    private int iRowsRead = 0;

}
