/*
 * A checked exception that carries only a message.
 */
package com.ec.revn.in.model.ejb;

public class RequiredArgumentException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RequiredArgumentException(String pMessage)
  {
    super(pMessage);
  }

}
