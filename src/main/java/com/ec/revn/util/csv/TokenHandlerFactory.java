/*
 * Creates a handler for each line CsvReader reads, given that reader.
 */
package com.ec.revn.util.csv;

public abstract class TokenHandlerFactory {
  public abstract TokenHandler create(CsvReader reader);
}
