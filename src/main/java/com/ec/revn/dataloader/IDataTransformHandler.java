package com.ec.revn.dataloader;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * interfaces with data transformation classes via this list, enabling
 * runtime instantiation of new data processing classes for both the
 * inserting class as well as the reading class
 * ==========================================================
 * In general there will be a list of transforms - each to be
 * executed at the correct time in order to be able to perform
 * complex data transformations
 * ==========================================================
 */
public interface IDataTransformHandler {

  /**
   * Reads the list of transforms to run from the given element.
   */
  public void setTransformConfig(Element eTransformConfig) throws Exception;
  /**
   * Called for each row read; the returned list replaces the row's columns.
   */
  public ArrayList execOnMoveNext(ArrayList columns) throws Exception;
  public ArrayList execOnGetColumnNames(ArrayList columnNames) throws Exception;
}
