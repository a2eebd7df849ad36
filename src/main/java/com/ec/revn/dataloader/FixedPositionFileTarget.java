package com.ec.revn.dataloader;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Write data to a file in the fixed length format.
 */
public class FixedPositionFileTarget implements IDataWriter {
  /**
   * Constructor - sets up tokenizers and creates the output file.
   * @param  eLoad  element holding the record definitions and the output file name
   * @param  dbConn  connection used to resolve file name parameters
   * @throws Exception if unable to create the tokenizers or the output file
   */
  public FixedPositionFileTarget(Element eLoad, Connection dbConn) throws
      Exception {

    // Each record element defines a type keyed by its recordType, with "" when that is missing.
    // dataLine must be present when recordLength is absent, because its length is used instead.
    recordTypes = new HashMap();
    tokenizers = new HashMap();

    List records = eLoad.getChildren("record");
    Iterator iRecords = records.iterator();
    Element record = null;
    while (iRecords.hasNext()) {
      record = (Element) iRecords.next();
      String recordName = record.getChildText("recordType");
      if (recordName == null)
        recordName = "";
      String header = record.getChildText("headerLine");
      String dataLine = record.getChildText("dataLine");
      String counterLine = record.getChildText("counterLine");
      String tailor = record.getChildText("tailorLine");
      Integer lineLength = null;
      String recLength = record.getChildText("recordLength");
      if (recLength!= null) {
        lineLength = new Integer(recLength);
      } else
        lineLength = new Integer(dataLine.length());
      FixedPositionTokenizer lTokenizer = new FixedPositionTokenizer(record.
          getChild("columnMap"));
      tokenizers.put(recordName,lTokenizer);
      recordTypes.put(recordName,new RecordType(recordName,lineLength,header,dataLine,counterLine,tailor));
    }

    //Resolve the output file name from the last record element
    HashMap parameters = ParameterReader.getParameters(record,dbConn);
    FileUtility fUtil = new FileUtility();
    String fName = fUtil.resolveFileName(record,parameters);
    outFile = new BufferedWriter(new FileWriter(fName));
  }


  /**
   * exec Execute the transfer to writer
   *
   * @param  dataReader Iterate over the dataReader and write to outFile e/row
   * @throws Exception if unable to read data from dataReader or write to outfile
   */
  @Override
  public void exec(IDataReader dataReader) throws Exception {
    StringBuffer lineBuff = null;
    String line=null;
    String doWhat = "Initializing";
    RecordType currRecord = null;
    FixedPositionTokenizer currTokenizer = null;
    String currRecordType = null;
    List sourceColumnNames = null;
    //Loop through the read dataReader and load writer
    boolean bMoveNext = true;
    if (header != null && header.length() > 0) {
      outFile.write(header);
      outFile.newLine();
    }
    // When the record type changes, the tailor line of the previous type is written, then the
    // header line of the new type.
    while (bMoveNext) {
      try {
        doWhat = "Reading";
        bMoveNext = dataReader.moveNext();
        iRowsRead++;
        if (bMoveNext) {
          doWhat = "Writing";
          String recType = dataReader.getRecordType();
          if (currRecordType == null || !recType.equals(currRecordType)) {
            if (currRecord != null) {
              line = currRecord.getTailor();
              if (line != null ) {
                outFile.write(line);
                outFile.newLine();
              }
            }
            currRecordType = recType;
            currTokenizer = (FixedPositionTokenizer) tokenizers.get(currRecordType);
            currRecord = (RecordType) recordTypes.get(currRecordType);
            // Column names are only fetched on a change of type, so they must stay the same for
            // consecutive rows of one type.
            sourceColumnNames = dataReader.getColumnNames();
            line = currRecord.getHeader();
            if (line != null ) {
              outFile.write(line);
              outFile.newLine();
            }
          }
          // Each row starts from the dataLine template of its record type, and columns are written
          // over it. A value overwrites as many characters as it has, so a shorter one leaves the
          // rest of the template in place and later positions stay put.
          lineBuff = new StringBuffer(currRecord.getDataLine());
          //Retrieve columns for current row
          List columns = dataReader.getColumns();
          for (int iCol = 0; iCol < columns.size(); iCol++) {

            String colVal = (String) columns.get(iCol);
            // Source and target columns are paired by name; source columns with no target column
            // of the same id are left out.
            String srcCol = (String) sourceColumnNames.get(iCol);
            DataColumn col = currTokenizer.getColumn(srcCol);
            if (col != null) {
              //column start is 1-based; a longer value is cut to the column length
              if (colVal.length() > col.getColLength())
                colVal = colVal.substring(0, col.getColLength());
              lineBuff.replace(col.getColStart()-1,col.getColStart()-1+colVal.length(),colVal);
            }
          }
          outFile.write(lineBuff.toString());
          outFile.newLine();
          iRows++;
        }

      } catch (Exception ex) {

        // A failing row is reported through the reader, and the loop goes on with the next row;
        // an I/O error while reading ends the loop.
        dataReader.setError("Error " + doWhat + ":" + ex.getMessage());
        if ("Reading".equals(doWhat) && ex instanceof IOException)
          bMoveNext = false;
      }
    }

    if (currRecord != null && currRecord.getTailor() != null) {
      outFile.write(currRecord.getTailor());
      outFile.newLine();
    }
    outFile.close();
    if (DataLoader.trace)
      System.out.println(iRows + " written");
  }

  /**
   * Releases any resources held.
   */
  @Override
  public void release() {
    try {
      if (outFile != null) {
        outFile.flush();
        outFile.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private class RecordType {

    private String name = "";
    private int recLength = -1 ;
    private String dataLine,header,tailor;

    public RecordType(String recType,Integer recLength,String header, String dataLine, String counterLine, String tailor) {
      this.name = recType;
      if (recLength != null)
        this.recLength = recLength.intValue();
      this.header = header;
      if (dataLine == null && recLength != null) {
        char[] blank = new char[recLength.intValue()];
        Arrays.fill(blank, ' ');
        dataLine = new String(blank);
      }
      this.dataLine = dataLine;
      this.tailor = tailor;
    }

    public String getName() {
      return name;
    }

    public String getHeader() {
      return this.header;
    }

    public String getTailor() {
      return this.tailor;
    }

    public String getDataLine() {
      return this.dataLine;
    }

  }

  private BufferedWriter outFile = null;
  private int iRows = 0, iRowsRead = 0;
  private HashMap tokenizers = null;
  private HashMap recordTypes = null;
  private String header;
}
