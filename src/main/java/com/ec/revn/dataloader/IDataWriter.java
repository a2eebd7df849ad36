package com.ec.revn.dataloader;

import java.sql.SQLException;

/**
 * Writes data to a destination.
 */
public interface IDataWriter {
  /**
   * main functionality of writing the data
   * @param  dataReader the reader instance to take the data from
   * @throws Exception in case of an error
   * @throws SQLException In case of a sql exception
   */
  public void exec(IDataReader dataReader) throws Exception, SQLException;
  /**
   * release Close any open files or close any open connection to JDBC
   * used by the class
   */
  public void release();
}
