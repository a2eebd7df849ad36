package com.ec.revn.dataloader;

import com.ec.revn.dataloader.sql.DbCall;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This source implementation reads records from the database.
 * The definition element needs to have one or more record elements.  Each record
 * element must have a <sql> element and may have <recordType> and <keyColumn>
 * elements.
 */
public class SQLSource implements IDataReader {

  /**
   * Each "record" child becomes a RecordType in document order. A missing recordType becomes the
   * empty name, and a record with no sql or empty sql ends construction with an exception naming
   * that record type.
   */
  public SQLSource(Connection conn, Element eLoad) throws Exception{
    this.conn = conn;
    recordTypes = new ArrayList();
    List records =  eLoad.getChildren("record");
    String recordName, sql, keyColumn, keyString;
    Iterator iRecords = records.iterator();
    Element record = null;
    while (iRecords.hasNext()){
      record = (Element)iRecords.next();
      recordName = record.getChildText("recordType");
      if (recordName == null){
        recordName = "";
      }
      sql = record.getChildText("sql");
      if (sql == null || sql.equals("")){
        throw new Exception("No sql defined for target " + recordName);
      }
      keyString = null;
      keyColumn = record.getChildText("keyColumn");
      recordTypes.add(new RecordType(recordName, keyColumn, keyString, sql));
    }
    // One DbCall on the given connection serves every record type; release() frees it.
    dbCall = new DbCall(this.conn); 
  }
  
  public void setDataTransformHandler(IDataTransformHandler pDataTransformHandler) {
    DataTransformHandler = pDataTransformHandler;
  }

  /**
   * Moves the "cursor" to the next record
   */
  public boolean moveNext() throws Exception{
    // The first call selects the first record type; currRecordType stays set between calls, so
    // later calls continue with it.
    boolean bNextSuccess = false;
    if (iRecords == null) {
      iRecords = recordTypes.iterator();
      if (iRecords.hasNext()){
        currRecordType = (RecordType)iRecords.next();
      }
    }
    //TODO maybe this isn't the best way to dertermine when to make a new call
    //If a proc retunes no more rows then this checks currRecordType again
    while (currRecordType != null && !bNextSuccess){ //we have not yet processed the last recordTypes
      // A result set is opened only when none is current, so successive calls read rows from the
      // same set until it is exhausted.
      if (currData == null){
        try {
          dbCall.setProcedure(currRecordType.sql);
          currData = dbCall.execSql(null);
        } catch (Exception ex) {
          // A record type whose sql fails is done: the next call goes on with the next one.
          currRecordType = iRecords.hasNext() ? (RecordType)iRecords.next() : null;
          throw ex;
        }
        if (currData != null){ 
          currMeta = currData.getMetaData(); 
        }
      }
      //check each line for currRecordTypes
      if (currData != null && currData.next()){
        Columns.clear();
        for (int i=0;i<currMeta.getColumnCount(); i++){
          Columns.add(currData.getString(i + 1));
        }
        //apply data transform handler
        Columns = DataTransformHandler.execOnMoveNext(Columns);
        bNextSuccess = true;
      }
      else {
        // The exhausted set is closed and cleared so the next pass of the loop opens a new one.
        currData.close();
        currData = null;
        if (iRecords.hasNext()){
          currRecordType = (RecordType)iRecords.next();
        } else {
          currRecordType = null;
        }
      }
    }
    return bNextSuccess;
    
  }

  /**
   * Gets a value from the current row by index number
   */
  public String getColumn(int columnIndex) throws Exception{
    return currData.getString(columnIndex);
  }

  /**Returns the name of the current record type */
  public String getRecordType() {
    // Null until moveNext has selected a record type.
    if (currRecordType != null){
      return currRecordType.getName();
    } else {
      return null;
    }
  }
  
  /**Returns all columns for current row */
  public List getColumns() throws Exception {
    return (List) Columns;
  }

  /**
   * Returns a list of String objects
   */
  public List getColumnNames() throws Exception{
    ColumnHeaders.clear();
    for (int i=0; i<currMeta.getColumnCount(); i++) {
      ColumnHeaders.add(currMeta.getColumnLabel(i + 1));
    }
    // The labels are rebuilt from the current record type on every call, so the header transform
    // runs on every call too.
    ColumnHeaders = DataTransformHandler.execOnGetColumnNames(ColumnHeaders);
    return (List) ColumnHeaders;
  }

  /**
   * Releases used resources
   */
  public void release() {
    // Failures while closing are printed, not thrown, so release can also run from finalize.
    try{
      if (errFile != null){
        errFile.close();
        errFile = null;
      }
      if (dbCall != null) dbCall.release();
    } catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Writes nothing when no error file is open.
   */
  public void setError(String errString) throws Exception{
    if (errFile != null){
      errFile.write("--Error Begin-- Error loading Source ");
      errFile.newLine();
      errFile.write(errString);
      errFile.newLine();
      errFile.write("--Error End--");
      errFile.newLine();
    }
  }

  protected void finalize() throws IOException{
    release();
  }

  Connection conn;

  private class RecordType {
    private String name = "";
    private String keyString = null;
    private String keyColumn = null;
    private String sql;
    
    public RecordType(String recType, String keyColumn, String keyString, String sql){
      this.name = recType;
      this.sql = sql;
      if (keyColumn != null) {
        this.keyColumn = keyColumn;
      }
      this.keyString = keyString;
    }
    
    public String getName() {
      return this.name;
    }

    /**
     * An empty record type name matches every row. Otherwise, with a key column, a row matches
     * only when that column's value equals keyString.
     */
    public boolean isRecord(ResultSet rs) throws Exception {
      String colVal;
      if (this.name.equals("")) {
        return true;
      }
      if (this.keyColumn != null) {
        colVal = rs.getString(this.keyColumn);
        if (colVal == null || !colVal.equals(this.keyString)) {
          return false;
        }
      }
      return true;
    }
  }
    
  private ArrayList recordTypes = null;
  private Iterator iRecords = null;
  private ArrayList Columns = new ArrayList();
  private ArrayList ColumnHeaders = new ArrayList();
  private IDataTransformHandler DataTransformHandler = null;
  private DbCall dbCall = null;
  private RecordType currRecordType = null;
  private ResultSet currData = null;
  private ResultSetMetaData currMeta = null;
  private BufferedWriter errFile = null;

}
