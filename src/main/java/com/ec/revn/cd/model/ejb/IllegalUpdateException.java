/*
 * Unchecked IllegalArgumentException subtype that only passes its message to the superclass.
 */
package com.ec.revn.cd.model.ejb;

public class IllegalUpdateException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public IllegalUpdateException(String message) {
    super(message);
  }

}
