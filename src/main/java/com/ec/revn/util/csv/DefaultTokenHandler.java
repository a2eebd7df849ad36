/*
 * Holds the plain value of one item: it accepts text tokens and completes on the first keyword
 * token without consuming it.
 */
package com.ec.revn.util.csv;

class DefaultTokenHandler extends TokenHandler {
  private Token result;
  private boolean completed;

  @Override
  public boolean handle(Token token) {
    if (token.getType() == TokenType.KeyWord) {
      completed = true;
      return false;
    }
    if (result == null) {
      result = token;
    } else {
      // Two text tokens in one item, such as a "b", make hasHigherPriorityThan throw
      // IllegalStateException, since neither is empty free text.
      if (token.hasHigherPriorityThan(result)) {
        result = token;
      }
    }
    return true;
  }

  @Override
  public Object getResult() {
    return result == null ? null : result.getStr();
  }

  @Override
  public boolean completed() {
    return completed;
  }

  @Override
  public void reset() {
    result = null;
    completed = false;
  }

  public static class Factory extends TokenHandlerFactory {
    @Override
    public TokenHandler create(CsvReader reader) {
      return new DefaultTokenHandler();
    }
  }
}
