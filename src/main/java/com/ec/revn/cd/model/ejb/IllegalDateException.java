/*
 * Unchecked exception with only a message, thrown when a version date follows an end date.
 */
package com.ec.revn.cd.model.ejb;

public class IllegalDateException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public IllegalDateException(String message) {
    super(message);
  }
}
