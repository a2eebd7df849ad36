/*
 * Unchecked exception whose message always states the method is not implemented.
 */
package com.ec.revn.util.exceptions;

public class NotImplementedException extends RuntimeException {
  public NotImplementedException() {
    super("The method is not implemented.");
  }
}
