package com.ec.revn.dataloader;

import com.ec.revn.dataloader.util.JDOMHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads fixed position input files and returns one record at a time.
 */
public class FixedPositionFileSource implements IDataReader {

  /**
   * Constructor - sets up tokenizers and opens the data file.
   * @param eLoad Reference to the JDOM element handle to the xml code for data file,column definition <br>
   * <code>
   * &nbsp;&nbsp;&lt;dataFile&gt;<br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;... <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;columnMap&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;column&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>
   * &lt;id&gt;Param Type&lt;/id&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;start&gt;9&lt;/start&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;length&gt;5&lt;/length&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;type&gt;String&lt;/type&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/column&gt; <br>
   * <br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/columnMap&gt; <br>
   * <br>
   * &nbsp;&nbsp;&lt;/dataFile&gt; </code>
   * @throws Exception  If unable to open the files or create a tokenizer.
   */
  public FixedPositionFileSource(Element eLoad) throws Exception {

    // recordTypes keeps the configured order, and setRecordType takes the first type that matches.
    // A record without recordType gets the name "", which matches every line, so entries after it
    // are never reached. tokenizers and columnHeaders are keyed by name, so a duplicate name
    // replaces the earlier map entry while both stay in the list.
    recordTypes = new ArrayList();
    columns = new ArrayList();
    tokenizers = new HashMap();
    columnHeaders = new HashMap();
    List records = eLoad.getChildren("record");
    Iterator iRecords = records.iterator();
    Element record = null;
    while (iRecords.hasNext()) {
      record = (Element) iRecords.next();

      String recordName = record.getChildText("recordType");
      Integer recordLength = null;
      Integer keyPos = null;

      if (recordName == null)
        recordName = "";
      String value = record.getChildText("recordLength");
      if (value != null) {
        // new Integer throws NumberFormatException on non-numeric text.
        recordLength = new Integer(value);
      }
      String keyString = record.getChildText("keyString");
      value = record.getChildText("keyPosition");
      if (value != null) {
        keyPos = new Integer(value);
      }
      FixedPositionTokenizer lTokenizer = new FixedPositionTokenizer(record.getChild("columnMap"));
      tokenizers.put(recordName, lTokenizer);
      recordTypes.add(new RecordType(recordName, recordLength, keyString, keyPos));
      ArrayList headers = new ArrayList(lTokenizer.getColumnIdList());
      columnHeaders.put(recordName, headers);
    }

    JDOMHelper jdomHelper = new JDOMHelper(eLoad);


    //open the data file for reading
    String fName = jdomHelper.getChildElemAsString("dataFilename");
    inReader = new BufferedReader(new FileReader(fName));
    try {

    // Only "true" or "yes", in any case, skips the first row.
    String sIgnoreFirstRow = jdomHelper.getChildElemAsString("ignoreFirstRow").toLowerCase();
    if ( sIgnoreFirstRow.equals("true") || sIgnoreFirstRow.equals("yes") )
      bIgnoreFirstRow = true;
    //User supplied errorFileName - use it
    String errFName = jdomHelper.getChildElemAsString("errorFileName");
    // The error and bad files are only created when a name is given; release deletes them again if
    // nothing was written.
    if (!errFName.equals("")) {
      errFile = new File(errFName);
      errWriter = new BufferedWriter(new FileWriter(errFName));
    }
    String badFName = jdomHelper.getChildElemAsString("badFileName");
    if (!badFName.equals("")) {
      badFile = new File(badFName);
      badWriter = new BufferedWriter(new FileWriter(badFName));
    }

    } catch (Exception ex) {
      release();
      throw ex;
    }
    jdomHelper.setRootElem(null);

  }

  @Override
  public void setDataTransformHandler(IDataTransformHandler pDataTransformHandler) {
    this.DataTransformHandler = pDataTransformHandler;
  }


  /**
   * Reads the next row in the file.
   * @return true if success, false if end of file was reached.
   */
  @Override
  public boolean moveNext() throws Exception {
    // setDataTransformHandler must be called before this, because every matched row goes through
    // the handler. Lines that match no configured record type are skipped. iRowsRead counts every
    // physical line read, including skipped ones, so the row number in error output follows the
    // file.
    boolean bNextSuccess = false;
    columns.clear();
    line = inReader.readLine();
    // Reset so that after end of file getRecordType returns null.
    lRecordType = null;
    while (line != null && !bNextSuccess) {
      iRowsRead++;
      if (bIgnoreFirstRow) {
        bIgnoreFirstRow = false;
      }
      else {
        // The record type is matched on the trimmed line, while the tokenizer gets the line
        // untrimmed, so column positions stay those of the file.
        setRecordType(line);
        FixedPositionTokenizer lTokenizer = (FixedPositionTokenizer) tokenizers.get(
            lRecordType);
        if (lTokenizer != null) {
          lTokenizer.setLine(line);
          while (lTokenizer.hasMoreTokens()) {
            columns.add(lTokenizer.nextToken());
          }
          bNextSuccess = true;
          //after the data row is read out we transform if necessary
          columns = DataTransformHandler.execOnMoveNext(columns);
        }
      }
      if (!bNextSuccess) {
        line = inReader.readLine();
      }
    }
    if (line == null) {
      inReader.close();
    }
    return bNextSuccess;
  }

  /**
   * Reads the indicated column from the current row.
   * @param  columnIndex  The column to read index
   * @return The column value at columnIndex
   */
  @Override
  public String getColumn(int columnIndex) {
    return (String) columns.get(columnIndex);
  }

 /**
  * getRecordType - Returns the current record type
  *
  * @return String  The current record column like 01 - 02 - 03
  */
  @Override
  public String getRecordType() {
   return lRecordType;
  }

  /**
   * Returns a list of all columns in the current row.
   * @return A list of the columns
   */
  @Override
  public List getColumns() {
    return columns;
  }

  /**
   * Returns a list of all columns names in the dataSource.
   * @return A list of the columns names
   */
  @Override
  public List getColumnNames() throws Exception {
    // These are the names for the current record type. The result is null before the first row and
    // after end of file.
    return (ArrayList) columnHeaders.get(lRecordType);
  }


  /**
   * In case some write back to the source must be done an option to do it
   * using this function is included.
   * @param  errString  Text to write
   * @throws  Exception if writing fails
   */
  @Override
  public void setError(String errString) throws Exception {
    // Writes the raw line and the parsed columns of the current row; the row number is iRowsRead.
    if (errWriter != null) {
      errWriter.write(
          "--Error Begin-- Error loading Source - Source Line/Row number " +
          iRowsRead);
      errWriter.newLine();
      errWriter.write(line);
      errWriter.newLine();
      errWriter.write(columns.toString());
      errWriter.newLine();
      errWriter.write(errString);
      errWriter.newLine();
      errWriter.write("--Error End--");
      errWriter.newLine();
    }
    if (badWriter != null) {
      badWriter.write(line);
      badWriter.newLine();
    }
  }

  /**
   * Releases any resources held.
   */
  @Override
  public void release() {
    try {
      if (inReader != null) {
        inReader.close();
        inReader = null;
      }
      if (errWriter != null) {
        errWriter.close();
        errWriter = null;
        // Removes an empty error file, so that only runs with errors leave one.
        if (errFile.length() <= 0)
          errFile.delete();

      }
      if (badWriter != null) {
        badWriter.close();
        badWriter = null;
        if (badFile.length() <= 0)
          badFile.delete();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * release nulls each handle after closing it, so calling it again here after an explicit release
   * does nothing.
   */
  @Override
  protected void finalize() throws IOException {
    release();
  }

  private void setRecordType(String line) {
    Iterator iTypes = recordTypes.iterator();
    lRecordType = null;
    while (iTypes.hasNext()) {
      RecordType rec = (RecordType) iTypes.next();
      if (rec.isRecord(line.trim())) {
        lRecordType = rec.getName();
        return;
      }
    }
    return;
  }

  private class RecordType {

    private String name = "";
    private int recLength = -1, keyPosition = -1;
    private String keyString = null;

    public RecordType(String recType, Integer recLength, String keyString,
                      Integer keyPosition) {
      this.name = recType;
      if (recLength != null)
        this.recLength = recLength.intValue();
      if (keyPosition != null)
        this.keyPosition = keyPosition.intValue();
      this.keyString = keyString;
    }

    public String getName() {
      return name;
    }


    /**
     * A type named "" matches any line. recLength is compared with the length of the trimmed line.
     */
    public boolean isRecord(String line) {
      if (name.equals(""))
        return true;

      //Process the record length test.
      if (recLength > -1) {
         if (line.length() != recLength) {
           return false;
        }
      }

      //Process the key string test.
      if (keyPosition > -1) {
         if (!line.startsWith(keyString, keyPosition)) {
            return false;
         }
      }
      return true;
    }

  }

  private HashMap tokenizers = null;
  private HashMap columnHeaders = null;
  private ArrayList columns = null;
  private ArrayList recordTypes = null;
  private File errFile, badFile;
  private BufferedReader inReader = null;
  private BufferedWriter errWriter = null, badWriter = null;
  private boolean bIgnoreFirstRow = false;
  private IDataTransformHandler DataTransformHandler = null;
  private String line;          //Current row read
  private String lRecordType = ""; //Determine from input file
  private int iRowsRead = 0; //Rows read from datafile used for error handling
}
