package com.ec.revn.dataloader;

import com.ec.revn.dataloader.util.JDOMHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class writes the records in XML file.
 * Columns are named by the column names of the source, or "column" plus
 * column index (1,2,3..) where no name is given.
 * By default each record is written as a "row" element with one attribute per
 * column.  With xmlFormat "element" the file has the following structure:
 * <pre>
 * &lt;root&gt;
 *   &lt;row&gt;
 *     &lt;column1&gt;Column Value 1&lt;/column1&gt;
 *     &lt;column2&gt;Column Value 2&lt;/column2&gt;
 *     ....
 *     &lt;columnN&gt;Column Value N&lt;/columnN&gt;
 *   &lt;/row&gt;
 *     ....
 * &lt;/root&gt; 
 * </pre>   
 */
public class XMLFileTarget implements IDataWriter {
  
  /**
   * XML target constructor. Opens the data file and, if named, the error
   * and bad files.
   * @param  eLoad The JDOM element that contains this target's definition
   * @throws Exception
   */  
  public XMLFileTarget(Element eLoad) throws Exception {
    // id and description come from the load element; the file names come from its "target" child.
    JDOMHelper jdomHelper = new JDOMHelper(eLoad);
    strLoadID = jdomHelper.getChildElemAsString("id");
    strLoadDesc = jdomHelper.getChildElemAsString("description");
    jdomHelper.setRootElem(eLoad.getChild("target"));
    String fName = jdomHelper.getChildElemAsString("dataFilename");
    // Create output file
    outFile = new BufferedWriter(new FileWriter(fName));
    try {
      // Create error file
      String errFName = jdomHelper.getChildElemAsString("errorFileName");
      // An empty error or bad file name leaves that file unopened, and output meant for it is
      // skipped.
      if (!errFName.equals("")){
        errFile = new BufferedWriter(new FileWriter(errFName));
      }
      String badFName = jdomHelper.getChildElemAsString("badFileName");
      if (!badFName.equals("")){
        badFile = new BufferedWriter(new FileWriter(badFName));
      }
    }
    catch (Exception ex) {
      outFile.close();
      if (errFile != null) {
        errFile.close();
      }
      throw ex;
    }

    // Only xmlFormat "element", in any letter case, switches to element mode; any other value
    // keeps attribute mode.
    Element format = eLoad.getChild("target").getChild("dataFileType");
    if (format != null) {
      String tmp = jdomHelper.getChildElemAsString(format, "xmlFormat");
      tmp = tmp.toLowerCase();
      if (tmp.equals("element")) {
        bUseAttributes = false;
      }      
    }

    jdomHelper.setRootElem(null); 
  }

  public void exec(IDataReader dataReader) throws Exception {
    String line;
    boolean bMoveNext = true;
    // Names are fetched once, with the first row. A null list makes every column "column" plus its
    // 1-based index, and an empty name falls back the same way.
    List columnNames = null;

    // Write start tag
    line = "<root>";
    outFile.write(line);
    outFile.newLine();

    // One Element is reused for every row and column; only its name, attributes or text change.
    Element elem = new Element("tmpName");
    // Compact output with a one-space indent; each element is written alone after a literal tab
    // prefix.
    Format format = Format.getCompactFormat();
    format.setIndent(" ");
    XMLOutputter xmlOut = new XMLOutputter(format);    

    while (bMoveNext) {
      try {        
        bMoveNext = dataReader.moveNext();
        // Incremented before success is known, so after the last row the count is one higher than
        // the rows returned.
        iRowsRead++;
      }
      catch (Exception ex) {
        // A read failure ends the loop; it is reported to standard output and the error file, and
        // the bad file gets an empty line.
        bMoveNext = false;
        System.out.println("--Error Begin-- Error Reading from Source - Source Line/Row number " + iRowsRead);
        System.out.println(ex.getMessage());
        System.out.println(dataReader.getColumns().toString());
        System.out.println("--Error End--");
        if (errFile != null) {
          errFile.write("--Error Begin-- Error Reading from Source - Source Line/Row number " + iRowsRead);
          errFile.newLine();
          errFile.write(ex.getMessage());
          errFile.newLine();
          errFile.write(dataReader.getColumns().toString());
          errFile.newLine();
          errFile.write("--Error End--");
          errFile.newLine();
        }
        if (badFile != null) {
            badFile.newLine();
        }
      }
      if (bMoveNext) {
        try {
          line = "";
          if (iRowsRead == 1) {
            columnNames = dataReader.getColumnNames();
          }
          List columns = dataReader.getColumns();

          if (bUseAttributes) {
            elem.setName("row");
            elem.getAttributes().clear();
            for (int iCol = 0; iCol < columns.size(); iCol++) {
              if (columnNames == null) {
                elem.setAttribute("column" + (iCol+1), (String)columns.get(iCol));
              }
              else {
                // A column name that is not a legal XML name makes JDOM throw, and the catch below
                // reports it as a row error.
                elem.setAttribute(((String)columnNames.get(iCol)).equals("")? "column" + (iCol+1) : (String)columnNames.get(iCol), (String)columns.get(iCol));
              }
            }
            outFile.write ("\t\t");
            xmlOut.output(elem, outFile);
            outFile.newLine();
          }
          else {
            outFile.write("\t<row>");
            outFile.newLine();
            for (int iCol = 0; iCol < columns.size(); iCol++) {
              if (columnNames == null) {
                elem.setName("column" + (iCol+1));
              }
              else {
                elem.setName(((String)columnNames.get(iCol)).equals("")? "column" + (iCol+1) : (String)columnNames.get(iCol));
              }
              elem.setText((String)columns.get(iCol));
              outFile.write ("\t\t");
              xmlOut.output(elem, outFile);
              outFile.newLine();
            }
            outFile.write ("\t</row>");
            outFile.newLine();
          }
          iCommitRecCnt++;
          iRows++;
        }
        catch (Exception ex) {
          System.out.println("--Error Begin-- Source Line/Row number " + iRowsRead);
          System.out.println(ex.getMessage());
          System.out.println(dataReader.getColumns().toString());
          System.out.println("--Error End--");
          if (errFile != null) {
            errFile.write("--Error Begin-- Error Reading from Source - Source Line/Row number " + iRowsRead);
            errFile.newLine();
            errFile.write(ex.getMessage());
            errFile.newLine();
            errFile.write(dataReader.getColumns().toString());
            errFile.newLine();
            errFile.write("--Error End--");
            errFile.newLine();
          }
          if (badFile != null) {
              badFile.newLine();
          }
        }

        // No commit happens for a file; the counter only paces the trace line, printed every
        // iCommitCount rows, 100 by default.
        if (iCommitRecCnt == iCommitCount) {
          iCommitRecCnt = 0;
          if (DataLoader.trace) {
            System.out.println(strLoadDesc + " - " + strLoadID + " - " + iRows + " commited");
          }
        }
      }
    }
    if (DataLoader.trace) {
      System.out.println(strLoadDesc + " - " + strLoadID + " - " + iRows + " commited");
    }

    // Write end tag
    line = "</root>";
    outFile.write(line);
    outFile.newLine();

    // All three files are closed here, after the end tag.
    outFile.close();
    if (errFile != null) {
      errFile.close();
    }
    if (badFile != null) {
      badFile.close();
    }
  }

  /**
   * Close the file.
   */
  public void release() {
    // outFile, and the error and bad files if open, are closed here; closing an already closed
    // file has no effect.
    try {
      if (outFile != null) {
        outFile.flush();
        outFile.close();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      if (errFile != null) {
        errFile.close();
      }
      if (badFile != null) {
        badFile.close();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**Output File handler */
  private BufferedWriter outFile = null;
  /**Number of records that can be processed before committed*/
  private int iCommitCount = 100;
  /**Number of records writen before commit*/
  private int iCommitRecCnt = 0;

  private int iRows = 0;
  private int iRowsRead = 0;
  /**Use attributes mode (true) or element mode (false). */ 
  private boolean bUseAttributes = true;
  
  private String strLoadID;
  private String strLoadDesc;
  
  /**Error File handler */
  private BufferedWriter errFile = null;
  private BufferedWriter badFile = null;
}
