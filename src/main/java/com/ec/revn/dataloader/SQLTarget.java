package com.ec.revn.dataloader;

import com.ec.revn.dataloader.sql.DbCall;
import com.ec.revn.dataloader.util.JDOMHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This target writes records to a database.
 * The definition element needs to have one or more record elements, each with
 * a <sql> element and optionally a <recordType> element.  The sql of the
 * record type of the current source record is called for each record.
 */
public class SQLTarget implements IDataWriter { 

  /**
   * Constructor
   * @param  eLoad The JDOM element that contains this SQLTarget's definition
   * @throws Exception
   */
  public SQLTarget(Element eLoad, Connection dbConn) throws Exception{
    JDOMHelper jdomHelper = new JDOMHelper(eLoad);
    procedures = new HashMap();
    List records =  eLoad.getChildren("record");

    String recordName, sp;
    Iterator iRecords = records.iterator();
    Element record = null;
    while (iRecords.hasNext()){
      record = (Element)iRecords.next();
      recordName = record.getChildText("recordType");
      if (recordName == null){
        recordName = "";
      }
      sp = record.getChildText("sql");
      if (sp == null || sp.equals("")){
        throw new Exception("No sql defined for SQL target");
      }
      // Keyed by record type so exec can look up the sql for each source row's type; a later
      // record with the same type replaces an earlier one.
      procedures.put(recordName, sp);
    }
    
    // commitCount is read from the last record element only; when it is absent or empty the
    // default of 100 stays, and non-numeric text throws NumberFormatException.
    String commitCount = record.getChildText("commitCount");
    if (commitCount != null && !commitCount.equals("")){
      iCommitCount = Integer.parseInt(commitCount);
    }

    dbCall = new DbCall(dbConn); 
    jdomHelper.setRootElem(null);
  }

  public void exec(IDataReader dataReader)
  throws Exception, SQLException {
    int iRows = 0;
    int iRowsRead = 0;
    int iRowsReadCnt = 0;
    int iCommitRecCnt = 0;
    int iErrorRecCnt = 0;
    boolean bMoveNext = true;
    String doWhat = null;

    // The loop makes one extra pass after the last row, with bMoveNext false, so the final commit
    // and status line still run.
    while (bMoveNext) {
      try {
        currSQL = "";
        doWhat = "Reading";
        bMoveNext = dataReader.moveNext();
        if (bMoveNext) {
          iRowsRead++;
          iRowsReadCnt++;
          iCommitRecCnt++;
          doWhat = "Writing";
          String recType = dataReader.getRecordType();
          currSQL = (String)procedures.get(recType);
          dbCall.setProcedure(currSQL);
          dbCall.callProcedure(dataReader.getColumns());
          iRows++;
        }
      }
      catch (Exception ex) {
        // A failing row is reported to the reader and counted, and the loop goes on; doWhat tells
        // whether reading or writing failed. An I/O error while reading ends the loop.
        dataReader.setError("Error " + doWhat + ": " + currSQL + " \n" + ex.getMessage());
        iErrorRecCnt++;
        if ("Reading".equals(doWhat) && ex instanceof IOException)
          bMoveNext = false;
      }

      // Commits every iCommitCount rows read, failed rows included, and once more at the end. With
      // 100 and 250 rows: after rows 100, 200 and at the end.
      if (iCommitRecCnt == iCommitCount || !bMoveNext) {
        dbCall.commit();
        iCommitRecCnt = 0;
      }
      if (iRowsReadCnt == iCommitCount || !bMoveNext) {
        if (DataLoader.trace) {
          System.out.println(iRowsRead + " lines read, " + iRows +
                             " commited, " + iErrorRecCnt + " errors");
        }
        iRowsReadCnt = 0;
      }
    }
  }

  /**
   * Releases the database call.
   */
  public void release() {
    try{
      if (dbCall != null) {
        dbCall.release();
        dbCall = null;
      }
    } catch(Exception ex){
      ex.printStackTrace();
    }
  }

  protected void finalize() throws IOException{
    release();
  }

  /**DbCall object used to call a stored procedure */
  private DbCall dbCall = null;

  /**Number of records that can be processed before COMMIT command is run*/
  private int iCommitCount = 100;
  private String currSQL = ""; 
  
  private HashMap procedures = null;

}
