package com.ec.revn.dataloader;

import java.util.List;

/**Reads data from a source one row at a time.
 */
public interface IDataReader {
  /**
   * moveNext - performs the data row read
   * at every nextRow the values are transformed if transformation
   * configuration is supplied
   * @return boolean indicating whether next row data existed or not
   */
  public abstract boolean moveNext() throws Exception;
  /**
 * Set the implementation class given by the plugable interface IDataTransformHandler
 * @param pDataTransformHanlder the initialized transform handler which contains datamembers
 * which in turn has references to data transform handlers
 * @see com.ec.revn.dataloader.IDataTransformHandler
 */
  public abstract void setDataTransformHandler(IDataTransformHandler pDataTransformHanlder);

  /**
   * getColumn - read the value of a specific column from the record read in the
   * current moveNext call.
   * @param columnIndex Index of the column to retrieve
   * @return String Value of the column at columnIndex
   */
  public abstract String getColumn(int columnIndex) throws Exception;

  /**
   * Returns a list of all columns in the current row.
   * @return A list of the columns (Strings)
   */
  public abstract List getColumns() throws Exception;

  /**
   * getColumnNames - Get the names of the columns for the current row read by moveNext
   * @return List the column names in a list
   */
  public abstract List getColumnNames() throws Exception;

  /**
   * Returns the name of the record type matched for the current row.
   */
  public abstract String getRecordType();

  /**
   * Set a value for the current row.
   * Used for error handling.
   * @param  errString a description of the problems
   * @throws Exception in case of a writer error
   */
  public abstract void setError(String errString) throws Exception;

  /**
   * release Close any open files or close any open connection to JDBC
   * used by the class
   */
  public abstract void release();
}
