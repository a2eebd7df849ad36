/*
 * Contract for a handler that builds one item from tokens, then resets.
 */
package com.ec.revn.util.csv;

public abstract class TokenHandler {
  public abstract boolean handle(Token token);

  public abstract Object getResult();

  public abstract boolean completed();

  public abstract void reset();
}
