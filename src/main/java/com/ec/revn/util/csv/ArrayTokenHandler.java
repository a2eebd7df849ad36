/*
 * Builds a list from one bracketed item: a "[" keyword token starts it, text tokens between commas
 * fill its slots and "]" ends it. Each slot holds its token's text, or null when the slot is
 * empty; once finished, the handler refuses every token until reset.
 */
package com.ec.revn.util.csv;

import java.util.LinkedList;
import java.util.List;

class ArrayTokenHandler extends TokenHandler {
  private List<Object> result;
  private boolean completed;
  /**
   * Text token of the slot now being read; cleared at each comma.
   */
  private Token candidate;

  @Override
  public boolean handle(Token token) {
    if (completed) {
      return false;
    }
    if (result == null) {
      if (token.getType() == TokenType.KeyWord && "[".equals(token.getStr())) {
        result = new LinkedList<Object>();
        completed = false;
        return true;
      } else {
        return false;
      }
    } else {
      if (token.getType() == TokenType.KeyWord && "]".equals(token.getStr())) {
        // A pending empty slot before "]" is not stored: "[a,]" gives [a], "[,]" gives [null] and
        // "[]" gives an empty list.
        if (this.candidate != null) {
          this.result.add(this.candidate.getStr());
        }
        completed = true;
      } else {
        if (token.getType() == TokenType.KeyWord && ",".equals(token.getStr())) {
          this.result.add(candidate == null ? null : candidate.getStr());
          candidate = null;
        }
        if ((token.getType() == TokenType.FreeText || token.getType() == TokenType.String) && (candidate == null || token
            .hasHigherPriorityThan(candidate))) {
          candidate = token;
        }
      }
    }
    return true;
  }

  @Override
  public Object getResult() {
    return result;
  }

  @Override
  public boolean completed() {
    return completed;
  }

  @Override
  public void reset() {
    completed = false;
    result = null;
    candidate = null;
  }

  public static class Factory extends TokenHandlerFactory {

    @Override
    public TokenHandler create(CsvReader reader) {
      return new ArrayTokenHandler();
    }
  }
}
