package com.ec.revn.dataloader;

import java.util.ArrayList;

import org.jdom.Element;

/**This interface is provided in order to give the ability to plug in transformation
 * classes
 */
public interface IDataTransform  {
  /**
   * setTransformOptions - Set the options for the specified transform class
   * used when instantiating the class
   *
   * @param  transformOptions Pass the dataTransform options set into the transform implementation
   */
  public void setTransformOptions(Element transformOptions) throws Exception;
  /**
 * onNextRowRead - called from an IDataTransformHandler for each row read.
 * General definition is that each row read from datasource may be transformed
 * before written back or to another datatarget (eg. oracle table, text file)
 * @param columns The column values of the current row to process
 * @return ArrayList Incoming columns may be processed in some way and returned back
 * @see com.ec.revn.dataloader.IDataTransformHandler#execOnMoveNext
 */
  public ArrayList onNextRowRead(ArrayList columns) throws Exception;

/**
 * onGetColumnNames - normally data reader will fill this list with column names
 * received from the input datatarget
 * @param columnNames ArrayList of columnNames in the current row
 * @return ArrayList returns columnNames as the list that were supplied or in any
 * other list denoting the target datatarget structure
 */
  public ArrayList onGetColumnNames(ArrayList columnNames) throws Exception;
}
